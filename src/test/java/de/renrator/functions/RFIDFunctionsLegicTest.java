/*
 * Tests RFIDFunctions with protocol 4098, mostly over USB, against readers whose IDB 0 either
 * selects the OS50 command set (10 bytes) or the OS40 one (4 bytes). plug connects and asserts the
 * connection; two tests loop over both command sets, ending each pass with terminate and unplugAll
 * so the next plug starts fresh. Connecting changes the shared GlobalFunctionsParameters, as the
 * protocol type switching to 12290 shows. For that reason tearDown restores the system mask,
 * interface type, timeout and TagType, so the next test class starts from the same globals. Tests
 * also clear the tag list or change the interface type mid-run to check null, false and exception
 * results.
 */
package de.renrator.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.renrator.exceptions.WrongParameterException;
import de.renrator.host.Host;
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

/**
 * RFIDFunctions with protocol 4098 on USB. A reader whose IDB 0 reads xx xx 04 04 … (10 bytes) switches the
 * library to 12290 (the OS50 command set); a shorter IDB 0 keeps 4098 (OS40).
 */
@RunWith(RobolectricTestRunner.class)
public class RFIDFunctionsLegicTest
{
    /**
     * readReaderID reads its ID 123456 and hardware A8.11 from these lines.
     */
    static final String READER = "reader-id: 123456\nhardware: A8 11\nfirmware: 02 05 1A\n";
    static final String OS50 = "legic-idb: 0 00 00 04 04 00 00 00 00 00 00\n";
    static final String OS40 = "legic-idb: 0 00 00 00 00\n";
    /**
     * The ISO15693 memory holds 00 to 0F, so each byte equals its offset; the LEGIC tag's segment
     * 3 holds 30 to 39.
     */
    static final String TAGS = "hf-tag: family=ISO15693 uid=A60F800115A004E0 block-size=4"
            + " memory=000102030405060708090A0B0C0D0E0F\n"
            + "hf-tag: family=LEGIC uid=0A0B0C0D segment3=30313233343536373839 segment0=0000010203AAFF\n";
    static final byte[] ISO_UID = ReaderState.hex("A60F800115A004E0"), LEGIC_UID = ReaderState.hex("0A0B0C0D");

    private RFIDFunctions functions;

    @Before
    public void setUp()
    {
        Host.setUp(true);
        GlobalFunctionsParameters.setSystemMask(3567);
        // Page 3 selects segment3 of the LEGIC tag for readBytes and writeBytes.
        GlobalFunctionsParameters.setPage(3);
        GlobalFunctionsParameters.setFunctionsTimeout(300);
    }

    @After
    public void tearDown()
    {
        if (functions != null)
            functions.terminate();
        Host.unplugAll();
        GlobalFunctionsParameters.setSystemMask(3567);
        GlobalFunctionsParameters.setInterfaceType(1356);
        GlobalFunctionsParameters.setFunctionsTimeout(500);
        // Reset here because the LEGIC identify can leave a different tag type in this shared
        // field.
        GlobalFunctionsParameters.TagType = 0;
    }

    /**
     * Static so the Bluetooth test can pair the same reader type instead of plugging it into USB.
     */
    static StandInReader reader(String state) throws Exception
    {
        return new StandInReader(ReaderState.load(new ByteArrayInputStream(state.getBytes(StandardCharsets.UTF_8))));
    }

    private StandInReader plug(String state) throws Exception
    {
        StandInReader r = Host.plugUsb(reader(state));
        functions = RFIDFunctionsTest.connect(4, 4098, "");
        assertTrue(functions.isConnected());
        return r;
    }

    /** Over classic Bluetooth each LEGIC frame travels inside a v4 LEGIC_Transparent frame. */
    @Test
    public void classicBluetoothNestsLegicFrames() throws Exception
    {
        // The reader is paired under a name and address, then reached with port type 6 and that
        // address as port name.
        Host.pairBluetooth("iID reader", "00:11:22:33:44:55", reader(READER + OS50 + TAGS));
        functions = RFIDFunctionsTest.connect(6, 4098, "00:11:22:33:44:55");
        assertArrayEquals(ISO_UID, functions.identify());
        assertTrue(functions.writeBytes(ISO_UID, 8, ReaderState.hex("C1C2C3C4"), false));
        // C1 to C4 were written at 8 to 11; the fifth byte, 0C, is the unchanged byte at offset
        // 12.
        assertArrayEquals(ReaderState.hex("C1C2C3C40C"), functions.readBytes(ISO_UID, 8, 5));
        assertEquals("123456", functions.readReaderID().getReaderID());
    }

