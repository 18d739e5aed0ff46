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
 * Tag commands over the 3000 protocol. A missing answer throws CommunicationException. Result 0x24
 * gives null or false. Any other nonzero result throws ReaderErrorException.
 */
public class iID_G_3000
{
	/**
	 * Command 0x90 without parameters. On success it sets the global tag type to 243 as a side
	 * effect.
	 */
	public static byte[] readROC ( final CommunicationInterface com ) throws MssException
	{
		byte[] responseTelegram;

		byte[] tempBytes;

		tempBytes = null;
		
		responseTelegram = com.sendAndReceive( RFIDFunctions_3000.mProtocol_3000.getCommandToSend ( CMDGroup_3000.iID_G_ReadROC, tempBytes, tempBytes, tempBytes ), com.isBtInterface(), false );
		
   		if ( responseTelegram == null)
   			throw ( new CommunicationException() );
   		
   		if ( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) == 0x00 )
   		{
   			GlobalFunctionsParameters.TagType = 243;
   			
   			return ( RFIDFunctions_3000.mProtocol_3000.getDataBytes( responseTelegram ) );
   		}
   		else
   		if ( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) == 0x24 )
   		{
			return ( null );
   		}
   		
   		throw( new ReaderErrorException( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) ) );
	}
	
	/**
	 * Command 0x93 with the flags and block address as parameters.
	 */
	public static byte[] readBlock16 ( final CommunicationInterface com, byte requestFlags, final byte address ) throws MssException
	{
		byte[] responseTelegram;

		byte[] tempBytes;
		byte[] tempBytes2;
		
		tempBytes2 = new byte[]{ requestFlags, address };
			
		if ( GlobalFunctionsParameters.TagType == 248 )
		{
		   // Adding option flag for this tag type
			if ( ( (int)tempBytes2[0] & 0x08 ) == 0 )
			{
				// Flag is not yet set
				tempBytes2[0] |= 0x08; // Set flag
			}
		}
		
		tempBytes = null;
		
		responseTelegram = com.sendAndReceive( RFIDFunctions_3000.mProtocol_3000.getCommandToSend ( CMDGroup_3000.iID_G_ReadBlock16, tempBytes, tempBytes2, tempBytes ), com.isBtInterface(), false );
		
   		if ( responseTelegram == null)
   			throw ( new CommunicationException() );
   		
   		if ( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) == 0x00 )
   		{
   			return ( RFIDFunctions_3000.mProtocol_3000.getDataBytes( responseTelegram ) );
   		}
   		else
   		if ( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) == 0x24 )
   		{
			return ( null );
   		}
   		
   		throw( new ReaderErrorException( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) ) );
	}
	
	/**
	 * Command 0x92 with the flags and address as parameters and the block data as payload. The
	 * same tag type 248 flag rule as for reads applies.
	 */
	public static boolean writeBlock16 ( final CommunicationInterface com, 
			byte sendFlags, 
			final byte address,
			final byte[] writeValues ) throws MssException
	{
		byte[] responseTelegram;

		byte[] tempBytes;
		byte[] tempBytes2;

		tempBytes2 = new byte[]{ sendFlags, address };
			
		if ( GlobalFunctionsParameters.TagType == 248 )
		{
		   // Adding option flag for this tag type
			if ( ( (int)tempBytes2[0] & 0x08 ) == 0 )
			{
				// Flag is not yet set
				tempBytes2[0] |= 0x08; // Set flag
			}
		}
		
		tempBytes = null;
		
		responseTelegram = com.sendAndReceive( RFIDFunctions_3000.mProtocol_3000.getCommandToSend ( CMDGroup_3000.iID_G_WriteBlock16, tempBytes, tempBytes2, writeValues ), com.isBtInterface(), false );
		
   		if ( responseTelegram == null)
   			throw ( new CommunicationException() );
   		
   		if ( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) == 0x00 )
   		{
   			return ( true );
   		}
   		else
   		if ( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) == 0x24 )
   		{
			return ( false );
   		}
   		
   		throw( new ReaderErrorException( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) ) );
	}
	
	
	
	
	
	/**
	   * <h3>Read Data.</h3>
	   * <p>
	   * This procedure demands an UID and a startPosition (offset) as well as the number of bytes to read as parameters.
	   * @param UID		- Byte array of UID, selects the Tag from whom the data will be read
	   * @param offset	- defines the number of the start byte to read from
	   * @param length	- the number of bytes to read
	   * @return returns an array of bytes with 'length' bytes containing the desired values,
	   * 'null' if Tag was not found or a block couldn't be read.
	   * @throws MssException
	   */
	public static byte[] readBytes ( final CommunicationInterface com, final byte[] UID, final int offset, final int length ) throws MssException
	{
		// readData delivers an array of bytes stored on the Tag
		// beginning with block (address), length bytes long.
		// Offset number of bytes are being passed by. May be even or odd.
		// The Tag is identified by it's UID in the first parameter

		byte[] readBlockResponse = null;

		// With length 0 one block is still read before the loop condition is checked, and an empty
		// array is returned.
		byte[] returnBuffer = new byte[length];
		
		int currentBlockNum, blocklengthTmp, cntBytes, bytePos, bytesToRead;
		byte currentFlag;
		
		// The tag in the field must have exactly this UID, otherwise WrongParameterException is
		// thrown. Null is returned when no tag answers.
		byte[] checkUid = PICO_3000.readUID( com );
		if (checkUid == null)
			// Tag was not found
			return ( null );

		
		// Check identification
		if (UID.length != checkUid.length)
			// UID was not accepted
			throw ( new WrongParameterException("Wrong UID") );

		
		for ( int idx=0; idx < UID.length; idx++)
		{
			if ( UID[idx] != checkUid[idx] )
				// UID was not accepted (maybe other Tag is in the field)
				throw ( new WrongParameterException("Wrong UID") );
		}

		// Calculate first block from input parameter offset
		TagParameters tagParam = new TagParameters( GlobalFunctionsParameters.TagType );

		currentFlag = 0x00;
		
		
		// Bytes to skip inside the first block. With block length 4 and offset 6, 2 bytes are
		// skipped, starting at block _offset + 1.
		if ( ( offset % tagParam._iblocklength ) != 0 )
		{
			// Data to read does not begin at beginning of a block
			blocklengthTmp = offset % tagParam._iblocklength;
		}
		else
		{
			blocklengthTmp = 0;
		}

		currentBlockNum = tagParam._offset + ( offset / tagParam._iblocklength );
		cntBytes = 0;
		
		// Set Flags
		boolean first = true;

		do // Repeat loop
		{	      
			if ( first )
			{
				first = false;
			}
			else
			{
				// Every read after the first carries flag 0x10. Bits are only ever added to
				// currentFlag, so 0x08 and 0x40 stay set once set.
				currentFlag |= 0x10;
			}
   
			if ( GlobalFunctionsParameters.TagType == 248 )
			{
				// Adding option flag for this tag type
				currentFlag |= 0x08;
	
				// After block 125 maps to 1 with flag 0x40, the following blocks count on from the
				// reduced number.
				if ( currentBlockNum > 124 )
				{
					currentFlag |= 0x40;	// Set Sel-Flag
					currentBlockNum -= 0x7C;	// With Sel-Flag the block number is reduced by 124
				}
			}
			
			readBlockResponse = readBlock16 ( com, currentFlag, (byte)currentBlockNum );
			
			if (readBlockResponse == null)
				// Couldn't Read Block
				return ( null );
			
			bytesToRead = readBlockResponse.length;
			
			bytePos = 0;
			
			while (bytePos < bytesToRead)
			{
				if (blocklengthTmp > 0)
				{
					// Ignore 'offset' number of bytes
					blocklengthTmp--;
				}
				else
				{
					// copy bytes in receivedBuffer and increase number of real read bytes
					if (cntBytes < length) 
					{
						returnBuffer[cntBytes] = readBlockResponse[bytePos];
					}
					cntBytes++;
				}
				
				bytePos++;
			}
			
			// Prepare for next loop by increasing Block Number
			currentBlockNum++;
		}
		while ( cntBytes < length);

		// Right number of bytes are read

		return ( returnBuffer );
	}
	

	/**
	   * <h3>Write Data.</h3>
	   * This procedure demands an UID and a startPosition (offset) as well as the
	   * byte array to write on as parameters.
	   * <p>
	   * @param UID				- Byte array of UID, selects the Tag on which the data will be written
	   * @param offset			- defines the number of the start byte to write off
	   * @param writeData		- an array of bytes to be written
	   * @param lockAfterWrite	- determines whether a write lock to be set
	   * @return returns 'false', if the Tag was not found, existing data couldn't be read or a block was not written, else 'true'
	   * @throws MssException 
	   */
	public static boolean writeBytes ( final CommunicationInterface com,
			final byte[] UID, 
			int offset, 
			byte[] writeData, 
			boolean lockAfterWrite )  throws MssException
	{
		// writeData writes an array of bytes on the Tag
		// beginning at offset.
		// The Tag is identified by UID.

		int currentBlockNum, cntBytes;
		byte currentFlag;
		boolean blockWriteSuccessfull;
		
		// Only whole blocks are written. A partial first or last block is completed with bytes
		// read from the tag, so the rest of that block is rewritten unchanged. Each of those reads
		// checks the UID again.
		int totalBytes = writeData.length;
		
		byte[] checkUid = PICO_3000.readUID( com );
		if (checkUid == null)
			// Tag was not found
			return ( false );

		// Check identification
		if (UID.length != checkUid.length)
			// UID was not accepted correctly
			throw ( new WrongParameterException("Wrong UID") );

		
		for ( int idx=0; idx < UID.length; idx++)
		{
			if ( UID[idx] != checkUid[idx] )
				// UID was not accepted correctly (maybe other Tag is in the field)
				throw ( new WrongParameterException("Wrong UID") );
		}
		
		// Calculate first block from input parameter offset
		TagParameters tagParam = new TagParameters( GlobalFunctionsParameters.TagType );

		// Is write offset at begin of a data block
		if ((offset % tagParam._iblocklength) != 0)
		{
			// no: read existing data from the begin of the block up to the offset
			int preBlockStart = (offset / tagParam._iblocklength) * tagParam._iblocklength;
	
			// For example, with block length 4, offset 6 and three data bytes, bytes 4 and 5 are
			// read, giving 5 bytes from offset 4.
			byte[] preBlockRead = readBytes( com, UID, preBlockStart, offset - preBlockStart );
			if (preBlockRead == null)
				return ( false );
			
			totalBytes = preBlockRead.length + writeData.length;
			byte[] tmpWriteData = new byte[totalBytes];
			
			System.arraycopy( preBlockRead, 0, tmpWriteData, 0, preBlockRead.length);
			System.arraycopy( writeData, 0, tmpWriteData, preBlockRead.length, writeData.length);

			offset = preBlockStart;
			writeData = tmpWriteData;
		}

		// Data lenght to write match our block length?
		if ((totalBytes % tagParam._iblocklength) != 0)
		{
			// no: fill up the last block with the existing data
			int paddedLength = ((totalBytes / tagParam._iblocklength) + 1) * tagParam._iblocklength;
			
			// Continuing the example, the 5 bytes are padded to 8 by reading bytes 9 to 11, so
			// offsets 4 to 11 are written as two blocks.
			byte[] postBlockRead = readBytes ( com, UID, totalBytes + offset, paddedLength - totalBytes );
			if (postBlockRead == null)
				return ( false );
			
			byte[] tempWriteValues = new byte[paddedLength];
			
			System.arraycopy( writeData, 0, tempWriteValues, 0, writeData.length );
			
			System.arraycopy( postBlockRead, 0, tempWriteValues, writeData.length, postBlockRead.length );

			writeData = tempWriteValues;
			totalBytes = paddedLength;
		}

		// Calculate first block from input parameter offset
		
		currentBlockNum = tagParam._offset + (offset / tagParam._iblocklength);

		// Create Block
		byte[] singleWriteParam = new byte[tagParam._iblocklength];

		currentFlag = 0x00;
		blockWriteSuccessfull = false;
		cntBytes = 0;

		// Nothing to write at an aligned start: no block is written.
		if ( totalBytes == 0 )
			return ( true );

		// All Parameters have been modified, let's write...
		do // Write all Blocks
		{
			for ( int i=0; i<singleWriteParam.length; i++)
			{      	   
				if (cntBytes < writeData.length) 
					singleWriteParam[i] = writeData[cntBytes++];
				else
					singleWriteParam[i] = (byte)0x00;
			}

			if ( blockWriteSuccessfull )
			{
				// Flag 0x10 is set once a block has been written successfully
				currentFlag |= 0x10;
			}
   
			if ( GlobalFunctionsParameters.TagType == 248 )
			{
				// Adding option flag for this tag type
				currentFlag |= 0x08;
	
				if ( currentBlockNum > 124 )
				{
					currentFlag |= 0x40;	// Set Sel-Flag
					currentBlockNum -= 0x7C;	// With Sel-Flag the block number is reduced by 124
				}
			}
			
			blockWriteSuccessfull = writeBlock16 ( com, currentFlag, (byte)currentBlockNum, singleWriteParam );
			if ( ! blockWriteSuccessfull )
				return ( false );
			
			// The lock uses the block number as sent, after any reduction by 124.
			if ( lockAfterWrite )
				setLockBit ( com, (byte)currentBlockNum );
			
			currentBlockNum++;
		}
		while ( cntBytes < totalBytes );

      return ( true );
	}

	
	/**
	 * Command 0x94 with the block address as its only parameter.
	 */
	public static boolean setLockBit ( final CommunicationInterface com, final byte lockAddress ) throws MssException
	{
		byte[] responseTelegram;

		byte[] param;
		byte[] dummyvar;

		param = new byte[]{ lockAddress };
		dummyvar = null;
		
		responseTelegram = com.sendAndReceive( RFIDFunctions_3000.mProtocol_3000.getCommandToSend ( CMDGroup_3000.iID_G_SetLockBit, dummyvar, param, dummyvar), com.isBtInterface(), false );
		
   		if ( responseTelegram == null)
   			throw ( new CommunicationException() );
   		
   		if ( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) == 0x00 )
   		{
   			return ( true );
   		}
   		else
   		if ( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) == 0x24 )
   		{
			return ( false );
   		}
   		
   		throw( new ReaderErrorException( RFIDFunctions_3000.mProtocol_3000.getResultByte( responseTelegram ) ) );
	}
}
