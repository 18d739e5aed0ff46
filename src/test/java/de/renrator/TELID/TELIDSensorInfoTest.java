package de.renrator.TELID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import de.renrator.exceptions.WrongParameterException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversion rules of TELIDSensorInfo; each expectation is worked out by hand from the formulas. */
@RunWith(RobolectricTestRunner.class) // a skipped QIP entry is logged through android.util.Log
public class TELIDSensorInfoTest
{
    /** A legacy transponder info block: serial 01 E2 40 (123456), product code and version at bytes 10, 11. */
    private static TELIDSensorInfo legacy(int productCode, int version, int measurementType)
    {
        return new TELIDSensorInfo(new byte[]{0, 0, 0x01, (byte) 0xE2, 0x40, 0, 0, 0, 0, 0,
                (byte) productCode, (byte) version, (byte) measurementType, 0, 25});
    }

    private static TELIDSensorInfo read(TELIDSensorInfo info, Object calibration, int... values) throws WrongParameterException
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) values[i];
        info.setCalibration(calibration);
        info.setSensorValueBytes(b);
        return info;
    }

    private static void assertValues(TELIDSensorInfo info, String[] symbols, double[] values, String[] units)
    {
        assertArrayEquals(symbols, info.getSensorSymbols());
        assertArrayEquals(values, info.getSensorValues(), 1e-9);
        assertArrayEquals(units, info.getSensorUnits());
    }

    private static final String[] T = {"T = "}, C = {"°C"};

    @Test
    public void identificationLayouts()
    {
        TELIDSensorInfo info = legacy(0x20, 0x01, 0);
        assertEquals("123456", info.getSerialNumber());
        assertEquals("TELID\u00AE 211 - Temperature transponder", info.getTELIDDescription());
        assertEquals(250, info.getCalculationTime_ms());
        // 0xA0: the UID as 16 ASCII characters
        byte[] ascii = new byte[19];
        ascii[1] = (byte) 0xA0;
        System.arraycopy("25SQCMICSLD00042".getBytes(), 0, ascii, 2, 16);
        info = new TELIDSensorInfo(ascii);
        assertEquals("0042", info.getSerialNumber());
        assertEquals("TELID\u00AE 241.02 - Pressure transponder", info.getTELIDDescription());
        // 0x80..0x9F: 11 bytes of 6-bit code, here 25SQCMICSMC012 (HelperFunctions.fromASCII_To6bitASCII)
        info = new TELIDSensorInfo(new byte[]{0, (byte) 0x80, (byte) 0xCB, 0x54, (byte) 0xD1, 0x0C, (byte) 0xD2,
                0x43, 0x4C, (byte) 0xD0, (byte) 0xF0, (byte) 0xC7, 0x28, 0, 10});
        assertEquals("12", info.getSerialNumber());
        assertEquals("TELID\u00AE 412 - Temperature transponder", info.getTELIDDescription());
    }

    @Test
    public void temperature() throws Exception
    {
        // variant 80: 0xFF80 >> 4 = 0xFF8, negative: 0x7F8 - 2048 = -8 → -8 × 0.0625 = -0.5
        assertValues(read(legacy(0x20, 1, 0), null, 1, 0x80, 0xFF, 0x80), T, new double[]{-0.5}, C);
        // variant 01: 0x0C80 >> 4 = 200 → 200 × 0.125 = 25.0
        assertValues(read(legacy(0x20, 0x11, 0), null, 1, 1, 0x0C, 0x80), T, new double[]{25.0}, C);
        // variant 01 negative: 0xEC00 - 1 = 0xEBFF, complement (16 bits) 0x1400 >> 4 = 320 → -40.0
        assertValues(read(legacy(0x20, 0x11, 0), null, 1, 1, 0xEC, 0x00), T, new double[]{-40.0}, C);
    }

    @Test
    public void humidity() throws Exception
    {
        String[] symbols = {"RH = ", "T = "}, units = {"%", "°C"};
        // variant 80: RH = 100 × 0x8000 / 65536 = 50.0; T = -45 + 175 × 0x4000 / 65536 = -1.25, cut to -1.2
        assertValues(read(legacy(0x23, 0, 0), null, 3, 0x80, 0x40, 0x00, 0x80, 0x00), symbols, new double[]{50.0, -1.2}, units);
        // variant 00: RH = -6 + 125 × 0x8000 / 65536 = 56.5; T = -46.85 + 175.72 / 2 = 41.01, cut to 41.0
        assertValues(read(legacy(0x23, 0, 0), null, 3, 0, 0x80, 0x00, 0x80, 0x03), symbols, new double[]{56.5, 41.0}, units);
    }

    @Test
    public void pressureWithCalibration() throws Exception
    {
        String[] symbols = {"p = ", "T = "}, units = {"mbar", "°C"};
        // TELID 241 (0x24 version 0x11), C1..C6 = 40000, 10000, 0, 0, 0x8000, 0x1000. rawTH = C5 << 8 gives dT = 0
        // and 20.00 °C; OFF = 10000 × 2^17, SENS = 40000 × 2^16; rawTL = 2^21:
        // p = (SENS - OFF) / 2^15 = 40000 (0.01 mbar) → 400.0 mbar
        TELIDCalibration t241 = new TELIDCalibration(new T241Calibration(new byte[]{(byte) 0x9C, 0x40, 0x27, 0x10,
                0, 0, 0, 0, (byte) 0x80, 0, 0x10, 0}));
        assertValues(read(legacy(0x24, 0x11, 0), t241, 4, 0, 0x20, 0, 0, 0x80, 0, 0), symbols, new double[]{400.0, 20.0}, units);
        // TELID 243: Pmin 0, Pmax 2 bar, Tmin 10 °C. p = 1000 × (0xC000 - 16384) × 2 / 32768 = 2000 mbar;
        // T = ((0x1000 >> 4) - 24) × 0.05 + 10 = 21.6
        TELIDCalibration t243 = new TELIDCalibration(new T243Calibration(new byte[]{0, 0, 0, 0, 0x40, 0, 0, 0, 0x41, 0x20, 0, 0}));
        TELIDSensorInfo info = read(legacy(0x24, 0x31, 0), t243, 4, 1, 0xC0, 0, 0x10, 0);
        assertEquals("TELID\u00AE 243 - Pressure transponder", info.getTELIDDescription());
        assertValues(info, symbols, new double[]{2000, 21.6}, units);
        assertEquals("Calibration not initialized!", assertThrows(WrongParameterException.class,
                () -> read(legacy(0x24, 0x11, 0), null, 4, 0, 0x20, 0, 0, 0x80, 0, 0)).getMessage());
    }

    @Test
    public void voltageAndAcceleration() throws Exception
    {
        // TELID 251, measurement type 1: 0x0012D687 = 1234567 µV → 1.23 V
        TELIDSensorInfo info = read(legacy(0x25, 0, 1), null, 5, 0, 0x00, 0x12, 0xD6, 0x87);
        assertEquals("TELID\u00AE 251 - Voltage transponder", info.getTELIDDescription());
        assertValues(info, new String[]{"V = "}, new double[]{1.23}, new String[]{"V"});
        // a negative count is a 32-bit two's complement: 0xFFED2979 = -1234567 µV → -1.23 V
        assertValues(read(legacy(0x25, 0, 1), null, 5, 0, 0xFF, 0xED, 0x29, 0x79), new String[]{"V = "}, new double[]{-1.23}, new String[]{"V"});
        // x, y, z little-endian after the two type bytes: 0x07FF = 2.047 g, 0x3001 = 1 - 2048 mg, 0x03E8 = 1 g
        assertValues(read(legacy(0x28, 0x11, 0), null, 8, 0, 0xFF, 0x07, 0x01, 0x30, 0xE8, 0x03),
                new String[]{"x = ", "y = ", "z = "}, new double[]{2.047, -2.047, 1.0}, new String[]{"g", "g", "g"});
    }

    /** QIP: 'Q' rows 'Y' columns, then entries of a 4-character type and a little-endian float; unknown types are skipped. */
    @Test
    public void qipEntriesWithTheirSymbolsAndUnits() throws Exception
    {
        TELIDSensorInfo info = read(legacy(0, 0, 0), null, 0xA0, 0, 'Q', 1, 'Y', 3,
                'T', 'E', 'M', 'P', 0, 0, 0xAC, 0x41,    // 21.5f
                'X', 'Y', 'Z', ' ', 0, 0, 0x80, 0x3F,    // unknown
                'P', 'R', 'E', 'S', 0, 0x40, 0x7D, 0x44); // 1013.0f
        assertValues(info, new String[]{"T = ", "p = "}, new double[]{21.5, 1013.0}, new String[]{"°C", "mbar"});
    }

    @Test
    public void unsupportedTypesAreRefused()
    {
        assertThrows(WrongParameterException.class, () -> read(legacy(0x20, 1, 0), null, 2, 0, 0, 0));
        assertThrows(WrongParameterException.class, () -> read(legacy(0x20, 1, 0), null, 1, 5, 0, 0));
        assertThrows(WrongParameterException.class, () -> read(legacy(0x20, 1, 0), null, 9, 0, 0, 0));
    }
}
