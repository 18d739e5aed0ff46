/*
 * Reads the UID of an ISO 15693 tag through the v4 reader protocol and records the identified tag
 * type in GlobalFunctionsParameters.TagType as a side effect. A result byte of 0 yields the data
 * bytes and 0x24 yields null. Any other code becomes a ReaderErrorException carrying that code.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.TagParameters;

public class ISO15693_v4
{
    // ********************************************************************************************* 
    // ISO15693 for V4
    // ********************************************************************************************* 

    public static byte[] readUID(CommunicationInterface CI) throws MssException
    {
        byte[] result = null;
        byte[] senddata = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x50, CMDList_v4.HF_ISO15693_UID, StdParams_v4.GET, null);

        byte[] receivedata = CI.sendAndReceive(senddata, CI.isBtInterface(), false);

        // A null reply means no answer arrived and is thrown as CommunicationException before the
        // result byte is examined.
        if (receivedata == null)
            throw new CommunicationException();

        if (RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedata) == 0)
        {
            result = RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedata);
            // TagType is updated only on success, so after a null result or an exception it keeps
            // its earlier value.
            GlobalFunctionsParameters.TagType = TagParameters.identifyTagISO15693Type(result, false);
        }
        else if (RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedata) == 0x24)
            result = null;
        else
        {
            throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedata));
        }

        return result;
    }
}
