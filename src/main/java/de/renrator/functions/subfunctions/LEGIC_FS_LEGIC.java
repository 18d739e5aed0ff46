/*
 * Reads and writes LEGIC segment data and reads a badge ID string. Each call goes to
 * LegicTagAccess when GlobalFunctionsParameters.getProtocolType() returns 12290 and to
 * LegicPageAccess otherwise. The readPersonalBadgeID overloads all funnel into the four-argument
 * form, filling absent arguments with a null tag ID, option 0x00 and a null alternative UID.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;

public class LEGIC_FS_LEGIC
{
    public static byte[] readBytes(CommunicationInterface ci, byte[] uid, int offset, int count) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicTagAccess.readData(ci, uid, offset, count);
        return LegicPageAccess.readSegment(ci, uid, offset, count);
    }

    /**
     * No lock flag is offered here, unlike writeBytes in ISO15693_LEGIC; the backend receives only
     * the UID, offset and data.
     */
    public static boolean writeBytes(CommunicationInterface ci, byte[] uid, int offset, byte[] data) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicTagAccess.writeData(ci, uid, offset, data);
        return LegicPageAccess.writeSegment(ci, uid, offset, data);
    }
    
    public static String readPersonalBadgeID(CommunicationInterface ci) throws MssException
    {
        return readPersonalBadgeID(ci, null, (byte) 0x00, null);
    }

    public static String readPersonalBadgeID(CommunicationInterface ci, byte[] tagId) throws MssException
    {
        return readPersonalBadgeID(ci, tagId, (byte) 0x00, null);
    }

    public static String readPersonalBadgeID(CommunicationInterface ci, byte[] tagId, byte option) throws MssException
    {
        return readPersonalBadgeID(ci, tagId, option, null);
    }

    /**
     * Null tagId and altUid reach the backend unchanged; how they are treated is decided there.
     */
    public static String readPersonalBadgeID(CommunicationInterface ci, byte[] tagId, byte option, byte[] altUid) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicTagAccess.readInfo(ci, tagId, option, altUid);
        return LegicPageAccess.readChipInfo(ci, tagId, option, altUid);
    }
}
