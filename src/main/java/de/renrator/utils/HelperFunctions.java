package de.renrator.utils;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Static helpers for byte arrays, hex strings, 6-bit packed ASCII, CRC-16 and BCD dates.
 */
public class HelperFunctions
{
    /** 6-bit code that ends a 6-bit packed string (ISO/IEC 15962, the place of '!'). */
    private static final int SIXBIT_EOT = 0x21;

    /**
     * Returns the bytes as uppercase hex, separated by single spaces, e.g. "A8 11". Null or an
     * empty array gives "".
     */
    public static String bytesToHexStr(byte[] data)
    {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
        {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Parses contiguous hex digits, e.g. "0A1b" gives 0A 1B. Returns null for null, an odd length
     * or a character that is no hex digit.
     */
    public static byte[] hexStrToBytes(String hex)
    {
        if (hex == null || hex.length() % 2 != 0)
            return null;
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                return null;
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    /**
     * True if both arrays have the same length and content (or both are null).
     */
    public static boolean compareBytes(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }

    /**
     * Returns a copy with the byte order reversed, e.g. 01 02 03 gives 03 02 01.
     */
    public static byte[] getInverted(byte[] data)
    {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            result[i] = data[data.length - 1 - i];
        return result;
    }

    /**
     * Returns a copy of the first length bytes.
     */
    public static byte[] getSubArray(byte[] data, int length)
    {
        return Arrays.copyOf(data, length);
    }

    /**
     * Decodes 6-bit packed ASCII (ISO/IEC 15962, as DIN 15459 UIIs are stored in UHF EPC memory),
     * starting at byte offset. Each character takes 6 bits, most significant bit first: codes
     * 0x20-0x3F are the ASCII characters 0x20-0x3F (space, digits, punctuation), codes 0x00-0x1F
     * are 0x40-0x5F ('@', 'A'-'Z', ...). The string ends at the EOT code 0x21 or when fewer than
     * 6 bits remain; trailing spaces (pad bits) are dropped. E.g. CB 54 D1 ... gives "25SQ...".
     */
    public static String from6bitASCII_ToASCII(byte[] data, int offset)
    {
        StringBuilder sb = new StringBuilder();
        int bitCount = (data.length - offset) * 8;
        for (int bit = 0; bit + 6 <= bitCount; bit += 6)
        {
            int code = 0;
            for (int i = 0; i < 6; i++)
            {
                int pos = bit + i;
                code = (code << 1) | ((data[offset + pos / 8] >> (7 - pos % 8)) & 1);
            }
            if (code == SIXBIT_EOT)
                break;
            sb.append((char) (code < 0x20 ? code + 0x40 : code));
        }
        int end = sb.length();
        while (end > 0 && sb.charAt(end - 1) == ' ')
            end--;
        sb.setLength(end);
        return sb.toString();
    }

    /**
     * Encodes a string as 6-bit packed ASCII, the reverse of {@link #from6bitASCII_ToASCII}: the
     * characters, then the EOT code, then pad bits (the leading bits of the 6-bit space code,
     * 100000...) up to the next 16-bit word, as UIIs fill whole words of EPC memory.
     * Returns null if a character has no 6-bit code (only 0x20-0x5F except '!').
     */
    public static BitArray fromASCII_To6bitASCII(String text)
    {
        BitArray bits = new BitArray();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x5F || c == '!')
                return null;
            bits.append(c & 0x3F, 6);
        }
        bits.append(SIXBIT_EOT, 6);
        for (int pad = 0; bits.length % 16 != 0; pad++)
            bits.append(pad % 6 == 0 ? 1 : 0, 1);
        return bits;
    }

    /**
     * Parametrised CRC-16, computed like ProtocolFunctions' frame CRC: the polynomial is given in
     * reflected form and the bits are shifted out to the right, no final XOR. With lowHi the low
     * byte comes first (as in ProtocolFunctions.setCRC16), otherwise the high byte, so that
     * bytesToHexStr then shows the CRC value as written, e.g. "1A 2B" for 0x1A2B.
     */
    public static byte[] getCrc16(int init, int poly, byte[] data, boolean lowHi)
    {
        int crc = init & 0xFFFF;
        for (byte b : data)
        {
            crc ^= b & 0xFF;
            for (int n = 0; n < 8; n++)
            {
                int feed = crc & 0x0001;
                crc = (crc >> 1) & 0x7FFF;
                if (feed != 0)
                    crc ^= poly;
            }
        }
        if (lowHi)
            return new byte[]{(byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF)};
        return new byte[]{(byte) ((crc >> 8) & 0xFF), (byte) (crc & 0xFF)};
    }

    /**
     * Returns the date as three BCD bytes: year (two digits), month, day. E.g. 2024-03-15 gives
     * 24 03 15.
     */
    public static byte[] getDateBCD(Calendar date)
    {
        return new byte[]{
                toBCD(date.get(Calendar.YEAR) % 100),
                toBCD(date.get(Calendar.MONTH) + 1),
                toBCD(date.get(Calendar.DAY_OF_MONTH))};
    }

    private static byte toBCD(int value)
    {
        return (byte) (((value / 10) << 4) | (value % 10));
    }

    /**
     * Bits appended most significant first and packed into bytes; the result of
     * {@link #fromASCII_To6bitASCII}.
     */
    public static final class BitArray
    {
        private byte[] bytes = new byte[0];
        private int length = 0;

        private void append(int value, int bitCount)
        {
            for (int i = bitCount - 1; i >= 0; i--)
            {
                if (length % 8 == 0)
                    bytes = Arrays.copyOf(bytes, bytes.length + 1);
                if (((value >> i) & 1) != 0)
                    bytes[length / 8] |= (byte) (0x80 >> (length % 8));
                length++;
            }
        }

        /** The packed bytes */
        public byte[] getArray()
        {
            return bytes.clone();
        }
    }
}
