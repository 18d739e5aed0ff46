package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.TagParameters;

/**
 * This class contains functions only used by iID_L_3000 type of protocol.
 */
public class iID_L_3000 
{
	/**
	 * Reads the UID of an iID_L_3000 RFID tag.<br>
	 * On success the global tag type is set to iID_L_3000.
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @return <code>byte[]</code> : byte array holding the UID data (null if no tag answered).
	 * @throws MssException
	 */
	public static byte[] readROC(CommunicationInterface ci) throws MssException
	{
		// Per the method doc, a null return means no tag answered. Any other reader error is
		// thrown, and a missing reader response throws CommunicationException.
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadROC, null, null, null);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			// The global TagType parameter is updated by this function.
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				// readBytes and writeBytes build TagParameters from this global, so their block
				// length and offset depend on a successful call here.
				GlobalFunctionsParameters.TagType = 246;
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(anResponse);
			}
			else
			{
				// 0x24 is the only non-zero result that returns null instead of throwing. Every
				// other non-zero result becomes a ReaderErrorException.
				if (cmdresult != (byte)0x24)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse));
				return null;
			}
		}
		else
			throw new CommunicationException();		
	}
	
	/**
	 * Sends a ReadBlockCommand to the RFID tag.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param bBlockAddr : block address to read.
	 * @return Data read in answer. Null if no tag answered.<br>
	 * @throws MssException
	 */
	public static byte[] readBlock(CommunicationInterface ci, byte bBlockAddr) throws MssException
	{
		// The address is sent as exactly one byte, so only 256 block addresses can be reached with
		// this command.
		byte[] anBlockAddr = { bBlockAddr };
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadBlock, null, anBlockAddr, null);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(anResponse);
			}
			else
			{
				// As in readROC, only 0x24 maps to a null result; other errors throw.
				if (cmdresult != (byte)0x24)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse));
				return null;
			}
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Sends a WriteBlockCommand to the RFID tag.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param bBlockAddr : The address of the block to write.
	 * @param anDataToWrite : The Data to write on the chip.
	 * @return boolean : true if the command succeeded, false if no tag answered.
	 * @throws MssException
	 */
	public static boolean writeBlock(CommunicationInterface ci, byte bBlockAddr, byte[] anDataToWrite) throws MssException
	{
		byte[] anBlockAddr = { bBlockAddr };
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_WriteBlock, null, anBlockAddr, anDataToWrite);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				return true;
			}
			else
			{
				// 0x24 gives false instead of an exception, so a false return always means no tag
				// answered, never a reader error.
				if (cmdresult != (byte)0x24)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse));
				return false;
			}
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Sends a ReadBlock16 command to the RFID tag.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param dwBlockAddr : block address to read (up to 0xffff).
	 * @return Data read in answer. Null if no tag answered.<br>
	 * @throws MssException
	 */
	public static byte[] readBlock16(CommunicationInterface ci, int dwBlockAddr) throws MssException
	{
		// The address is sent big-endian in two bytes and bits above 16 are dropped. For example,
		// 0x1234 gives {0x12, 0x34}, and 0x12345 gives {0x23, 0x45}.
		byte[] anBlockAddr = { (byte)((dwBlockAddr >> 8)&0xff), (byte)(dwBlockAddr&0xff) };
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadBlock16, null, anBlockAddr, null);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(anResponse);
			}
			else
			{
				if (cmdresult != (byte)0x24)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse));
				return null;
			}
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Sends a WriteBlock16 command to the RFID tag.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param dwBlockAddr : The address of the block to write (up to 0xffff).
	 * @param anDataToWrite : The Data to write on the chip.
	 * @return boolean : true if the command succeeded, false if no tag answered.
	 * @throws MssException
	 */
	public static boolean writeBlock16(CommunicationInterface ci, int dwBlockAddr, byte[] anDataToWrite) throws MssException
	{
		// Same two-byte big-endian encoding as readBlock16; addresses above 0xffff wrap silently.
		byte[] anBlockAddr = { (byte)((dwBlockAddr >> 8)&0xff), (byte)(dwBlockAddr&0xff) };
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_WriteBlock16, null, anBlockAddr, anDataToWrite);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				return true;
			}
			else
			{
				if (cmdresult != (byte)0x24)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse));
				return false;
			}
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Sends a ReadBlock64 command to the RFID tag.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param dwBlockAddr : block address to read (up to 0xffff).
	 * @return Data read in answer. Null if no tag answered.<br>
	 * @throws MssException
	 */
	public static byte[] readBlock64(CommunicationInterface ci, int dwBlockAddr) throws MssException
	{
		// Same two-byte encoding as readBlock16. readBytes and writeBytes rely on this command and
		// on writeBlock64.
		byte[] anBlockAddr = { (byte)((dwBlockAddr >> 8)&0xff), (byte)(dwBlockAddr&0xff) };
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadBlock64, null, anBlockAddr, null);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(anResponse);
			}
			else
			{
				if (cmdresult != (byte)0x24)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse));
				return null;
			}
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Sends a WriteBlock64 command to the RFID tag.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param dwBlockAddr : The address of the block to write (up to 0xffff).
	 * @param anDataToWrite : The Data to write on the chip.
	 * @return boolean : true if the command succeeded, false if no tag answered.
	 * @throws MssException
	 */
	public static boolean writeBlock64(CommunicationInterface ci, int dwBlockAddr, byte[] anDataToWrite) throws MssException
	{
		// Same two-byte encoding as readBlock64, so the block numbering matches the read side.
		byte[] anBlockAddr = { (byte)((dwBlockAddr >> 8)&0xff), (byte)(dwBlockAddr&0xff) };
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_WriteBlock64, null, anBlockAddr, anDataToWrite);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				return true;
			}
			else
			{
				if (cmdresult != (byte)0x24)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse));
				return false;
			}
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Sends a ReadBlock128 command to the RFID tag.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param dwBlockAddr : block address to read (sent as three bytes if above 0xffff).
	 * @return Data read in answer. Null if no tag answered.<br>
	 * @throws MssException
	 */
	public static byte[] readBlock128(CommunicationInterface ci, int dwBlockAddr) throws MssException
	{
		byte[] anBlockAddr;
		// Three bytes are sent only when bits 16 to 23 are set, and bits above 24 are ignored. For
		// example, 0x012345 gives {0x01, 0x23, 0x45}, 0x2345 gives {0x23, 0x45}, and 0x1000000
		// gives {0x00, 0x00}.
		if ((dwBlockAddr&0xff0000) != 0)
			anBlockAddr = new byte[] {  (byte)((dwBlockAddr>>16)&0xff), (byte)((dwBlockAddr >> 8)&0xff), (byte)(dwBlockAddr&0xff) };
		else
			anBlockAddr = new byte[] {  (byte)((dwBlockAddr >> 8)&0xff), (byte)(dwBlockAddr&0xff) };
		
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadBlock128, null, anBlockAddr, null);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(anResponse);
			}
			else
			{
				if (cmdresult != (byte)0x24)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse));
				return null;
			}
		}
		else
			throw new CommunicationException();
	}
	
	/**
	 * Sends a WriteBlock128 command to the RFID tag.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param dwBlockAddr : The block address to write (sent as three bytes if above 0xffff).
	 * @param anDataToWrite : The Data to write on the chip.<br>
	 * @return boolean : true if the command succeeded, false if no tag answered.
	 * @throws MssException
	 */
	public static boolean writeBlock128(CommunicationInterface ci, int dwBlockAddr, byte[] anDataToWrite) throws MssException
	{
		byte[] anBlockAddr;
		// Same variable-length address rule as readBlock128, so both commands see the same address
		// for the same input.
		if ((dwBlockAddr&0xff0000) != 0)
			anBlockAddr = new byte[] {  (byte)((dwBlockAddr>>16)&0xff), (byte)((dwBlockAddr >> 8)&0xff), (byte)(dwBlockAddr&0xff) };
		else
			anBlockAddr = new byte[] {  (byte)((dwBlockAddr >> 8)&0xff), (byte)(dwBlockAddr&0xff) };
		
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_WriteBlock128, null, anBlockAddr, anDataToWrite);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				return true;
			}
			else
			{
				if (cmdresult != (byte)0x24)
					throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse));
				return false;
			}
		}
		else
			throw new CommunicationException();
	}
		
	/**
	 * Gets bytes data of an iID_L_3000 RFID Chip.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param anUid : byte array holding the unique Identifier of the chip.
	 * @param dwByteStartAddr : byte address to start reading.
	 * @param dwNumberOfBytesToRead : number of bytes to be read.
	 * @return <code>byte[]</code> : byte array holding the data read (null if no tag answered).
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface ci, byte[] anUid, int dwByteStartAddr, int dwNumberOfBytesToRead) throws MssException
	{
		// Read dwNumberOfBytesToRead bytes
		byte[] ourResult = new byte[dwNumberOfBytesToRead];
		
		// Call the standard RocFunction
		byte[] uid = readROC(ci);
		// The UID check runs only after a tag answered. With no tag the method returns null rather
		// than throwing "Wrong UID".
		if (uid == null)
			return null;
		
		// Check that the given UID matches the tag's UID
		if (anUid.length != uid.length)
			throw new WrongParameterException("Wrong UID");
		// Both the length and every byte must match; a shorter or longer UID is rejected even when
		// it is a prefix.
		for (int k = 0; k < anUid.length; k++)
			if (anUid[k] != uid[k])
				throw new WrongParameterException("Wrong UID");
		
		// Create a TagParameters item to get the default parameters
		TagParameters tp = new TagParameters(GlobalFunctionsParameters.TagType);
		
		// Offset of the first byte to read inside the first block
		int dwOffset = 0;
		// With a block length of 4 and a start address of 10, the offset is 2 and rawBlock is 2.
		// Two bytes of the first block are skipped.
		if (dwByteStartAddr % tp._iblocklength != 0)
		{
			dwOffset = dwByteStartAddr % tp._iblocklength;
		}
		int rawBlock = dwByteStartAddr / tp._iblocklength;
		
		// tp._offset moves byte address 0 to the tag's first data block. writeBytes adds the same
		// offset, so both address the same blocks.
		int tmpBlock = tp._offset + rawBlock;		
		int nbBytesRead = 0;
		// do-while runs at least once, so at least one block is read even when zero bytes are
		// requested.
		do
		{
			// Read the block!
			byte[] curReadBlock = readBlock64(ci, tmpBlock);
			// A missing block aborts the whole read and the bytes collected so far are discarded.
			if (curReadBlock == null)
				return null;
			
			for (byte b : curReadBlock)
			{
				// dwOffset only reaches zero within the first block, so skipping applies to the
				// start of the first block only.
				if (dwOffset > 0)
				{
					dwOffset--;
					continue;
				}
				
				// Bytes past the requested count are counted but not stored. The loop stops after
				// the block that completes the request.
				if (nbBytesRead < dwNumberOfBytesToRead)
					ourResult[nbBytesRead] = b;
				nbBytesRead++;
			}
			
			tmpBlock++;
		} 
		while (nbBytesRead < dwNumberOfBytesToRead);
		
		return ourResult;
	}
	
	/**
	 * Write bytes data to an iID_L_3000 RFID Chip.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @param anUid : byte array holding the unique Identifier of the chip.
	 * @param dwByteStartAddr : byte address to start writing.
	 * @param anBytesToWrite : array of bytes to write.
	 * @param bLockChip : must be false, locking is not supported.
	 * @return boolean : true if all blocks were written, otherwise false.
	 * @throws MssException
	 */
	public static boolean writeBytes(CommunicationInterface ci, byte[] anUid, int dwByteStartAddr, byte[] anBytesToWrite, boolean bLockChip) throws MssException
	{
		// Currently don't support Lock Chip
		if (bLockChip)
			throw new WrongParameterException("Lock not supported.");
		
		int dwNumberOfBytesToWrite = anBytesToWrite.length;
		
		// Call the standard RocFunction
		byte[] uid = readROC(ci);
		// Like readBytes, no answering tag gives a soft failure before the UID is compared.
		if (uid == null)
			return false;
		
		// Check that the given UID matches the tag's UID
		if (anUid.length != uid.length)
			throw new WrongParameterException("Wrong UID");
		for (int k = 0; k < anUid.length; k++)
			if (anUid[k] != uid[k])
				throw new WrongParameterException("Wrong UID");
		
		// Create a TagParameters item to get the default parameters
		TagParameters tp = new TagParameters(GlobalFunctionsParameters.TagType);
		
		// Check if we have to read before the first block to write
		if (dwByteStartAddr % tp._iblocklength != 0)
		{
			// Leading read-modify-write. With a block length of 4 and a start of 10, the block
			// starts at 8, so 2 bytes are read from 8 and prepended, and the start becomes 8.
			int dwPreviousBlock = dwByteStartAddr / tp._iblocklength;
			dwPreviousBlock = dwPreviousBlock * tp._iblocklength;
			int dwNbOfBtsToRead = dwByteStartAddr - dwPreviousBlock;
			// readBytes repeats readROC and the UID check, so the tag must still answer here.
			byte[] prevDataBytes = readBytes(ci, anUid, dwPreviousBlock, dwNbOfBtsToRead);
			if (prevDataBytes == null)
				return false;
			
			// Create the bytes array result
			byte[] ourResult = new byte[prevDataBytes.length + anBytesToWrite.length];
			System.arraycopy(prevDataBytes, 0 , ourResult, 0, prevDataBytes.length);
			System.arraycopy(anBytesToWrite, 0 , ourResult, prevDataBytes.length, anBytesToWrite.length);
			
			anBytesToWrite = ourResult;
			dwNumberOfBytesToWrite = anBytesToWrite.length;
			dwByteStartAddr = dwPreviousBlock;
		}
		
		// Check if we have to read after the last block to write
		if (dwNumberOfBytesToWrite % tp._iblocklength != 0)
		{
			// Despite its name, this is the byte address just past the data, where the trailing
			// read starts.
			int dwNbOfBtsToRead = dwNumberOfBytesToWrite + dwByteStartAddr;
			// Rounds up to whole blocks. Six bytes at start 8 with a block length of 4 give 8. The
			// last 2 bytes are read from address 14 and appended so they are rewritten unchanged.
			int dwNbOfBtsToWrite = ((dwNumberOfBytesToWrite / tp._iblocklength) +1) * tp._iblocklength;
			byte[] afterDataBytes = readBytes(ci, anUid, dwNbOfBtsToRead, dwNbOfBtsToWrite - dwNumberOfBytesToWrite);
			if (afterDataBytes == null)
				return false;
			
			// Create the bytes array result
			byte[] ourResult = new byte[dwNbOfBtsToWrite];
			System.arraycopy(anBytesToWrite, 0 , ourResult, 0, anBytesToWrite.length);
			System.arraycopy(afterDataBytes, 0 , ourResult, anBytesToWrite.length, afterDataBytes.length);
			
			anBytesToWrite = ourResult;
			dwNumberOfBytesToWrite = ourResult.length;
		}
		
		// The blocks are correctly aligned here, write them one by one...
		int rawBlock = dwByteStartAddr / tp._iblocklength;		
		// After both adjustments the start is block-aligned and the length is a whole number of
		// blocks.
		int tmpBlock = tp._offset + rawBlock;		
		int nbBytesWritten = 0;
		// Nothing to write at an aligned start: no block is written.
		if (dwNumberOfBytesToWrite == 0)
			return true;
		
		// Create a temporary bytes array to write data
		byte[] cmdToWrite = new byte[tp._iblocklength];
		do
		{
			// Fill the block with the next data bytes, padding with 0x00
			for (int k = 0; k < cmdToWrite.length; k++)
			{
				if (nbBytesWritten < anBytesToWrite.length)
					cmdToWrite[k] = anBytesToWrite[nbBytesWritten];
				else
					cmdToWrite[k] = 0;
				
				nbBytesWritten++;
			}
			
			// A failed block stops the loop. Blocks already written stay changed on the tag.
			if (!writeBlock64(ci, tmpBlock, cmdToWrite))
				return false;
			
			tmpBlock++;
		} 
		while (nbBytesWritten < dwNumberOfBytesToWrite);
		
		return true;
	}	
}
