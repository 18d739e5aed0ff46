package de.renrator.utils;

import java.util.Arrays;

/**
 * Contains an UHF tag's (EPC tag or ISO tag like Q11) read result from a RFID compact reader
 */
public class UHF_TagScanInfo implements Cloneable
{
    // MEMBERS

    private int antennaNumber;
    private UHF_TagUII     uii;
    private double         rssi;
    public UHF_TagUII getUII() { return uii; }
    public int      getAntennaNumber() { return antennaNumber; }
    public double   getRSSI() { return rssi; }
    
    // CONSTRUCTORS

    public UHF_TagScanInfo(byte[] uiiBytes, int antennaNumber, double rssi)
    {
        // Set parameters
        this.antennaNumber = antennaNumber;
        this.uii = new UHF_TagUII(uiiBytes);
        this.rssi = rssi;

    }

    // OVERRIDDEN FUNCTIONS

    @Override
    public String toString()
    {
        String s = "Ant: " + antennaNumber + " - ";
        s += uii.toString();
        // NEGATIVE_INFINITY means no RSSI and is left out of the text. NaN also fails this test
        // and is left out.
        if (rssi > Double.NEGATIVE_INFINITY)
        {
            s += ", RSSI = ";
            s += Double.toString(rssi);
        }

        return s;
    }

    @Override
    public UHF_TagScanInfo clone() throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so uii is replaced by its own clone and the two
        // objects share no byte arrays.
        UHF_TagScanInfo result = (UHF_TagScanInfo) super.clone();

        // Clone
        result.uii = this.uii.clone();
        result.antennaNumber = this.antennaNumber;
        result.rssi = this.rssi;

        return result;
    }

    // SUBCLASSING

    /**
     * Initializes a single tag scan info object which also has the RSSI bytes appended at the beginning of the data.
     * @param pcEpcAntennaRssi Raw result from device containing: [RSSI, PC, EPC.]
     * @param cachedAntennaNumber The antenna number retrieved before via configuration
     * @return The initialized {@code UHF_TagScanInfo}. Antenna RSSI will be set
     */
    public static UHF_TagScanInfo initializeNew_PcEpcAntennaRssi(byte[] pcEpcAntennaRssi,
                                                                 int    cachedAntennaNumber)
    {
        if (pcEpcAntennaRssi == null) return null;

        // Create clean Pc/Epc array
        int pcAndEpcLength = ((pcEpcAntennaRssi.length %2) == 0) ? pcEpcAntennaRssi.length-2 : pcEpcAntennaRssi.length-3;

        byte[] pcEpc = new byte[pcAndEpcLength]; // no RSSI
        System.arraycopy(pcEpcAntennaRssi, pcEpcAntennaRssi.length - pcAndEpcLength, pcEpc, 0, pcAndEpcLength);

        // RSSI is 2 bytes for an even array length, 3 bytes otherwise
        byte[] rssi = ((pcEpcAntennaRssi.length %2) == 0) ? (Arrays.copyOf(pcEpcAntennaRssi, 2)) : (Arrays.copyOf(pcEpcAntennaRssi, 3));

        // UHF_TagUII throws IllegalArgumentException if fewer than 2 PC/EPC bytes remain.
        UHF_TagScanInfo result = new UHF_TagScanInfo(pcEpc, cachedAntennaNumber, parseRssi(rssi));
        return result;
    }

    /**
     * Initializes a single tag scan info object without RSSI.
     * @param pcEpc Raw result from device containing: [PC, EPC.]
     * @param cachedAntennaNumber The antenna number retrieved before via configuration
     * @return The initialized {@code UHF_TagScanInfo}. Antenna RSSI will be {@code Double.NEGATIVE_INFINITY}
     */
    public static UHF_TagScanInfo initializeNew_PcEpcAntenna(byte[] pcEpc,
                                                             int    cachedAntennaNumber)
    {
        if (pcEpc == null) return null;

        UHF_TagScanInfo result = new UHF_TagScanInfo(pcEpc, cachedAntennaNumber, Double.NEGATIVE_INFINITY);
        return result;
    }

    private static double parseRssi(byte[] rssi) {
        // The packed form is used only for 3 bytes with a leading zero. A 3-byte RSSI with a
        // nonzero first byte falls through to the 2-byte formula, which ignores rssi[2]. For
        // example, [0x00, 0xFF, 0x9C] gives 32668 - 32768 = -100, which is -10.0.
        if(rssi.length == 3 && rssi[0]==0) {
            //packed format: [0, MSB, LSB], MSB = Bit7: sign , Bit0-6 (mostsignificant) magnitude
            int rssiTenths = ((rssi[1] & 0x7f) << 8) + (rssi[2] & 0xFF);
            if((rssi[1]&0x80) != 0) //sign = 1
                rssiTenths -= 0x8000; //negative two's complement
            return rssiTenths/10.0;
        }

        // Retrieve antenna conditions
        int txLevelDbm = decodeTxLevel(rssi[1]);
        // A TX code with both low bits set cannot be decoded, so the RSSI is reported as absent.
        if (txLevelDbm == Integer.MIN_VALUE)
            return Double.NEGATIVE_INFINITY;

        // Retrieve bytes
        int quantisized = 0x00FF & ((rssi[0] & 0x00FF) >> 4);
        // The high nibble of rssi[0] is the quantised value and the low nibble the decoded one,
        // each 0..15.
        int decodedRssi = 0x00FF & ((rssi[0] & 0x000F));

        // Calculate RSSI
        double tmpA = 2.1 * Math.max(decodedRssi, quantisized);
        // For equal nibbles, e.g. rssi[0] = 0x55: tmpA = 10.5 and tmpB = 10*log10(2), about 3.01.
        // The TX level and 3 are then subtracted.
        double tmpB = 10 * Math.log10(1 + Math.pow(10,(-Math.abs(decodedRssi - quantisized)/10.0)));
        double result = tmpA + tmpB - txLevelDbm - 3;

        return result;
    }

    private static int decodeTxLevel(byte txMaskedLevel)
    {
        // Bits 6-7 give the offset magnitude in steps of 3, bit 5 its sign, bits 2-4 a step of 3,
        // and bits 0-1 the base. For example, 0x65 gives 62 + 1*3 + 3 = 68, and 0x00 gives 71.
        int offset = ((txMaskedLevel & 0xC0) >> 6) * 3;
        int polarity = (32 == (txMaskedLevel & 32)) ? 1 : -1;
        int txRelativeLevel = (txMaskedLevel & 28) >> 2;
        int baseLevel = 0;

        switch (txMaskedLevel & 3)
        {
            case 0:
                baseLevel = 71;
                break;

            case 1:
                baseLevel = 62;
                break;

            case 2:
                baseLevel = 80;
                break;

            // Integer.MIN_VALUE is the "undecodable" marker checked by parseRssi.
            case 3:
            default:
                return Integer.MIN_VALUE;
        }

        return baseLevel + txRelativeLevel * 3 + polarity * (offset);
    }
}
