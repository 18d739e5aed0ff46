package de.renrator.utils;

/**
 * Answer of a LEGIC command: the LEGIC status byte and the data bytes after it. A non-zero
 * status is handed back here, not thrown.
 */
public class CommandAnswerInfo
{
    private final byte result;
    private final byte[] data;

    public CommandAnswerInfo(byte result, byte[] data)
    {
        this.result = result;
        this.data = data;
    }

    /** The LEGIC status byte, 0 = OK */
    public byte getResult()
    {
        return result;
    }

    /** The data bytes after the status byte, empty if there are none */
    public byte[] getData()
    {
        return data;
    }
}
