/*
 * Wraps single commands of the 3000 reader protocol. Each command method builds a frame with
 * RFIDFunctions_3000.mProtocol_3000.getCommandToSend and sends it with ci.sendAndReceive. A null
 * reply raises CommunicationException, and a non-zero result byte raises ReaderErrorException
 * carrying that byte. readBytesEEPROM and writeBytesEEPROM split a range into chunks that stay
 * inside 64-byte blocks. The custom-memory methods store a length-prefixed record at EEPROM
 * address 0x800 through them. setOption can read the shared GlobalFunctionsParameters.TagType,
 * which the search classes set.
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
import de.renrator.utils.ReaderIDInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Reader_3000
{
	// 3000 specific function: Read reader ID...
	public static ReaderIDInfo readReaderID(CommunicationInterface ci) throws MssException
	{
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ReadReaderID, null, null, null), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return new ReaderIDInfo(RFIDFunctions_3000.mProtocol_3000.getDataBytes(mReceivedData));
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
	
	// 3000 specific function: Set option...
	public static boolean setOption(CommunicationInterface ci, int nOptionByte) throws MssException
	{
		byte[] mData = new byte[1];
		// 0xFF means the value is taken from TagType and then mapped through the table to the
		// single byte sent. For example, 0x36 sends 0x41. Any value not listed, such as 250 stored
		// by Os40Txp3Search, falls through to 0x01.
		if(nOptionByte == 0xFF)
			nOptionByte = GlobalFunctionsParameters.TagType;
		if(nOptionByte == 0x04)
			mData[0] = 0x00;
		else if(nOptionByte == 0x05)
			mData[0] = (byte)0xA0;
		else if(nOptionByte == 0x08 || nOptionByte == 0x16)
			mData[0] = (byte)0x81;
		else if(nOptionByte == 0x36)
			mData[0] = (byte)0x41;
		else if(nOptionByte == 0xF5)
			mData[0] = (byte)0x10;
		else if(nOptionByte == 0xD4 || nOptionByte == 0xD5)
			mData[0] = (byte)0x00;
		else if(nOptionByte == 0xD6 || nOptionByte == 0xD7 || nOptionByte == 0xD8 || nOptionByte == 0xD9)
			mData[0] = (byte)0x02;
		else
			mData[0] = (byte)0x01;
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.SetOption, null, mData, null), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return true;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
	
	// 3000 specific function: Set option...
	public static boolean setOption(CommunicationInterface ci, byte nOptionByte) throws MssException
	{
		byte[] mData = new byte[1];
		mData[0] = nOptionByte;
		// 0xFF: derive the option from the current tag type
		if(nOptionByte == (byte)0xFF)
		{
			if(GlobalFunctionsParameters.TagType == 0x04)
				mData[0] = 0x00;
			else if(GlobalFunctionsParameters.TagType == 0x05)
				mData[0] = (byte)0xA0;
			else if(GlobalFunctionsParameters.TagType == 0x08 || GlobalFunctionsParameters.TagType == 0x16)
				mData[0] = (byte)0x81;
			else if(GlobalFunctionsParameters.TagType == 0x36)
				mData[0] = (byte)0x41;
			else if(GlobalFunctionsParameters.TagType == 0xF5)
				mData[0] = (byte)0x10;
			else if(GlobalFunctionsParameters.TagType == 0xD4 || GlobalFunctionsParameters.TagType == 0xD5)
				mData[0] = (byte)0x00;
			else if(GlobalFunctionsParameters.TagType == 0xD6 || GlobalFunctionsParameters.TagType == 0xD7 || GlobalFunctionsParameters.TagType == 0xD8 || GlobalFunctionsParameters.TagType == 0xD9)
				mData[0] = (byte)0x02;
			else
				mData[0] = (byte)0x01;
		}
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.SetOption, null, mData, null), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return true;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
	
	// 3000 specific function: Set auto off...
	public static boolean setAutoOff(CommunicationInterface ci, int nByte) throws MssException
	{
		// Keeps only the low 8 bits, so 0x1FF sends 0xFF.
		return setAutoOff(ci, (byte)nByte);
	}
	
	// 3000 specific function: Set auto off...
	public static boolean setAutoOff(CommunicationInterface ci, byte nByte) throws MssException
	{
		byte[] mData1 = new byte[1];
		mData1[0] = nByte;
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.SetAutoOff, null, mData1, null), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return true;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
	
	// 3000 specific function: Write EEPROM...
	public static boolean writeEEPROM(CommunicationInterface ci, int nAdress, byte nData) throws MssException
	{
		byte[] mData2 = new byte[1];
		mData2[0] = nData;
		byte[] mData1 = new byte[3];
		// The address goes out as three big-endian bytes and bits above 23 are dropped, so
		// 0x000812 becomes {0x00, 0x08, 0x12}. The data byte is passed as the second data part.
		mData1[0] = (byte)(nAdress>>16); mData1[1] = (byte)(nAdress>>8); mData1[2] = (byte)nAdress;
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.WriteEEPROM_Ext, null, mData1, mData2), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return true;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
	
	// 3000 specific function: Write EEPROM...
	public static boolean writeEEPROM(CommunicationInterface ci, int nAdress, byte[] nData) throws MssException
	{
		// The caller's array is passed as the data part directly, with no length check here.
		byte[] mData2 = nData;
		byte[] mData1 = new byte[3];
		mData1[0] = (byte)(nAdress>>16); mData1[1] = (byte)(nAdress>>8); mData1[2] = (byte)nAdress;
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.WriteEEPROM_Ext, null, mData1, mData2), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return true;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
	
	// Splits the data into writes that do not cross a 64 byte boundary
	public static boolean writeBytesEEPROM(CommunicationInterface ci, int nAdress, byte[] nData) throws MssException
	{
		List<Integer> mAdressList = new ArrayList<Integer>();
		List<byte[]> mDataList = new ArrayList<byte[]>();
		
		int nOffset = 0;
		// An unaligned start first gets a head chunk reaching up to the next multiple of 64, or
		// the whole data if that is shorter. Example: address 100 with 200 bytes writes 28 bytes
		// at 100 (nAdressMax 128). That leaves nAdress at 128 and nOffset at 28.
		if(nAdress % 64 != 0)
		{
			int nAdressToWrite = nAdress;
			int nAdressMax = (nAdressToWrite / 64) * 64 + 64;
			mAdressList.add(nAdressToWrite);
			byte[] mData = new byte[(nData.length > (nAdressMax - nAdressToWrite)) ? (nAdressMax - nAdressToWrite) : nData.length];
			System.arraycopy(nData, 0, mData,0,mData.length);
			mDataList.add(mData);
			nOffset = mData.length;
			nAdress += mData.length;
		}
		if(nOffset < nData.length)
		{
			// nAdress is aligned at this point, so the rest goes out in 64-byte chunks with a
			// shorter last one. In the example, 172 bytes become 64 at 128, 64 at 192 and 44 at
			// 256. Exactly 64 remaining bytes take the single-chunk branch.
			if(nAdress % 64 == 0)
			{
				if((nData.length - nOffset) > 64)
				{
					while(nOffset < nData.length)
					{
						mAdressList.add(nAdress);
						byte[] mData = new byte[((nData.length - nOffset) > 64) ? 64 : (nData.length - nOffset)];
						System.arraycopy(nData, nOffset, mData, 0, mData.length);
						mDataList.add(mData);
						nOffset += mData.length;
						nAdress += mData.length;
					}
				}
				else
				{
					byte[] mData = new byte[nData.length - nOffset];
					System.arraycopy(nData, nOffset, mData,0,mData.length);
					mAdressList.add(nAdress);
					mDataList.add(mData);
				}
			}
		}
		// Chunks are written in address order. writeEEPROM returns true or throws, so a failed
		// chunk surfaces as its exception, and chunks written before it are not undone. Empty data
		// at an aligned address sends nothing and returns true.
		if(mDataList.size() == mAdressList.size())
		{
			for(int i = 0; i < mAdressList.size(); i++)
			{
				if(writeEEPROM(ci, mAdressList.get(i), mDataList.get(i)))
				{}
				else
					return false;
			}
			return true;
		}
		else
			throw new MssException("Error in implementation!");
	}
	
	// 3000 specific function: Read EEPROM...
	public static byte readEEPROM(CommunicationInterface ci, int nAdress) throws MssException
	{
		byte[] mData1 = new byte[4];
		// The request is three address bytes followed by a count of 1, and only the first data
		// byte of the reply is returned.
		mData1[0] = (byte)(nAdress >> 16); mData1[1] = (byte)(nAdress >> 8); mData1[2] = (byte)(nAdress >> 0); mData1[3] = 1;
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ReadEEPROM_Ext, null, mData1, null), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(mReceivedData)[0];
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
	
	// 3000 specific function: Read EEPROM...
	public static byte[] readEEPROM(CommunicationInterface ci, int nAdress, byte nLength) throws MssException
	{
		byte[] mData1 = new byte[4];
		mData1[0] = (byte)(nAdress >> 16); mData1[1] = (byte)(nAdress >> 8); mData1[2] = (byte)(nAdress >> 0); mData1[3] = nLength;
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ReadEEPROM_Ext, null, mData1, null), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(mReceivedData);
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
	
	// Splits the read into requests that do not cross a 64 byte boundary
	public static byte[] readBytesEEPROM(CommunicationInterface ci, int nAdress, int nLength) throws MssException
	{
		// A length of zero or less throws WrongParameterException before any command is sent.
		if(nLength > 0)
		{
			List<Integer> mAdressList = new ArrayList<Integer>();
			List<Byte> mLengthList = new ArrayList<Byte>();
			
			byte[] mReceivedData = new byte[nLength];
			
			// Example: address 0x7F0 (2032) with 100 bytes reads 16 bytes up to 0x800 first,
			// leaving 84. Those become 64 at 0x800 and 20 at 0x840.
			if(nAdress % 64 != 0)
			{
				int nAdressMax = (nAdress / 64) * 64 + 64;
				while(nAdressMax % 64 != 0)
					nAdressMax++;
				
				mAdressList.add(nAdress);
				if(nLength > (nAdressMax - nAdress))
					mLengthList.add((byte)(nAdressMax - nAdress));
				else
					mLengthList.add((byte)nLength);
				nAdress = nAdressMax;
				// Subtracts the head chunk's length, the only entry in the list at this point.
				nLength -= mLengthList.get(0);
			}
			if(nLength > 0)
			{
				if(nLength > 64)
				{
					while(nLength > 0)
					{
						mAdressList.add(nAdress);
						if(nLength > 64)
						{
							mLengthList.add((byte)64);
							nLength -= 64;
							nAdress += 64;
						}
						else
						{
							mLengthList.add((byte)nLength);
							nLength = 0;
						}
					}
				}
				else
				{
					mAdressList.add(nAdress);
					mLengthList.add((byte)nLength);
				}
			}
			if(mLengthList.size() == mAdressList.size())
			{
				// nPos advances by each reply's actual length, so the pieces land back to back in
				// address order in the result buffer.
				int nPos = 0;
				for(int i = 0; i < mAdressList.size(); i++)
				{
					byte[] mDataBytes = readEEPROM(ci, mAdressList.get(i), mLengthList.get(i));
					if(mDataBytes != null)
					{
						System.arraycopy(mDataBytes,0,mReceivedData,nPos,mDataBytes.length);
						nPos += mDataBytes.length;
					}
					else
						return null;
				}
				return mReceivedData;
			}
			else
				throw new MssException("Error in implementation!");
		}
		else
			throw new WrongParameterException("Length of data to read should be > 0!");
	}
	
	// 3000 specific function: LED control...
	public static boolean ledControl(CommunicationInterface ci, byte nData) throws MssException
	{
		byte[] mData1 = new byte[1];
		mData1[0] = nData;
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.LedControl, null, mData1, null), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return true;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
	
	// Custom memory: first byte holds the length, followed by up to 63 data bytes
	public static byte[] readCustomMemory(CommunicationInterface ci) throws MssException
	{
		// Reads the whole 64-byte block at 0x800 in one aligned request. Byte 0 is read unsigned,
		// so 0xFF counts as 255 and is reported as uninitialized. A length of 5 returns bytes 1
		// through 5.
		byte[] mReceivedData = readBytesEEPROM(ci, 0x800, 64);
		
		if(mReceivedData != null)
		{
			if(mReceivedData.length == 64)
			{
				int nLength = mReceivedData[0] & 0xFF;
				if(nLength <= 63)
				{
					return Arrays.copyOfRange(mReceivedData,1,nLength+1);
				}
				else
					throw new MssException("Custom memory not initialized");
			}
			else
				throw new CommunicationException();
		}
		else
			return null;
	}
	
	/**
	 * Prepends the length byte and writes at 0x800. With 63 data bytes the record fills exactly
	 * one aligned block, which the 64-byte read in readCustomMemory covers. Longer data throws
	 * before anything is sent. Empty data writes only the length byte 0.
	 */
	public static boolean writeCustomMemory(CommunicationInterface ci, byte[] nData) throws MssException
	{
		if(nData.length <= 63)
		{
			byte[] mDataToWrite = new byte[nData.length + 1];
			mDataToWrite[0] = (byte)nData.length;
			System.arraycopy(nData,0,mDataToWrite,1,nData.length);
			return writeBytesEEPROM(ci, 0x800, mDataToWrite);
		}
		else
			throw new MssException("Maximum 63 bytes allowed");
	}
}
