package de.renrator;

import android.util.Log;

/**
 * Developer logging of the library: messages, exceptions and the bytes that cross the port. It logs only
 * while Android's switch for debug logs allows it for the tag "RFID" (e.g. setprop log.tag.RFID DEBUG).
 */
public final class InternalDev
{
    private static final String TAG = "RFID";

    private InternalDev()
    {
    }

    public static void devLog(String message)
    {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, message);
    }

    public static void devLog(Throwable throwable)
    {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, throwable.toString(), throwable);
    }

    public static void devLogSentBytes(byte[] data)
    {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "-->> " + hex(data, data.length));
    }

    public static void devLogReceivedBytes(byte[] buffer, int count, long startTimeMillis)
    {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "<<-- " + hex(buffer, count) + " [" + (System.currentTimeMillis() - startTimeMillis) + " ms]");
    }

    private static String hex(byte[] data, int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count && i < data.length; i++)
            sb.append(String.format("%02X ", data[i]));
        return sb.toString().trim();
    }
}
