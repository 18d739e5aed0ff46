package de.renrator.functions.subfunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.RFIDFunctionsTest;
import de.renrator.host.Host;
import de.renrator.interfaces.CommunicationInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.reader.ReaderState;
import standin.reader.StandInReader;

/** The LEGIC command classes on the link of an RFIDFunctions (USB), with protocol 4098 (OS40) and 12290 (OS50). */
@RunWith(RobolectricTestRunner.class)
public class LegicCommandsTest
{
    static final String STATE = "reader-id: 123456\nhardware: A8 11\nfirmware: 02 05 1A\n"
            + "hf-tag: family=ISO15693 uid=A60F800115A004E0 block-size=4 memory=000102030405060708090A0B\n"
            + "hf-tag: family=ISO14443A uid=04112233445566\n"
            + "hf-tag: family=ISO14443B uid=B1B2B3B4\n"
            + "hf-tag: family=ISO14443B uid=C1C2C3C4\n"
            + "hf-tag: family=LEGIC uid=0A0B0C0D segment0=0000010203AAFF\n";
    static final byte[] ISO_UID = ReaderState.hex("A60F800115A004E0"), LEGIC_UID = ReaderState.hex("0A0B0C0D");

    private RFIDFunctions functions;
    private StandInReader reader;

    @Before
    public void setUp()
    {
        Host.setUp(true);
        GlobalFunctionsParameters.setSystemMask(3567);
    }

    @After
    public void tearDown()
    {
        if (functions != null)
            functions.terminate();
        Host.unplugAll();
        GlobalFunctionsParameters.setSystemMask(3567);
        GlobalFunctionsParameters.TagType = 0;
    }

    private CommunicationInterface connect(int protocolType) throws Exception
    {
        if (functions != null)
            functions.terminate();
        Host.unplugAll();
        reader = Host.plugUsb(new StandInReader(ReaderState.load(new ByteArrayInputStream(STATE.getBytes(StandardCharsets.UTF_8)))));
        functions = RFIDFunctionsTest.connect(4, protocolType, "");
        return functions.getCommunicationHandle();
    }

