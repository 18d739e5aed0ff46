/*
 * Lists LEGIC tag UIDs, either as separate arrays or as one raw byte array, from LegicTagSearch
 * when the protocol type is 12290 and from TxpUidListReader otherwise, checking the type on every
 * call.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;

import java.util.List;

public class LEGIC_RF_LEGIC
{
    public static List<byte[]> readUIDs(CommunicationInterface ci) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicTagSearch.getTagUids(ci);
        return TxpUidListReader.readUidList(ci);
    }

    public static byte[] readUIDs_Bytes(CommunicationInterface ci) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicTagSearch.searchTagData(ci);
        return TxpUidListReader.readTxpData(ci);
    }
}
