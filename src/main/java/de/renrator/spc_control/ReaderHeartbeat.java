/*
 * Decodes a reader heartbeat payload into a reader number and a coarse battery level. Bytes 0 to 2
 * give the number, least significant byte first. Bytes 8 to 11 hold two 16-bit big-endian values,
 * and their ratio, divided by 1.15 and scaled to percent, picks the level.
 */
package de.renrator.spc_control;

public class ReaderHeartbeat
{
    public enum BatStatus
    {
        UNKNOWN,
        PERFECT,
        GOOD,
        MEDIUM,
        LOW
    }

    /**
     * Stays 0 when the payload is shorter than three bytes.
     */
    private int readerId;
    private final BatStatus batStatus;

    public int getReaderID()
    {
        return readerId;
    }

    public BatStatus getBatStatus()
    {
        return batStatus;
    }

    ReaderHeartbeat(byte[] heartbeatBytes)
    {
        if (heartbeatBytes == null)
        {
            throw new IllegalArgumentException();
        }

        if (heartbeatBytes.length >= 3)
        {
            // Masking with 0xFF stops sign extension, so bytes 34 12 00 give 0x1234, which is
            // 4660.
            readerId = heartbeatBytes[0] & 0xFF;
            readerId += (heartbeatBytes[1] & 0xFF)<<8;
            readerId += (heartbeatBytes[2] & 0xFF)<<16;
        }

        // evaluate battery state (bytes 8 to 11; all 0xFF or fewer bytes means no battery information)
        if (heartbeatBytes.length > 11 &&
                (heartbeatBytes[8] != (byte)0xFF ||
                heartbeatBytes[9] != (byte)0xFF || heartbeatBytes[10] != (byte)0xFF || heartbeatBytes[11] != (byte)0xFF))
        {
            // Example: bytes 0F A0 0F 0A give 4000 / (3850 × 1.15), about 0.903. Scaled to 90.3
            // percent, that is GOOD.
            double batPercentage = (((heartbeatBytes[8] & 0xFF)<<8) + (heartbeatBytes[9] & 0xFF)) / ((((heartbeatBytes[10] & 0xFF)<<8) + (heartbeatBytes[11] & 0xFF)) * 1.15);
            batPercentage *= 100.0;
            if (batPercentage > 100.0)
                batPercentage = 100.0;
            if (batPercentage > 95.0)
            {
                batStatus = BatStatus.PERFECT;
            }
            else if (batPercentage > 90.0)
            {
                batStatus = BatStatus.GOOD;
            }
            else if (batPercentage > 86.0)
            {
                batStatus = BatStatus.MEDIUM;
            }
            else
            {
                batStatus = BatStatus.LOW;
            }
        }
        else
        {
            batStatus = BatStatus.UNKNOWN;
        }
    }
}
