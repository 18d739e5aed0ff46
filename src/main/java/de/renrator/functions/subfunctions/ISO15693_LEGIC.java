/*
 * Routes each LEGIC block, byte and UID operation to one of two backends: LegicDataAccess when
 * GlobalFunctionsParameters.getProtocolType() returns 12290, and LegicMemory otherwise. The check
 * is made on every call, so the backend follows the protocol type at that moment, and this class
 * keeps no state of its own. Parameters and results pass through unchanged, and exceptions from
 * either backend propagate as MssException.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;

import java.util.List;

public class ISO15693_LEGIC
{
    /**
     * Returns each UID as its own array; readUIDs_Bytes below asks the same backend for the search
     * result as one raw array instead.
     */
    public static List<byte[]> readUIDs(CommunicationInterface ci) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicDataAccess.listApplicationUids(ci);
        return LegicMemory.listTagIds(ci);
    }

    public static byte[] readUIDs_Bytes(CommunicationInterface ci) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicDataAccess.searchAppData(ci);
        return LegicMemory.searchTags(ci);
    }
    
    /**
     * Block number and tag ID go to the backend as given; no range or null check is made here.
     */
    public static byte[] readBlock(CommunicationInterface ci, byte blockNumber, byte[] tagId) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicDataAccess.readBlock(ci, blockNumber, tagId);
        return LegicMemory.readBlock(ci, blockNumber, tagId);
    }
    
    public static boolean writeBlock(CommunicationInterface ci, byte blockNumber, byte[] tagId, byte[] data) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicDataAccess.writeBlock(ci, blockNumber, tagId, data);
        return LegicMemory.writeBlock(ci, blockNumber, tagId, data);
    }
    
    /**
     * Locking is done as a commit of the block on both backends, and no tag ID is passed.
     */
    public static boolean lockBlock(CommunicationInterface ci, byte blockNumber) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicDataAccess.commitApplication(ci, blockNumber);
        return LegicMemory.commitBlock(ci, blockNumber);
    }
    
    public static byte[] readBytes(CommunicationInterface ci, byte[] uid, int offset, int count) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicDataAccess.readData(ci, uid, offset, count);
        return LegicMemory.readMemory(ci, uid, offset, count);
    }
    
    /**
     * The lockTag flag travels with the write to the backend; this class does not lock anything
     * itself.
     */
    public static boolean writeBytes(CommunicationInterface ci, byte[] uid, int offset, byte[] data, boolean lockTag) throws MssException
    {
        if (GlobalFunctionsParameters.getProtocolType() == 12290)
            return LegicDataAccess.writeData(ci, uid, offset, data, lockTag);
        return LegicMemory.writeMemory(ci, uid, offset, data, lockTag);
    }
}
