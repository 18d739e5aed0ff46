/*
 * Drives ISO14443A tags through a reader in two ways: framed reader commands built by
 * RFIDFunctions_3000.mProtocol_3000 and sent with sendAndReceive, and raw tag frames passed
 * through Transparent_3000.execute. The reader-command methods treat result byte 0 as success,
 * result 0x24 as a null or false return, and any other result as a ReaderErrorException, while a
 * null response throws CommunicationException. The byte-range methods first call readUID, which
 * sets the shared GlobalFunctionsParameters.TagType. They then build TagParameters from it to map
 * byte addresses onto block numbers, so readUID has to run before that lookup. readUidSak walks
 * the selection cascade itself, and the selected* methods act on a tag chosen by select.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.ISO14443A_UidSak;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ISO14443A_3000 {

	/**
	 * Asks the reader for the current tag's UID. On success it also sets
	 * GlobalFunctionsParameters.TagType to 0xF7, which the byte-range methods below then hand to
	 * TagParameters.
	 */
	public static byte[] readUID(CommunicationInterface _comIf) throws MssException
	{
		byte[] toSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.MIFARE_ReadUID, null, null, null);
		byte[] response = _comIf.sendAndReceive(toSend, _comIf.isBtInterface(), false);
		if(response == null)
		{
			throw new CommunicationException();
		}
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
		{
			GlobalFunctionsParameters.TagType = 0xF7;
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		}
		else
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) != 0x24)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
			return null;
		}
	}
	
	/**
	 * Sends the block number as the only parameter byte and returns the response data bytes
	 * unchanged. How many bytes come back is left to the reader.
	 */
	public static byte[] readBlock(CommunicationInterface _comIf, byte _blockNr) throws MssException
	{
		byte[] toSend_data = new byte[]{_blockNr};
		byte[] toSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.MIFARE_ReadBlock, null, toSend_data, null);
		byte[] response = _comIf.sendAndReceive(toSend, _comIf.isBtInterface(), false);
		if(response == null)
		{
			throw new CommunicationException();
		}
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		else
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) != 0x24)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
			return null;
		}
	}
	
	/**
	 * Sends the raw two-byte frame 0x30 plus block number through Transparent_3000 and returns its
	 * response as is. Unlike readBlock there is no result-byte check here, only the null check.
	 */
	public static byte[] readBlock_transparent(CommunicationInterface _comIf, byte _blockNr) throws MssException
	{
		byte[] response = Transparent_3000.execute(_comIf, (byte)2, (byte)2, (byte)2, (byte)2, (byte)0, (byte)0x0A, null, new byte[]{(byte)0x30, _blockNr});
		if(response == null)
			throw new CommunicationException();
		return response;
	}
	
	public static boolean writeBlock(CommunicationInterface _comIf, byte _blockNr, byte[] _data) throws MssException
	{
		byte[] toSend_data = new byte[]{_blockNr};
		byte[] toSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.MIFARE_WriteBlock, null, toSend_data, _data);
		byte[] response = _comIf.sendAndReceive(toSend, _comIf.isBtInterface(), false);
		if(response == null)
		{
			throw new CommunicationException();
		}
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
			return true;
		else
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) != 0x24)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
			return false;
		}
	}
	
	/**
	 * Only the first four bytes of _data go into the 0xA2 frame. Extra bytes are ignored, and
	 * fewer than four are rejected before anything is sent.
	 */
	public static byte[] writeBlock_transparent(CommunicationInterface _comIf, byte _blockNr, byte[] _data) throws MssException
	{
		if(_data == null)
			throw new IllegalArgumentException("\"_data\" cannot be null");
		if(_data.length < 4)
			throw new IllegalArgumentException("Not enough bytes to write");
		byte[] response = Transparent_3000.execute(_comIf, (byte)2, (byte)2, (byte)2, (byte)0, (byte)0, (byte)0x0A, null, new byte[]{(byte)0xA2, _blockNr, _data[0], _data[1], _data[2], _data[3]});
		if(response == null)
			throw new CommunicationException();
		return response;
	}
	
	/**
	 * Reads _len bytes starting at byte address _addr after checking that the tag in the field has
	 * the UID _uid. A different length or any differing byte throws WrongParameterException, and
	 * no tag (null UID) returns null.
	 */
	public static byte[] readBytes(CommunicationInterface _comIf, byte[] _uid, int _addr, int _len) throws MssException
	{
		byte[] result = new byte[_len];
		byte[] uid = readUID(_comIf);
		if(uid == null)
			return null;
		if(_uid.length != uid.length)
			throw new WrongParameterException("Wrong UID");
		for(int i = 0; i < _uid.length; i++)
		{
			if(_uid[i] != uid[i])
				throw new WrongParameterException("Wrong UID");
		}
		TagParameters tp = new TagParameters(GlobalFunctionsParameters.TagType);
		int offsetBytes = 0;
		// Example with a block length of 4: _addr 6 gives offsetBytes 2 and a start block of 1
		// plus tp._offset, so the first two bytes of the first read are skipped.
		offsetBytes += _addr % tp._iblocklength;
		int currBlockAddr = (_addr / tp._iblocklength) + tp._offset;
		int currByteAddr = 0;
		do
		{
			byte[] blockData = readBlock(_comIf, (byte)currBlockAddr);
			if(blockData == null)
				return null;
			// Each read's bytes are consumed in order: leading offset bytes are dropped, then
			// bytes fill result until _len is reached, and any surplus from the last read is
			// discarded.
			for(byte b : blockData)
			{
				if(offsetBytes > 0)
				{
					offsetBytes--;
				}
				else
				{
					if(currByteAddr < _len)
						result[currByteAddr] = b;
					currByteAddr++;
				}
			}
			// The block number advances by 4 per read, whatever the block length.
			currBlockAddr += 4;
		} while(currByteAddr < _len);
		return result;
	}
	
	/**
	 * Same walk as readBytes but with readBlock_transparent, which throws instead of returning
	 * null, so this method returns null only when no UID is read.
	 */
	public static byte[] readBytes_transparent(CommunicationInterface _comIf, byte[] _uid, int _addr, int _len) throws MssException
	{
		byte[] result = new byte[_len];
		byte[] uid = readUID(_comIf);
		if(uid == null)
			return null;

		if(_uid.length != uid.length)
			throw new WrongParameterException("Wrong UID");
		for(int i = 0; i < _uid.length; i++)
		{
			if(_uid[i] != uid[i])
				throw new WrongParameterException("Wrong UID");
		}
		TagParameters tp = new TagParameters(GlobalFunctionsParameters.TagType);
		int offsetBytes = 0;
		offsetBytes += _addr % tp._iblocklength;
		int currBlockAddr = (_addr / tp._iblocklength) + tp._offset;
		int currByteAddr = 0;
		do
		{
			byte[] blockData = readBlock_transparent(_comIf, (byte)currBlockAddr);
			for(byte b : blockData)
			{
				if(offsetBytes > 0)
				{
					offsetBytes--;
				}
				else
				{
					if(currByteAddr < _len)
						result[currByteAddr] = b;
					currByteAddr++;
				}
			}
			currBlockAddr += 4;
		} while(currByteAddr < _len);
		return result;
	}
	
	/**
	 * Writes _data at byte address _addr by widening the range to whole blocks. Bytes before _addr
	 * in the first block and after the end in the last block are read back with readBytes and
	 * merged in, so those neighbours are rewritten with their current values. _lock true is
	 * rejected before anything is sent.
	 */
	public static boolean writeBytes(CommunicationInterface _comIf, byte[] _uid, int _addr, byte[] _data, boolean _lock) throws MssException
	{
		if(_lock)
			throw new WrongParameterException("Lock not supported.");
		byte[] dataToWrite = _data;
		int lenToWrite = _data.length;
		TagParameters tp;
		
		byte[] uid = readUID(_comIf);
		if(uid == null)
			return false;

		if(_uid.length != uid.length)
			throw new WrongParameterException("Wrong UID");
		for(int i = 0; i < _uid.length; i++)
		{
			if(_uid[i] != uid[i])
				throw new WrongParameterException("Wrong UID");
		}
		tp = new TagParameters(GlobalFunctionsParameters.TagType);
		// Example with block length 4, _addr 6 and 5 data bytes: lowerAddr is 4 and lowerLen is 2,
		// so 2 bytes read at 4 are prepended, lenToWrite becomes 7 and _addr becomes 4.
		if(_addr % tp._iblocklength != 0)
		{
			int lowerAddr = (_addr / tp._iblocklength) * tp._iblocklength;
			int lowerLen = _addr - lowerAddr;
			// readBytes repeats the UID check, so a tag swapped between calls still fails with
			// WrongParameterException.
			byte[] startData = readBytes(_comIf, _uid, lowerAddr, lowerLen);
			if(startData == null)
				return false;
			lenToWrite = startData.length + dataToWrite.length;
			byte[] newDataToWrite = new byte[lenToWrite];
			System.arraycopy(startData, 0, newDataToWrite, 0, startData.length);
			System.arraycopy(dataToWrite, 0, newDataToWrite, startData.length, dataToWrite.length);
			dataToWrite = newDataToWrite;
			_addr = lowerAddr;
		}
		// Continuing the example, 7 is not a multiple of 4, so higherLenToRead is 8 and one byte
		// is read at 11 and appended. That gives 8 bytes for blocks 1 and 2 plus tp._offset.
		if(lenToWrite % tp._iblocklength != 0)
		{
			int higherLenToRead = ((lenToWrite / tp._iblocklength + 1) * tp._iblocklength);
			int higherLen = higherLenToRead - lenToWrite;
			byte[] endData = readBytes(_comIf, _uid, _addr + lenToWrite, higherLen);
			if(endData == null)
				return false;
			byte[] newDataToWrite = new byte[higherLenToRead];
			System.arraycopy(dataToWrite, 0, newDataToWrite, 0, dataToWrite.length);
			System.arraycopy(endData, 0, newDataToWrite, dataToWrite.length, endData.length);
			dataToWrite = newDataToWrite;
			lenToWrite = higherLenToRead;
		}
		int currBlockAddr = (_addr / tp._iblocklength) + tp._offset;
		int currByteAddr = 0;
		int blockLen = tp._iblocklength;
		// Nothing to write at an aligned start: no block is written.
		if(lenToWrite == 0)
			return true;
		byte[] tmpData = new byte[blockLen];
		// Writes one block per pass, zero-filling past the end of dataToWrite. A false from
		// writeBlock stops the loop, and blocks written before it stay written.
		do
		{
			for(int i = 0; i < blockLen; i++)
			{
				if(currByteAddr < dataToWrite.length)
					tmpData[i] = dataToWrite[currByteAddr];
				else
					tmpData[i] = 0;
				currByteAddr++;
			}
			if(!writeBlock(_comIf, (byte)currBlockAddr, tmpData))
				return false;
			currBlockAddr++;
		}
		while(currByteAddr < lenToWrite);
		return true;
	}
	
	/**
	 * Same widening as writeBytes, but the neighbour bytes come from whole blocks read with
	 * readBlock_transparent, and the merged blocks are still written with writeBlock.
	 */
	public static boolean writeBytes_transparent(CommunicationInterface _comIf, byte[] _uid, int _addr, byte[] _data, boolean _lock) throws MssException
	{
		if(_lock)
			throw new WrongParameterException("Lock not supported.");
		byte[] dataToWrite = _data;
		int lenToWrite = _data.length;
		TagParameters tp;
		
		byte[] uid = readUID(_comIf);
		if(uid == null)
			return false;

		if(_uid.length != uid.length)
			throw new WrongParameterException("Wrong UID");
		for(int i = 0; i < _uid.length; i++)
		{
			if(_uid[i] != uid[i])
				throw new WrongParameterException("Wrong UID");
		}
		tp = new TagParameters(GlobalFunctionsParameters.TagType);
		if(_addr % tp._iblocklength != 0)
		{
			int lowerAddr = (_addr / tp._iblocklength) * tp._iblocklength;
			int lowerLen = _addr - lowerAddr;
			// With block length 4 and _addr 6, block 1 plus tp._offset is read and its first 2
			// bytes are kept.
			byte[] startData = readBlock_transparent(_comIf, (byte)((_addr / tp._iblocklength) + tp._offset));
			lenToWrite = lowerLen + dataToWrite.length;
			byte[] newDataToWrite = new byte[lenToWrite];
			System.arraycopy(startData, 0, newDataToWrite, 0, lowerLen);
			System.arraycopy(dataToWrite, 0, newDataToWrite, lowerLen, dataToWrite.length);
			dataToWrite = newDataToWrite;
			_addr = lowerAddr;
		}
		if(lenToWrite % tp._iblocklength != 0)
		{
			int higherLenToRead = ((lenToWrite / tp._iblocklength + 1) * tp._iblocklength);
			// The block holding byte _addr + lenToWrite is read, and its bytes from index
			// lenToWrite % block length onward fill the tail. In the example, block 2 plus
			// tp._offset is read and its byte 3 is appended.
			byte[] endData = readBlock_transparent(_comIf, (byte)(((_addr + lenToWrite) / tp._iblocklength) + tp._offset));
			byte[] newDataToWrite = new byte[higherLenToRead];
			System.arraycopy(dataToWrite, 0, newDataToWrite, 0, dataToWrite.length);
			System.arraycopy(endData, lenToWrite % tp._iblocklength, newDataToWrite, dataToWrite.length, higherLenToRead - lenToWrite);
			dataToWrite = newDataToWrite;
			lenToWrite = higherLenToRead;
		}
		int currBlockAddr = (_addr / tp._iblocklength) + tp._offset;
		int currByteAddr = 0;
		int blockLen = tp._iblocklength;
		// Nothing to write at an aligned start: no block is written.
		if(lenToWrite == 0)
			return true;
		byte[] tmpData = new byte[blockLen];
		do
		{
			for(int i = 0; i < blockLen; i++)
			{
				if(currByteAddr < dataToWrite.length)
					tmpData[i] = dataToWrite[currByteAddr];
				else
					tmpData[i] = 0;
				currByteAddr++;
			}
			if(!writeBlock(_comIf, (byte)currBlockAddr, tmpData))
				return false;
			currBlockAddr++;
		}
		while(currByteAddr < lenToWrite);
		return true;
	}

	/**
	 * Runs ISO14443A selection as raw frames: a request, then anticollision and select for up to
	 * three cascade levels, stopping as soon as the first SAK byte is not 0x04. Each anticollision
	 * answer must be exactly 5 bytes, 4 UID bytes and a check byte, or ReaderErrorException 0x24
	 * is thrown. All 5 bytes are echoed in the select frame.
	 */
	public static ISO14443A_UidSak readUidSak(CommunicationInterface _comIf) throws MssException
	{
		byte[] response = Transparent_3000.execute(_comIf, (byte)2, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0x0A, new byte[]{(byte)7, (byte)0}, new byte[]{(byte)0x26});
		if(response == null)
			throw new CommunicationException();
		response = Transparent_3000.execute(_comIf, (byte)2, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0x0A, null, new byte[]{(byte)0x93, (byte)0x20});
		if(response == null)
			throw new CommunicationException();
		if(response.length != 5)
			throw new ReaderErrorException(0x24);
		byte[] uid1 = new byte[4];
		System.arraycopy(response, 0, uid1, 0, 4);
		byte[] sakRes = Transparent_3000.execute(_comIf, (byte)2, (byte)2, (byte)2, (byte)2, (byte)0, (byte)0x0A, null, new byte[]{(byte)0x93, (byte)0x70, response[0], response[1], response[2], response[3], response[4]});
		if(sakRes == null)
			throw new CommunicationException();
		if(sakRes[0] != 0x04)
			return new ISO14443A_UidSak(uid1, sakRes[0]);
		// Level 2: uid2 grows to 7 bytes and bytes 1 to 3 of level 1 shift to the front, dropping
		// its first byte. The new 4 bytes then fill positions 3 to 6.
		byte[] uid2 = Arrays.copyOf(uid1, uid1.length + 3);
		System.arraycopy(uid2, 1, uid2, 0, uid2.length - 4);
		response = Transparent_3000.execute(_comIf, (byte)2, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0x0A, null, new byte[]{(byte)0x95, (byte)0x20});
		if(response == null)
			throw new CommunicationException();
		if(response.length != 5)
			throw new ReaderErrorException(0x24);
		System.arraycopy(response, 0, uid2, uid2.length - 4, 4);
		sakRes = Transparent_3000.execute(_comIf, (byte)2, (byte)2, (byte)2, (byte)2, (byte)0, (byte)0x0A, null, new byte[]{(byte)0x95, (byte)0x70, response[0], response[1], response[2], response[3], response[4]});
		if(sakRes == null)
			throw new CommunicationException();
		if(sakRes[0] != 0x04)
			return new ISO14443A_UidSak(uid2, sakRes[0]);
		// Level 3: uid3 grows to 10 bytes, and bytes 4 to 6 shift to positions 3 to 5, dropping
		// the byte at 3. The new 4 bytes then fill positions 6 to 9.
		byte[] uid3 = Arrays.copyOf(uid2, uid2.length + 3);
		System.arraycopy(uid3, 4, uid3, 3, 3);
		response = Transparent_3000.execute(_comIf, (byte)2, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0x0A, null, new byte[]{(byte)0x97, (byte)0x20});
		if(response == null)
			throw new CommunicationException();
		if(response.length != 5)
			throw new ReaderErrorException(0x24);
		System.arraycopy(response, 0, uid3, uid3.length - 4, 4);
		sakRes = Transparent_3000.execute(_comIf, (byte)2, (byte)2, (byte)2, (byte)2, (byte)0, (byte)0x0A, null, new byte[]{(byte)0x97, (byte)0x70, response[0], response[1], response[2], response[3], response[4]});
		if(sakRes == null)
			throw new CommunicationException();
		return new ISO14443A_UidSak(uid3, sakRes[0]);
	}
	
	/**
	 * Parses the reader's list as a count byte followed by length-prefixed UIDs. For example, data
	 * 2, 4, four bytes, 7, seven bytes yields a 4-byte and a 7-byte UID. An entry running past the
	 * data throws CommunicationException, as does a success with no data bytes.
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comIf) throws MssException
	{
		byte[] toSend = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO14443A_ReadAllUIDs, null, null, null);
		byte[] response = _comIf.sendAndReceive(toSend, _comIf.isBtInterface(), false);
		if(response == null)
		{
			throw new CommunicationException();
		}
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
		{
			byte[] uidData = RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
			if(uidData != null && uidData.length > 0)
			{
				// The count is a signed byte, so a value above 127 reads as negative and the loop
				// yields an empty list.
				int numTags = uidData[0];
				List<byte[]> allUids = new ArrayList<byte[]>();				
				int pos = 1;
				for(int j = 0; j < numTags; j++)
				{
					if(pos >= uidData.length)
						throw new CommunicationException();
					int uidLen = uidData[pos];
					if(uidLen < 0 || pos + 1 + uidLen > uidData.length)
						throw new CommunicationException();
					byte[] currSn = Arrays.copyOfRange(uidData, pos+1, uidLen+pos+1);
					allUids.add(currSn);
					pos += uidLen;
					pos += 1;
				}
				return allUids;
			}
		}
		else
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) != 0x24)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
			return null;
		}
		throw new CommunicationException();
	}
	
	/**
	 * Wraps a tag command: _mode goes in as the parameter byte and _payload as the data. The
	 * select helpers below differ only in mode and payload.
	 */
	public static byte[] executeISO14443A(CommunicationInterface _comIf, byte _mode, byte[] _payload) throws MssException
	{
		byte[] bmode = new byte[] {_mode};
		byte[] response = _comIf.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO14443A_Command, null, bmode, _payload), _comIf.isBtInterface(), false);
		if(response == null)
		{
			throw new CommunicationException();
		}
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		else
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(response) != 0x24)
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
			return null;
		}
	}
	
	/**
	 * The payload is the UID length followed by the UID, so a 4-byte UID gives 5 bytes. Returns
	 * true unless executeISO14443A returns null, which result 0x24 causes.
	 */
	public static boolean select(CommunicationInterface _comIf, byte[] _uid) throws MssException
	{
		byte[] payload = new byte[_uid.length + 1];
		payload[0] = (byte)_uid.length;
		System.arraycopy(_uid, 0, payload, 1, _uid.length);
		return executeISO14443A(_comIf, (byte)0x00, payload) != null;
	}

	public static byte[] selectedReadBlocks(CommunicationInterface _comIf, byte _mark) throws MssException
	{
		return executeISO14443A(_comIf, (byte)0x60, new byte[] { _mark });
	}
	
	/**
	 * Builds the block number plus exactly 4 data bytes, and other lengths throw before sending.
	 */
	public static boolean selectedWriteBlock(CommunicationInterface _comIf, byte _block, byte[] _payload) throws MssException
	{
		if(_payload.length != 4)
			throw new IllegalArgumentException("Block length is 4");
		byte[] payload = new byte[5];
		payload[0] = _block;
		System.arraycopy(_payload, 0, payload, 1, _payload.length);
		return executeISO14443A(_comIf, (byte)0x80, payload) != null;
	}
	
	/**
	 * Sends mode 0xE0 with no payload and reports success the same way as select.
	 */
	public static boolean selectedHalt(CommunicationInterface _comIf) throws MssException
	{
		return executeISO14443A(_comIf, (byte)0xE0, null) != null;
	}
	
	/**
	 * Same as selectedHalt with mode 0xF0.
	 */
	public static boolean selectClose(CommunicationInterface _comIf) throws MssException
	{
		return executeISO14443A(_comIf, (byte)0xF0, null) != null;
	}
}
