package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;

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
		return Service_3000.sendCommand(ci, CMDGroup_3000.EM4423_ReadEpc, mData1, null);
	}
}
