package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Commands for dual frequency (HF/UHF) tags over the 3000 protocol.
 */
public class DualHfUhf_3000
{
	/**
	 * Reads the UHF EPC of a dual frequency tag over HF (command 0x9C, the option byte as its
	 * only parameter). The answer data is the EPC.
	 * 
	 * @return The EPC, or null when no tag answers (result 0x24)
	 */
	public static byte[] read_UhfEPC(CommunicationInterface ci, byte nOption) throws MssException
	{
		byte[] mData1 = new byte[]{nOption};
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte)0x9C, null, mData1, null), ci.isBtInterface(), false);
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
