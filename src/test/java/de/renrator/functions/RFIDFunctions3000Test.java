/*
 * Tests RFIDFunctions with protocol 3 over USB against a StandInReader whose state always starts
 * with reader ID 7 and its hardware and firmware lines, plus each test's tags or EEPROM bytes. A
 * test connects, calls the library the way an application would, and checks both what comes back
 * and what the reader's state recorded. Tests change reader.state() mid-run, for example clearing
 * the tag list, to see how each call behaves once the tag is gone. setUp sets the global system
 * mask and interface type before any connection, and tearDown terminates the connection before
 * unplugging so every test starts with an empty host.
 */
package de.renrator.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.host.Host;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderModeInfo;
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

/** RFIDFunctions with protocol 3 on USB against the stand-in reader: the tag and reader calls a caller makes. */
@RunWith(RobolectricTestRunner.class)
public class RFIDFunctions3000Test
{
    /**
     * Sixteen memory bytes in 4-byte blocks, so block 1 is offsets 4 to 7 and block 3 is offsets
     * 12 to 15.
     */
    static final String ISO15693 = "hf-tag: family=ISO15693 uid=A60F800115A004E0 block-size=4 memory=00112233445566778899AABBCCDDEEFF\n";
    static final String ULTRALIGHT = "hf-tag: family=ISO14443A uid=04112233445566 sak=0 memory=" + "00".repeat(16) + "A0A1A2A3A4A5A6A7\n";

    /**
     * Kept so a test can edit or inspect the reader's state after connecting.
     */
    private StandInReader reader;
    private RFIDFunctions functions;

    @Before
    public void setUp()
    {
        // Resets the host before the globals are set, so readers plugged in by earlier tests are
        // gone.
        Host.setUp(true);
        GlobalFunctionsParameters.setSystemMask(0xDEF);
        GlobalFunctionsParameters.setInterfaceType(1356);
    }

    @After
    public void tearDown()
    {
        // Null if no test connected or connect threw before assigning it.
        if (functions != null)
            functions.terminate();
        Host.unplugAll();
    }

    private RFIDFunctions connect(String state) throws Exception
    {
        // The reader identity comes first; the test's own lines follow it in the same state text.
        reader = Host.plugUsb(new StandInReader(ReaderState.load(new ByteArrayInputStream(
                ("reader-id: 7\nhardware: A8 11\nfirmware: 02 05 1A\n" + state).getBytes(StandardCharsets.UTF_8)))));
        // Port type 4 with protocol 3 and an empty port name.
        functions = RFIDFunctionsTest.connect(4, 3, "");
        assertTrue(functions.isConnected());
        return functions;
    }

    @Test
    public void identifyFindsTheTagInTheFieldAndNullWithoutOne() throws Exception
    {
        connect(ISO15693);
        assertArrayEquals(HelperFunctions.hexStrToBytes("A60F800115A004E0"), functions.identify());
        // With the field empty, identify returns null instead of throwing.
        reader.state().tags.clear();
        assertNull(functions.identify());
        // Interface type 868 is refused by identify with an exception instead of a null result.
        functions.setInterfaceType(868);
        assertThrows(WrongParameterException.class, () -> functions.identify());
    }

    @Test
    public void writeThenReadGivesTheWrittenBytes() throws Exception
    {
        connect(ISO15693);
        byte[] uid = functions.identify();
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        // Eight bytes at offset 4 exactly cover blocks 1 and 2.
        assertTrue(functions.writeBytes(uid, 4, data, false));
        assertArrayEquals(data, functions.readBytes(uid, 4, 8));
        // Trace: 00112233 is kept, 44556677 8899AABB become 0102030405060708, and CCDDEEFF is
        // kept.
        assertArrayEquals(HelperFunctions.hexStrToBytes("001122330102030405060708CCDDEEFF"), functions.readBytes(uid, 0, 16));
        // This UID differs from the identified one only in its seventh byte (05 instead of 04),
        // and that alone makes readBytes throw.
        assertThrows(WrongParameterException.class, () -> functions.readBytes(HelperFunctions.hexStrToBytes("A60F800115A005E0"), 0, 4));
        reader.state().tags.clear();
        // After the tag leaves, readBytes gives null and writeBytes gives false.
        assertNull(functions.readBytes(uid, 0, 4));
        assertFalse(functions.writeBytes(uid, 0, data, false));
    }