    /** Reader_LEGIC: reader ID from IDB 2, IDB write then read, application state; an error status throws. */
    @Test
    public void readerCommands() throws Exception
    {
        CommunicationInterface ci = connect(4098);
        assertEquals("123456", Reader_LEGIC.readReaderID(ci).getReaderID());
        assertTrue(Reader_LEGIC.setIDB(ci, (byte) 5, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, Reader_LEGIC.getIDB(ci, (byte) 5));
        assertTrue(Reader_LEGIC.setApplState(ci, (byte) 3));
        assertEquals(3, Reader_LEGIC.getApplState(ci));
        assertEquals(1, assertThrows(ReaderErrorException.class, () -> Reader_LEGIC.getIDB(ci, (byte) 7)).getErrorNumber());
    }

    /** The UID searches of each family on both command sets, as lists and raw; none in the field gives empty / null. */
    @Test
    public void searches() throws Exception
    {
        for (int protocol : new int[] {4098, 12290})
        {
            CommunicationInterface ci = connect(protocol);
            assertArrayEquals(ISO_UID, ISO15693_LEGIC.readUIDs(ci).get(0));
            assertArrayEquals(ReaderState.hex("04112233445566"), ISO14443A_LEGIC.readUIDs(ci).get(0));
            assertEquals(247, GlobalFunctionsParameters.TagType);
            List<byte[]> b = ISO14443B_LEGIC.readUIDs(ci);
            assertEquals(2, b.size());
            assertArrayEquals(ReaderState.hex("C1C2C3C4"), b.get(1));
            assertEquals(250, GlobalFunctionsParameters.TagType);
            assertArrayEquals(LEGIC_UID, LEGIC_RF_LEGIC.readUIDs(ci).get(0));
            assertEquals(244, GlobalFunctionsParameters.TagType);
            assertArrayEquals(ReaderState.hex(protocol == 4098 ? "01040A0B0C0D" : "0006" + "01040A0B0C0D"),
                    LEGIC_RF_LEGIC.readUIDs_Bytes(ci));

            reader.state().tags.clear();
            assertTrue(ISO15693_LEGIC.readUIDs(ci).isEmpty());
            assertTrue(ISO14443A_LEGIC.readUIDs(ci).isEmpty());
            assertTrue(ISO14443B_LEGIC.readUIDs(ci).isEmpty());
            assertTrue(LEGIC_RF_LEGIC.readUIDs(ci).isEmpty());
            assertNull(ISO15693_LEGIC.readUIDs_Bytes(ci));
        }
    }

    /** ISO15693_LEGIC blocks of the tag a search found: read, write, lock (a locked block refuses writes), no such block. */
    @Test
    public void iso15693Blocks() throws Exception
    {
        for (int protocol : new int[] {4098, 12290})
        {
            CommunicationInterface ci = connect(protocol);
            ISO15693_LEGIC.readUIDs(ci);
            GlobalFunctionsParameters.TagType = 0x04;
            assertArrayEquals(ReaderState.hex("04050607"), ISO15693_LEGIC.readBlock(ci, (byte) 1, ISO_UID));
            assertTrue(ISO15693_LEGIC.writeBlock(ci, (byte) 1, ISO_UID, ReaderState.hex("A1A2A3A4")));
            assertArrayEquals(ReaderState.hex("A1A2A3A4"), ISO15693_LEGIC.readBlock(ci, (byte) 1, ISO_UID));
            assertTrue(ISO15693_LEGIC.lockBlock(ci, (byte) 1));
            assertFalse(ISO15693_LEGIC.writeBlock(ci, (byte) 1, ISO_UID, ReaderState.hex("00000000")));
            assertNull(ISO15693_LEGIC.readBlock(ci, (byte) 3, ISO_UID));
            GlobalFunctionsParameters.TagType = 5;
            assertThrows(WrongParameterException.class, () -> ISO15693_LEGIC.readBlock(ci, (byte) 1, ISO_UID));
        }
    }

    /** LEGIC_FS_LEGIC badge ID by UID and by segment search data; a UID not in the field and too long data are refused. */
    @Test
    public void legicFsBadgeAndParameters() throws Exception
    {
        for (int protocol : new int[] {4098, 12290})
        {
            CommunicationInterface ci = connect(protocol);
            GlobalFunctionsParameters.setSystemMask(0x40000040L);
            assertEquals("258 | 03AAFF", LEGIC_FS_LEGIC.readPersonalBadgeID(ci, LEGIC_UID));
            assertEquals("258 | 03AAFF", LEGIC_FS_LEGIC.readPersonalBadgeID(ci, null, (byte) 0, ReaderState.hex("00000102")));
            assertNull(LEGIC_FS_LEGIC.readPersonalBadgeID(ci, null, (byte) 0, ReaderState.hex("99")));
            assertNull(LEGIC_FS_LEGIC.readPersonalBadgeID(ci, null, (byte) 1));
            assertThrows(WrongParameterException.class, () -> LEGIC_FS_LEGIC.readPersonalBadgeID(ci, ISO_UID));
            assertThrows(WrongParameterException.class, () -> LEGIC_FS_LEGIC.readBytes(ci, LEGIC_UID, 0, 128));
            assertThrows(WrongParameterException.class, () -> LEGIC_FS_LEGIC.writeBytes(ci, LEGIC_UID, 0, new byte[256]));
        }
    }

    /** OS50 bytes by UID: the ISO14443B tag is selected by its index among the ISO14443B tags, after the ISO14443A ones. */
    @Test
    public void legicFsBytesOfALaterSource() throws Exception
    {
        CommunicationInterface ci = connect(12290);
        GlobalFunctionsParameters.setSystemMask(0x900); // ISO14443A, then ISO14443B
        reader.state().tags("hf-tag").get(3).set("segment" + GlobalFunctionsParameters.getPage(), ReaderState.hex("C0C1C2"));
        assertArrayEquals(ReaderState.hex("C1C2"), LEGIC_FS_LEGIC.readBytes(ci, ReaderState.hex("C1C2C3C4"), 1, 2));
    }
}