    /** identify, tag parameters, read and write of an ISO15693 tag, on both command sets. */
    @Test
    public void iso15693TagOnOs50AndOs40() throws Exception
    {
        for (String set : new String[] {OS50, OS40})
        {
            plug(READER + set + TAGS);
            assertArrayEquals(ISO_UID, functions.identify());
            // Comparing set == OS50 by reference is enough because set comes from these same
            // constants. Only the global protocol type switches to 12290; the instance keeps 4098.
            assertEquals(set == OS50 ? 12290 : 4098, GlobalFunctionsParameters.getProtocolType());
            assertEquals(4098, functions.getProtocolType());
            assertTrue(functions.getTagParameters().startsWith("UID: A6 0F 80 01 15 A0 04 E0\n\n"));
            assertEquals(112, functions.getTagMaxLength());
            // Offsets 2 to 6 give 02 to 06, since each byte equals its offset.
            assertArrayEquals(ReaderState.hex("0203040506"), functions.readBytes(ISO_UID, 2, 5));
            assertTrue(functions.writeBytes(ISO_UID, 6, new byte[] {(byte) 0xA1, (byte) 0xA2, (byte) 0xA3}, false));
            // Trace: 04 05, then A1 A2 A3 written at 6 to 8, then the original 09 0A.
            assertArrayEquals(ReaderState.hex("0405A1A2A3090A"), functions.readBytes(ISO_UID, 4, 7));
            functions.terminate();
            Host.unplugAll();
        }
    }

    /** A write with protect locks the blocks it wrote: a later write to them fails, the data stays. */
    @Test
    public void protectedWriteLocksBlocks() throws Exception
    {
        plug(READER + OS50 + TAGS);
        functions.identify();
        // The protected write succeeds; it is the next write to the same blocks that fails.
        assertTrue(functions.writeBytes(ISO_UID, 4, ReaderState.hex("11223344"), true));
        assertFalse(functions.writeBytes(ISO_UID, 4, ReaderState.hex("55667788"), false));
        assertArrayEquals(ReaderState.hex("11223344"), functions.readBytes(ISO_UID, 4, 4));
    }

    /** LEGIC FS in the system mask: the segment of the configured page, and the badge ID of segment 0. */
    @Test
    public void legicSegmentOnOs50AndOs40() throws Exception
    {
        for (String set : new String[] {OS50, OS40})
        {
            plug(READER + set + TAGS);
            // With this mask, identify returns the LEGIC tag instead of the ISO15693 one listed
            // before it.
            functions.getSubFunctions_LEGIC().setSystemMask(0x40000040L);
            assertArrayEquals(LEGIC_UID, functions.identify());
            // Segment 3 bytes at offsets 2 to 5 are 32 33 34 35.
            assertArrayEquals(ReaderState.hex("32333435"), functions.readBytes(LEGIC_UID, 2, 4));
            assertTrue(functions.writeBytes(LEGIC_UID, 8, ReaderState.hex("EEFF"), false));
            // EE FF replaced 38 39 at offsets 8 and 9; the read from 6 also shows the unchanged 36
            // 37.
            assertArrayEquals(ReaderState.hex("3637EEFF"), functions.readBytes(LEGIC_UID, 6, 4));
            // The expected text comes from the tag's segment0 bytes, not from the configured page.
            assertEquals("258 | 03AAFF", functions.getSubFunctions_LEGIC().readPersonalBadgeID());
            functions.terminate();
            Host.unplugAll();
        }
    }

    /** The reader ID comes from IDB 2; what LEGIC readers lack answers false / null / mode 0. */
    @Test
    public void readerIdAndUnsupportedCalls() throws Exception
    {
        plug(READER + OS50 + TAGS);
        assertEquals("123456", functions.readReaderID().getReaderID());
        assertEquals("A8.11", functions.readReaderID().getHwInfo());
        // LEGIC readers report mode 0, refuse mode, auto-off, script and custom-memory calls with
        // false or null, and return no sensor data.
        assertEquals(0, functions.getReaderMode().getMode());
        assertFalse(functions.setReaderMode(ReaderModesEnum.DOC));
        assertFalse(functions.setAutoOff(1000));
        assertFalse(functions.sendScriptData(new byte[] {1}, true));
        assertFalse(functions.programCustomUserMemory(new byte[] {1}));
        assertNull(functions.readCustomUserMemory());
        assertNull(functions.getSensorData(0));
    }

    /** No tag in the field, a UID that is not there, UHF, and a reader that answers IDB 0 with an error. */
    @Test
    public void noTagWrongUidAndErrors() throws Exception
    {
        StandInReader r = plug(READER + OS50 + TAGS);
        // A UID that is not in the field throws instead of giving null.
        assertThrows(WrongParameterException.class, () -> functions.readBytes(ReaderState.hex("E004"), 0, 4));
        r.state().tags.clear();
        assertNull(functions.identify());
        assertNull(functions.readBytes(ISO_UID, 0, 4));
        assertNull(functions.getTagParameters());
        // The interface type is put back to 1356 before terminate, so the second half connects
        // with it.
        functions.getSubFunctions_LEGIC().setInterfaceType(868);
        assertThrows(WrongParameterException.class, () -> functions.identify());
        functions.getSubFunctions_LEGIC().setInterfaceType(1356);
        functions.terminate();
        Host.unplugAll();

        plug(READER + TAGS); // no IDB 0: the reader is never verified
        assertNull(functions.identify());
        assertNull(functions.readBytes(ISO_UID, 0, 4));
        assertFalse(functions.writeBytes(ISO_UID, 0, new byte[4], false));
        assertNull(functions.readReaderID());
    }
}
