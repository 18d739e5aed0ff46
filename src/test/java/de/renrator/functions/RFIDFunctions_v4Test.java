/*
 * Drives RFIDFunctions with protocol type 4 over USB against a reader loaded from STATE, which
 * holds two HF tags and two UHF tags. setUp plugs that reader and connects through
 * RFIDFunctionsTest.connect. Each test then changes the interface type, system mask or tag list
 * through reader.state() and checks identify, byte access, reader mode and script calls. The
 * settings are static in GlobalFunctionsParameters, so tearDown terminates, unplugs and restores
 * them in that order.
 */
package de.renrator.functions;

import static org.junit.Assert.*;

import de.renrator.exceptions.WrongParameterException;
import de.renrator.host.Host;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderModesEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import standin.reader.ReaderState;
import standin.reader.StandInReader;

/** RFIDFunctions with protocol 4 on USB, as a caller of the library uses it, against tags put into the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class RFIDFunctions_v4Test
{
    /**
     * The uii values of the two uhf-tag lines in STATE, in the order identify hands them out.
     */
    private static final byte[] EPC1 = hex("E2E3E4E5E6E7E8E9EAEBECED"), EPC2 = hex("AABBCCDDEEFF001122334455");
    private static final String STATE = "reader-id: 123456\nhardware: A8 11\nfirmware: 02 05 1A\nantennas: 1 1\n"
            + "hf-tag: family=ISO15693 uid=A60F8000010004E0 block-size=4 memory=00112233\n"
            + "hf-tag: family=ISO14443A uid=04112233445566 block-size=4 memory=00112233\n"
            + "uhf-tag: pc=3000 uii=E2E3E4E5E6E7E8E9EAEBECED rssi=5501 antenna=1 user=00112233445566778899\n"
            + "uhf-tag: pc=3000 uii=AABBCCDDEEFF001122334455 rssi=5501 antenna=1 user=0000\n";

    private StandInReader reader;
    private RFIDFunctions functions;

    private static byte[] hex(String s)
    {
        return HelperFunctions.hexStrToBytes(s);
    }

    @Before
    public void setUp() throws Exception
    {
        Host.setUp(true);
        // plugUsb returns the reader, so tests can change its tags, EEPROM and script flag while
        // the link stays open.
        reader = Host.plugUsb(new StandInReader(ReaderState.load(new ByteArrayInputStream(STATE.getBytes(StandardCharsets.UTF_8)))));
        functions = RFIDFunctionsTest.connect(4, 4, "");
        assertTrue(functions.isConnected());
    }

    @After
    public void tearDown()
    {
        functions.terminate();
        Host.unplugAll();
        GlobalFunctionsParameters.setProtocolType(3); // the settings are static: back to their defaults
        GlobalFunctionsParameters.setInterfaceType(1356);
        GlobalFunctionsParameters.setSystemMask(3567);
        GlobalFunctionsParameters.setPage(3);
        GlobalFunctionsParameters.setFunctionsTimeout(500);
    }

    @Test
    public void uhfTagsAreIdentifiedReadAndWritten() throws Exception
    {
        functions.setInterfaceType(868);
        assertArrayEquals(EPC1, functions.identify()); // one inventory, its tags handed out one by one
        assertArrayEquals(EPC2, functions.identify());
        assertTrue(functions.writeBytes(EPC1, 3, hex("A1A2A3"), false)); // page 3: user memory
        // Writing at byte 3 replaces 33 44 55 of the user memory 00112233445566778899. The first
        // eight bytes therefore read back as 00 11 22 A1 A2 A3 66 77.
        assertArrayEquals(hex("001122A1A2A36677"), functions.readBytes(EPC1, 0, 8));
        assertNull(functions.getTagParameters()); // tag parameters are HF only
        assertEquals(0, functions.getTagMaxLength());
    }

    @Test
    public void absentUhfTagAndHfByteAccessAreWrongParameters() throws Exception
    {
        functions.setInterfaceType(868);
        reader.state().tags.clear();
        // With no tags left and timeout 0, identify gives up and returns null.
        functions.setTimeout(0);
        assertNull(functions.identify());
        // Under 868, EPC1 is no longer present after the clear; under 1356 byte access is not
        // offered. Either way readBytes must throw WrongParameterException rather than return.
        for (int interfaceType : new int[]{868, 1356})
        {
            functions.setInterfaceType(interfaceType);
            try
            {
                functions.readBytes(EPC1, 0, 2);
                fail("WrongParameterException expected");
            }
            catch (WrongParameterException expected)
            {
            }
        }
    }

    @Test
    public void hfTagIdentifiedWithItsParameters() throws Exception
    {
        functions.setInterfaceType(1356);
        functions.setSystemMask(1); // ISO 15693
        assertArrayEquals(hex("A60F8000010004E0"), functions.identify());
        String parameters = functions.getTagParameters();
        assertTrue(parameters, parameters.startsWith("UID: A6 0F 80 00 01 00 04 E0\n\nTag Parameters:"));
        assertTrue(parameters, parameters.contains("Memory(RW): 112 Bytes"));
        // Matches the 112 bytes of RW memory named in the parameter text above.
        assertEquals(112, functions.getTagMaxLength());
        functions.setSystemMask(0x100); // ISO 14443A
        assertArrayEquals(hex("04112233445566"), functions.identify());
        assertEquals(48, functions.getTagMaxLength()); // the generic ISO14443A parameters

        reader.state().tags.clear();
        // Once nothing answers, the parameters of the previous tag are not kept either:
        // getTagParameters also gives null.
        assertNull(functions.identify());
        assertNull(functions.getTagParameters());
        functions.setSystemMask(2); // a family v4 has no command for
        try
        {
            functions.identify();
            fail("WrongParameterException expected");
        }
        catch (WrongParameterException expected)
        {
        }
    }

    @Test
    public void readerModeAutoOffAndCustomMemory() throws Exception
    {
        // DOC mode shows in the reader as EEPROM byte 30 set to 1, and getReaderMode reads the
        // same 1 back.
        assertTrue(functions.setReaderMode(ReaderModesEnum.DOC));
        assertEquals(1, reader.state().eepromByte(30));
        assertEquals(1, functions.getReaderMode().getMode());
        // A running script is set up so the test can show that STANDARD mode stops it as well as
        // clearing byte 30.
        reader.state().scriptRunning = true;
        assertTrue(functions.setReaderMode(ReaderModesEnum.STANDARD)); // stops the script, then clears the mode
        assertEquals(0, reader.state().eepromByte(30));
        assertFalse(reader.state().scriptRunning);

        assertFalse(functions.setAutoOff(10)); // protocol 4 has no auto-off
        assertTrue(functions.programCustomUserMemory(hex("0102")));
        assertArrayEquals(hex("0102"), functions.readCustomUserMemory());
    }

    @Test
    public void scriptDataGoesToTheRunningScriptAndItsOutputComesBack() throws Exception
    {
        // Recreates the state that setReaderMode(DOC) left above: byte 30 set to 1 and a script
        // running.
        reader.state().writeEeprom(30, new byte[]{1});
        reader.state().scriptRunning = true;
        assertTrue(functions.sendScriptData(hex("01"), true)); // SPC trigger: the script answers with its messages
        String out = new String(functions.receiveOutputData(false), StandardCharsets.US_ASCII);
        // Only the first 17 characters are compared, "H" and 16 hex digits; the rest of the output
        // is not checked.
        assertEquals("H" + "40E201A81102051A", out.substring(0, 17));
        assertTrue(functions.sendScriptData("x".getBytes(StandardCharsets.US_ASCII), false));
        // Null script data is refused with false and not sent.
        assertFalse(functions.sendScriptData(null, false));

        reader.state().writeEeprom(0x1270, "SCANtrig".getBytes(StandardCharsets.US_ASCII));
        out = new String(functions.receiveOutputData(), StandardCharsets.US_ASCII); // the trigger script's push
        // Either prefix passes. One carries the ISO 15693 tag's UID, the other the UHF PC 3000 and
        // the start of EPC1.
        assertTrue(out, out.startsWith("St02\u001EA60F8000010004E0") || out.startsWith("St03\u001E3000E2E3E4E5"));
    }
}
