/*
 * Reads a LEGIC UID through the 3000 reader protocol by sending the LEGIC_ReadUID command without
 * parameters. On result byte 0 it returns the data bytes and sets
 * GlobalFunctionsParameters.TagType to 244. Result 0x24 returns null without touching TagType, a
 * null reply throws CommunicationException, and any other result code throws ReaderErrorException.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;

public class LEGIC_3000
{
    public static byte[] readUID(CommunicationInterface CI) throws MssException
    {
        byte[] result = null;
        byte[] senddata = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.LEGIC_ReadUID, null, null, null);

        byte[] receivedata = CI.sendAndReceive(senddata, CI.isBtInterface(), false);

        if (receivedata == null)
            throw new CommunicationException();

        if (RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata) == 0)
        {
            result = RFIDFunctions_3000.mProtocol_3000.getDataBytes(receivedata);
            // Unlike the ISO 15693 reader, the tag type here is a fixed value and is not derived
            // from the UID bytes.
            GlobalFunctionsParameters.TagType = 244;
        }
        else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata) == 0x24)
            result = null;
        else
        {
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata));
        }

        return result;
    }
  
}
