package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;

/**
 * This class contains functions only used by iID_N_3000 type of protocol.
 */
public class iID_N_3000 
{
	/**
	 * Gets UID byte array of an iID_N_3000 RFID Chip.<br>
	 * @param ci : CommunicationInterface used for the communication with the reader.
	 * @return <code>byte[]</code> : byte array holding the UID data (null if no tag answered).
	 * @throws MssException
	 */
	public static byte[] readROC(CommunicationInterface ci) throws MssException
	{
		// Same result handling as iID_L_3000.readROC: 0x24 returns null, other errors throw.
		byte[] anTryChip = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_N_ReadROC, null, null, null);
		byte[] anResponse = ci.sendAndReceive(anTryChip, ci.isBtInterface(), false);
		if (anResponse != null)
		{
			// The global TagType parameter is updated by this function.
			byte cmdresult = RFIDFunctions_3000.mProtocol_3000.getResultByte(anResponse);
			if (cmdresult == (byte)0)
			{
				// Later TagParameters lookups read this global, so it is set only when the result
				// is 0.
				GlobalFunctionsParameters.TagType = 242;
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
}