    @Test
    public void readerModeStopsTheScriptAndSetsTheModeByte() throws Exception
    {
        // The byte at 0x1E set to 01 with eight bytes at 0x1270, which come back below as DOC
        // mode's script data.
        connect("eeprom: 0x1E 01\neeprom: 0x1270 53 43 41 4E 74 72 69 67\n");
        assertTrue(functions.setReaderMode(ReaderModesEnum.STANDARD));
        // Switching to STANDARD also leaves the reader's script stopped.
        assertFalse(reader.state().scriptRunning);
        assertEquals(0, functions.getReaderMode().getMode());
        assertTrue(functions.setReaderMode(ReaderModesEnum.DOC));
        ReaderModeInfo mode = functions.getReaderMode();
        assertEquals(1, mode.getMode());
        assertEquals("SCANtrig", new String(mode.getScriptData(), 0, 8, StandardCharsets.US_ASCII));
    }

    @Test
    public void autoOffAndCustomUserMemory() throws Exception
    {
        // 0xFF at 0x800, the byte that a later assertion shows holds the stored length, makes the
        // first readCustomUserMemory throw.
        connect("eeprom: 0x0800 FF\n");
        assertTrue(functions.setAutoOff(300));
        // Only the byte the reader stored for 300 is checked, not how it is derived.
        assertEquals(0x2C, reader.state().autoOff);
        assertThrows(MssException.class, () -> functions.readCustomUserMemory());
        byte[] data = "custom data".getBytes(StandardCharsets.US_ASCII);
        assertTrue(functions.programCustomUserMemory(data));
        assertArrayEquals(data, functions.readCustomUserMemory());
        assertEquals(data.length, reader.state().eepromByte(0x800));
        // A 64-byte block is refused with MssException rather than a false result.
        assertThrows(MssException.class, () -> functions.programCustomUserMemory(new byte[64]));
    }

    @Test
    public void scriptDataReachesTheRunningScriptAndItsOutputComesBack() throws Exception
    {
        connect("eeprom: 0x1E 01\n");
        assertTrue(functions.sendScriptData(new byte[] {1}, true));
        // Reads the running script's answer to the data just sent; only its leading text is
        // checked.
        byte[] output = functions.receiveOutputData(false);
        assertNotNull(output);
        assertTrue(new String(output, StandardCharsets.US_ASCII).startsWith("H070000A81102051A"));
        // Null data gives false rather than an exception.
        assertFalse(functions.sendScriptData(null, false));
        // Clearing the byte at 30 (0x1E) and restarting leaves no script running; sendScriptData
        // still returns true and the connection stays usable.
        reader.state().writeEeprom(30, new byte[] {0});
        reader.state().restart();
        assertTrue(functions.sendScriptData(new byte[] {0x41, 0x42}, false));
        assertEquals("7", functions.readReaderID().getReaderID());
    }

    @Test
    public void tagParametersOfTheTagInTheField() throws Exception
    {
        connect(ULTRALIGHT);
        String params = functions.getTagParameters();
        assertTrue(params, params.startsWith("UID: 04 11 22 33 44 55 66\n\nTag Parameters:"));
        assertTrue(params, params.contains("MIFARE\u00ae Ultralight"));
        // 48 is the usable length reported for this Ultralight tag.
        assertEquals(48, functions.getTagMaxLength());
        reader.state().tags.clear();
        // Swaps the tag in the field by loading the ISO15693 state and taking its tags.
        reader.state().tags.addAll(ReaderState.load(new ByteArrayInputStream(ISO15693.getBytes(StandardCharsets.UTF_8))).tags);
        assertTrue(functions.getTagParameters().contains("I-Code\u2122 SLI"));
        assertEquals(112, functions.getTagMaxLength());
        reader.state().tags.clear();
        // With no tag, getTagParameters returns null.
        assertNull(functions.getTagParameters());
    }
}
