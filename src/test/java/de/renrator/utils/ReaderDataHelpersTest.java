/*
 * Checks the helpers that read reader answers against fixed hex inputs: ISO15693 tag types from a
 * UID, DIN15459 UIDs with their QC/MICS parts, HardwareInfo parsing and its length errors, antenna
 * masks and UHF region codes. hex() turns every input string into bytes with HelperFunctions. The
 * tests share no state.
 */
package de.renrator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.renrator.exceptions.CommunicationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the helpers callers apply to what a reader answers: UIDs, tag types, hardware, antennas, regions. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDataHelpersTest
{
    private static byte[] hex(String s)
    {
        return HelperFunctions.hexStrToBytes(s);
    }

    @Test
    public void iso15693TagTypeFromTheUid()
    {
        assertEquals(0x04, TagParameters.identifyTagISO15693Type(hex("A60F800115A004E0"), false)); // SLI: type byte A0
        // The flag is false here, so the UID is given with E0 as its last byte.
        assertEquals(0xD9, TagParameters.identifyTagISO15693Type(hex("A60F8001080104E0"), false)); // SLI-X2: tpg 1
        assertEquals(0xD8, TagParameters.identifyTagISO15693Type(hex("A60F8001100104E0"), false)); // SLI-X: tpg 2
        // With the flag true, the UID is read in reverse: E0 04 01 08 01 80 0F A6 is the UID of
        // the line above turned around, and it gives the same 0xD9.
        assertEquals(0xD9, TagParameters.identifyTagISO15693Type(hex("E004010801800FA6"), true));
        assertEquals(0xD4, TagParameters.identifyTagISO15693Type(hex("A60F5A00000204E0"), false));
        assertEquals(0xD7, TagParameters.identifyTagISO15693Type(hex("A60F5A00010304E0"), false));
        // This UID and the next differ only in the byte A4 versus 04, which selects 0xFC instead
        // of 0x16.
        assertEquals(0xFC, TagParameters.identifyTagISO15693Type(hex("0000000000A416E0"), false)); // iID-Q2: sub type 9
        assertEquals(0x16, TagParameters.identifyTagISO15693Type(hex("00000000000416E0"), false));
        // This UID and the next differ only in the last byte, 60 versus E0, giving 0x05 versus
        // 0xF5.
        assertEquals(0x05, TagParameters.identifyTagISO15693Type(hex("0000000000000560"), false));
        assertEquals(0xF5, TagParameters.identifyTagISO15693Type(hex("00000000000005E0"), false));
        assertEquals(0x07, TagParameters.identifyTagISO15693Type(hex("00000000000007E0"), false));
        // The int constructor takes the code unsigned and sets a 4-byte block and a 112-byte
        // maximum for 0xD9.
        TagParameters sli = new TagParameters(0xD9);
        assertEquals(4, sli._iblocklength);
        assertEquals(112, sli._imaxlength);
        assertEquals("Unknown", new TagParameters((byte) 0xF5).Name); // a sign-extended code is no type
    }

    @Test
    public void din15459QcMicsFields()
    {
        // 25S is followed by the agency QC and MICS, then product group M, code C, version 1 and
        // serial A2B3. getUidString separates these parts with spaces.
        DIN15459_UID_QCMICS mics = new DIN15459_UID("25SQCMICSMC1A2B3").getQcUid().getMssUid();
        assertEquals('M', mics.getProductGroup());
        assertEquals('C', mics.getProductCode());
        assertEquals('1', mics.getProductVersion());
        assertEquals("A2B3", mics.getSerialNumber());
        assertEquals("25SQCMICS M C 1 A2B3", mics.getUidString());
        // the agency code's length follows its first character
        assertEquals("KAB", new DIN15459_UID("25SKABC1").getIssuingAgencyCode());
        // A leading U gives a two-character agency, so UN has no QC UID.
        assertEquals("UN", new DIN15459_UID("25SUN12").getIssuingAgencyCode());
        assertNull(new DIN15459_UID("25SUN12").getQcUid());
        // The agency is QC, but ABCD is not MICS, so this is no MSS UID.
        assertFalse(new DIN15459_UID("25SQCABCD1").getIsMssUid());
        assertNull(new DIN15459_UID("e2003412").getQcUid()); // no data identifier: no QC UID
        // product code B: the serial number starts with the CRC of its rest
        assertEquals("762B123456", new DIN15459_UID_QCMICS("25SQCMICSAB762B123456").getSerialNumber());
        // Changing the last serial digit from 6 to 7 breaks the CRC, so the constructor throws.
        assertThrows(IllegalArgumentException.class, () -> new DIN15459_UID_QCMICS("25SQCMICSAB762B123457"));
        // MICX in place of MICS is refused.
        assertThrows(IllegalArgumentException.class, () -> new DIN15459_UID_QCMICS("25SQCMICXAB1"));
    }

    @Test
    public void hardwareInfoWithAsicsAndItsErrors() throws Exception
    {
        HardwareInfo info = new HardwareInfo(hex("0C01A81102051A060202135601AA"));
        assertEquals("0C.01", info.getDeviceType());
        assertEquals("A8.11", info.getHwInfo());
        assertEquals("02.05.1A", info.getFwInfo());
        assertEquals("Device Type: 0C.01\nHW Info: A8.11\nFW Info: 02.05.1A\nSupported Protocol(s):\n   Protocol 3000\n"
                + "   Protocol 4.1\nASIC(s):\n   13 56\n   AA\n", info.toString());
        // Dropping the last two bytes, or everything after 06 as in the next line, makes the
        // answer too short, and the constructor throws CommunicationException.
        assertThrows(CommunicationException.class, () -> new HardwareInfo(hex("0C01A81102051A0602021356")));
        assertThrows(CommunicationException.class, () -> new HardwareInfo(hex("0C01A81102051A06")));
    }

    @Test
    public void antennaMaskAndRegionCodes()
    {
        // 0x10 gives 16 antennas. The mask bytes 85 03 are read least significant first as 0x0305,
        // so bit 8 is set and bit 1 is clear.
        AntennaInformation ext = new AntennaInformation(hex("108503"));
        assertEquals(16, ext.getNumberOfAntennas());
        assertEquals(0x0305, ext.getSelectedAntennaMask());
        assertTrue(ext.getIsAntennaSelected(8));
        assertFalse(ext.getIsAntennaSelected(1));
        // One antenna with a single mask byte gives mask 1. A count byte with no mask, as in the
        // next line, is refused.
        assertEquals(1, new AntennaInformation(hex("0101")).getSelectedAntennaMask());
        assertThrows(IllegalArgumentException.class, () -> new AntennaInformation(hex("01")));
        assertEquals(UHF_Regions.Malaysia, UHF_Regions.valueOf((byte) 0x0D));
        // 0xFF maps to NO_REGION, and a code with no listed region maps to UNKNOWN instead of
        // throwing.
        assertEquals(UHF_Regions.NO_REGION, UHF_Regions.valueOf((byte) 0xFF));
        assertEquals(UHF_Regions.UNKNOWN, UHF_Regions.valueOf((byte) 0x33));
    }
}
