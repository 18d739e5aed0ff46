package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;

/**
 * Service mode and flash access of 3000 readers, used for firmware updates.<BR /><BR />
 * 
 * <PRE>
 * 	Service (0xEB):     {0x01} enables, {0x00} disables the service mode
 * 	FlashAccess (0xEC): operation (1 Byte), address (3 Bytes, big-endian), data
 * 		0x01 erase the 64 KiB block at the address
 * 		0x02 write the 128 data bytes to the page at the address
 * 		0x03 read the page at the address; the answer data is its 128 bytes
 * 	SleepOn (0xF3):     the sleep byte
 * </PRE>
 * Result 0 is success and result 0x24 gives false (null for reads); any other result throws a
 * ReaderErrorException.
 */
public class Service_3000
{
	public static boolean enable(CommunicationInterface ci) throws MssException
	{
		return sendCommand(ci, CMDGroup_3000.Service, new byte[]{0x01}, null) != null;
	}
	
	public static boolean disable(CommunicationInterface ci) throws MssException
	{
		return sendCommand(ci, CMDGroup_3000.Service, new byte[]{0x00}, null) != null;
	}
	
	public static boolean flashErase(CommunicationInterface ci, int nAdress) throws MssException
	{
		return sendCommand(ci, CMDGroup_3000.FlashAccess, getFlashParams((byte)0x01, nAdress), null) != null;
	}
	
	public static boolean flashUpdate(CommunicationInterface ci, int nAdress, byte[] nData) throws MssException
	{
		return sendCommand(ci, CMDGroup_3000.FlashAccess, getFlashParams((byte)0x02, nAdress), nData) != null;
	}
	
	public static byte[] flashReadPage(CommunicationInterface ci, int nAdress) throws MssException
	{
		return sendCommand(ci, CMDGroup_3000.FlashAccess, getFlashParams((byte)0x03, nAdress), null);
	}
	
	public static boolean setSleep(CommunicationInterface ci, byte nData) throws MssException
	{
		return sendCommand(ci, CMDGroup_3000.SleepOn, new byte[]{nData}, null) != null;
	}
	
	private static byte[] getFlashParams(byte nOperation, int nAdress)
	{
		return new byte[]{nOperation, (byte)(nAdress >> 16), (byte)(nAdress >> 8), (byte)nAdress};
	}
	
	// Returns the answer data (empty when there is none), or null on result 0x24
	static byte[] sendCommand(CommunicationInterface ci, byte nCommand, byte[] mData1, byte[] mData2) throws MssException
	{
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(nCommand, null, mData1, mData2), ci.isBtInterface(), false);
		if(mReceivedData != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0)
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(mReceivedData);
			else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0x24)
				return null;
			else
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		}
		else
			throw new CommunicationException();
	}
}
