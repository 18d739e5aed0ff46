/*
 * Calls the static protocol 3000 command classes, such as Reader_3000, ISO15693_3000 and
 * ISO14443A_3000, directly on the CommunicationInterface of a USB connection. Each test loads its
 * own tag list and checks the answers against the memory kept in reader.state(). connect must run
 * first in every test: it plugs the reader, connects with port type 4 and protocol type 3, and
 * stores reader, functions and ci, which tearDown then uses. setUp sets the static system mask to
 * 0xDEF, and several tests read or change the static GlobalFunctionsParameters.TagType.
 * reader.on3000 replaces the answer to one command code to reach paths the state alone does not
 * produce.
 */
package de.renrator.functions.subfunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.RFIDFunctionsTest;
import de.renrator.host.Host;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ISO14443A_UidSak;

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

/** The 3000 command classes on USB against tags put into the stand-in reader: one test per command family, then their error paths. */
@RunWith(RobolectricTestRunner.class)
public class Commands3000Test
{
    private StandInReader reader;
    private RFIDFunctions functions;
    private CommunicationInterface ci;

    @Before
    public void setUp()
    {
        Host.setUp(true);
        GlobalFunctionsParameters.setSystemMask(0xDEF);
    }

    @After
    public void tearDown()
    {
        functions.terminate();
        Host.unplugAll();
    }

    private void connect(String tags) throws Exception
    {
        reader = Host.plugUsb(new StandInReader(ReaderState.load(new ByteArrayInputStream(tags.getBytes(StandardCharsets.UTF_8)))));
        functions = RFIDFunctionsTest.connect(4, 3, "");
        ci = functions.getCommunicationHandle();
    }

    private static byte[] hex(String s)
    {
        return HelperFunctions.hexStrToBytes(s);
    }

    /**
     * Hex of n bytes counting up from "from", wrapping after FF. For example, seq(0x10, 4) gives
     * "10111213".
     */
    private static String seq(int from, int n)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(String.format("%02X", (from + i) & 0xFF));
        return sb.toString();
    }

    /**
     * The i-th hf-tag in state order. Its fields are read as hex strings through get and written
     * through set.
     */
    private ReaderState.Tag tag(int i)
    {
        return reader.state().tags("hf-tag").get(i);
    }

    @Test
    public void readerEepromOptionAndLed() throws Exception
    {
        connect("");
        byte[] data = hex(seq(0, 100));
        assertTrue(Reader_3000.writeBytesEEPROM(ci, 60, data));
        assertArrayEquals(data, Reader_3000.readBytesEEPROM(ci, 60, 100));
        // Data byte 99 lands at address 60 + 99 = 159 and holds its value 99.
        assertEquals(99, reader.state().eepromByte(159));
        assertTrue(Reader_3000.setOption(ci, 0xFF));
        byte[][] option = new byte[1][];
        // Replaces the answer to command 0x21. It records the parameter bytes and answers ok only
        // for a one-byte parameter, so the next call shows exactly what setOption sends.
        reader.on3000(0x21, p -> (option[0] = p).length == 1 ? StandInReader.ok() : null);
        GlobalFunctionsParameters.TagType = 0x08;
        assertTrue(Reader_3000.setOption(ci, (byte) 0xFF)); // the byte overload, as the int one
        // With TagType set to 0x08, the option 0xFF goes out as the single byte 0x81.
        assertArrayEquals(hex("81"), option[0]);
        assertTrue(Reader_3000.ledControl(ci, (byte) 3));
        assertEquals(3, reader.state().led);
        // A length of 0 is refused before anything is sent.
        assertThrows(WrongParameterException.class, () -> Reader_3000.readBytesEEPROM(ci, 0, 0));
    }

    @Test
    public void iso15693BlocksTransparentAndLock() throws Exception
    {
        connect("hf-tag: family=ISO15693 uid=A60F800115A004E0 block-size=4 memory=" + seq(0, 16) + "\n");
        byte[] uid = hex("A60F800115A004E0");
        // Block size 4 puts block 1 at bytes 4 to 7 of the sixteen-byte memory.
        assertArrayEquals(hex("04050607"), ISO15693_3000.readBlock(ci, (byte) 1));
        assertTrue(ISO15693_3000.writeBlock(ci, (byte) 1, hex("A1A2A3A4")));
        // The answer is blocks 1 and 2, with block 1 as just written.
        assertArrayEquals(hex("A1A2A3A408090A0B"), ISO15693_3000.readBlocks(ci, (byte) 0, (byte) 4, (byte) 1, uid, (byte) 8));
        assertTrue(ISO15693_3000.writeBlocks(ci, (byte) 0, (byte) 4, (byte) 2, uid, hex("B1B2B3B4C1C2C3C4")));
        // Block 2 reads back as the first half of what writeBlocks wrote, so that write covered
        // blocks 2 and 3.
        assertArrayEquals(hex("B1B2B3B4"), ISO15693_3000.readBlockAddressed_transp(ci, 4, uid, (byte) 2));
        assertTrue(ISO15693_3000.writeBlockAddressed_transp(ci, 4, uid, (byte) 0, hex("D1D2D3D4")));
        // Traces all four writes: block 0 holds D1 to D4, block 1 A1 to A4, block 2 B1 to B4 and
        // block 3 C1 to C4.
        assertEquals("D1D2D3D4A1A2A3A4B1B2B3B4C1C2C3C4", tag(0).get("memory"));
        // a locked block refuses writes: the tag's error comes back as a reader error
        assertTrue(ISO15693_3000.lockBlock(ci, (byte) 3));
        ReaderErrorException e = assertThrows(ReaderErrorException.class, () -> ISO15693_3000.writeBlock(ci, (byte) 3, hex("00000000")));
        assertEquals(1, e.getErrorNumber());
        assertThrows(ReaderErrorException.class, () -> ISO15693_3000.writeBlockAddressed_transp(ci, 4, uid, (byte) 3, hex("00000000")));
        // An unknown first argument, 0x99, is a WrongParameterException, while a well-formed
        // request to an absent tag is a CommunicationException.
        assertThrows(WrongParameterException.class, () -> ISO15693_3000.readBlockAddressed_transp(ci, 0x99, uid, (byte) 0));
        // an addressed command to a UID not in the field gets no tag answer
        assertThrows(CommunicationException.class, () -> ISO15693_3000.readBlockAddressed_transp(ci, 4, hex("0102030405060708"), (byte) 0));
        reader.state().tags.clear();
        // With no tag in the field, these calls report null or false instead of throwing.
        assertNull(ISO15693_3000.readBlock(ci, (byte) 0));
        assertFalse(ISO15693_3000.writeBlock(ci, (byte) 0, hex("00000000")));
        assertNull(ISO15693_3000.readBlocks(ci, (byte) 0, (byte) 4, (byte) 0, uid, (byte) 4));
    }

    @Test
    public void iso15693InventoryResolvesCollisions() throws Exception
    {
        connect("hf-tag: family=ISO15693 uid=01000000000004E0\nhf-tag: family=ISO15693 uid=11000000000004E0\n"
                + "hf-tag: family=ISO15693 uid=02000000000004E0\n");
        // Under ISO 15693 anticollision, 01… and 11… share their low four bits and collide in the
        // first round of sixteen slots, while 02… answers alone. The expected order lists that tag
        // first.
        List<byte[]> uids = ISO15693_3000.inventoryAnticollision(ci);
        assertEquals(3, uids.size());
        assertArrayEquals(hex("02000000000004E0"), uids.get(0));
        assertArrayEquals(hex("01000000000004E0"), uids.get(1));
        assertArrayEquals(hex("11000000000004E0"), uids.get(2));
        reader.state().tags.clear();
        // No tags gives null, not an empty list.
        assertNull(ISO15693_3000.inventoryAnticollision(ci));
    }

    @Test
    public void iso14443aBlocksSelectionAndAnticollision() throws Exception
    {
        connect("hf-tag: family=ISO14443A uid=04112233445566 version=0004040201000F03 memory=" + seq(0, 64) + "\n"
                + "hf-tag: family=ISO14443A uid=A1B2C3D4 sak=0x08 memory=" + seq(0, 64) + "\n");
        // Page 4 of four-byte pages starts at byte 16, and one read returns sixteen bytes.
        assertArrayEquals(hex(seq(0x10, 16)), ISO14443A_3000.readBlock(ci, (byte) 4));
        // Reading from page 15 rolls over: bytes 60 to 63, then bytes 0 to 11 from the start of
        // the memory.
        assertArrayEquals(hex("3C3D3E3F000102030405060708090A0B"), ISO14443A_3000.readBlock_transparent(ci, (byte) 15));
        assertTrue(ISO14443A_3000.writeBlock(ci, (byte) 4, hex("E0E1E2E3")));
        // The transparent write returns the tag's own 4-bit ACK, 0x0A, instead of a boolean.
        assertArrayEquals(hex("0A"), ISO14443A_3000.writeBlock_transparent(ci, (byte) 5, hex("E4E5E6E7")));
        assertTrue(tag(0).get("memory").startsWith(seq(0, 16) + "E0E1E2E3E4E5E6E7"));
        List<byte[]> uids = ISO14443A_3000.readUIDs(ci);
        assertEquals(2, uids.size());
        assertArrayEquals(hex("A1B2C3D4"), uids.get(1));
        assertTrue(ISO14443A_3000.select(ci, hex("A1B2C3D4")));
        assertTrue(ISO14443A_3000.selectedWriteBlock(ci, (byte) 1, hex("F0F1F2F3")));
        // After the select, both calls reach the four-byte-UID tag. Block 1 is bytes 4 to 7, and
        // the read returns sixteen bytes from there.
        assertArrayEquals(hex("F0F1F2F3" + seq(8, 12)), ISO14443A_3000.selectedReadBlocks(ci, (byte) 1));
        assertTrue(ISO14443A_3000.selectedHalt(ci));
        // After halt, the selected tag no longer answers, so the read gives null.
        assertNull(ISO14443A_3000.selectedReadBlocks(ci, (byte) 1));
        assertFalse(ISO14443A_3000.select(ci, hex("01020304")));
        // two cascade levels and GET_VERSION: the 7-byte UID of an NTAG 213
        ISO14443A_UidSak uidSak = ISO14443A_3000.readUidSak(ci);
        assertArrayEquals(hex("04112233445566"), uidSak.getUid());
        assertEquals(0xB1, uidSak.getTagType(ci));
        // Removing the first tag leaves the four-byte-UID tag with SAK 0x08 as the only one for
        // readUidSak.
        reader.state().tags.remove(0);
        uidSak = ISO14443A_3000.readUidSak(ci);
        assertArrayEquals(hex("A1B2C3D4"), uidSak.getUid());
        assertEquals(0xC4, uidSak.getTagType(ci));
        assertTrue(ISO14443A_3000.writeBytes_transparent(ci, hex("A1B2C3D4"), 6, hex("A1A2A3"), false)); // head and tail of a block
        // Offsets 4 and 6 address the same area. Of the eight bytes read from offset 4, the third
        // to fifth are the A1 A2 A3 written at 6, with the tag's own 14 15 before them and 19 1A
        // 1B after.
        assertArrayEquals(hex("1415A1A2A3191A1B"), ISO14443A_3000.readBytes(ci, hex("A1B2C3D4"), 4, 8));
        reader.state().tags.clear();
        assertNull(ISO14443A_3000.readUIDs(ci));
        assertNull(ISO14443A_3000.readBlock(ci, (byte) 4));
        // Unlike readUIDs and readBlock, readUidSak throws when no tag answers.
        assertThrows(CommunicationException.class, () -> ISO14443A_3000.readUidSak(ci));
    }

    @Test
    public void iso14443bZonesAndBlocks() throws Exception
    {
        connect("hf-tag: family=ISO14443B uid=11223344 memory=" + "00".repeat(32 * 16) + seq(0, 32) + "\n");
        assertTrue(ISO14443B_3000.activate(ci));
        assertTrue(ISO14443B_3000.setActiveZone(ci, 1));
        // linear block 16 is block 1 of zone 1
        assertArrayEquals(hex(seq(0, 32)), ISO14443B_3000.readLinear(ci, 16, 0, 0, (byte) 0, null));
        assertEquals(0x25, reader.state().autoOff);
        assertTrue(ISO14443B_3000.writeBlock32(ci, 1, 1, 0xFF, 0, hex(seq(0x40, 32)), (byte) 0, null));
        // The block written as zone 1, block 1 is the last 32 bytes of the memory, the same data
        // readLinear returned for block 16.
        assertTrue(tag(0).get("memory").endsWith(seq(0x40, 32)));
        reader.state().tags.clear();
        assertFalse(ISO14443B_3000.activate(ci));
        assertNull(ISO14443B_3000.readBlock32(ci, 1, 1, 0xFF, 0, (byte) 0, null));
    }

    @Test
    public void picoAndIidGBlocksOfTheSameTag() throws Exception
    {
        // block 1 byte 5 bit 0x20 set: PicoTag 4K (249) under mask 0x200, iID-G 248 under mask 8
        connect("hf-tag: family=PICO uid=0102030405060708 memory=" + seq(0, 13) + "20" + seq(14, 50) + "\n");
        GlobalFunctionsParameters.setSystemMask(0x200);
        assertArrayEquals(hex("0102030405060708"), PICO_3000.readUID(ci));
        assertEquals(249, GlobalFunctionsParameters.TagType);
        assertTrue(PICO_3000.writeBlock(ci, (byte) 0, (byte) 3, hex(seq(0xA0, 8))));
        assertArrayEquals(hex(seq(0xA0, 8)), PICO_3000.readBlock(ci, (byte) 0, (byte) 3));
        GlobalFunctionsParameters.setSystemMask(8);
        assertArrayEquals(hex("0102030405060708"), iID_G_3000.readROC(ci));
        assertEquals(243, GlobalFunctionsParameters.TagType);
        // A sixteen-byte block n covers eight-byte blocks 2n and 2n+1. Block 1 is therefore bytes
        // 16 to 23 (10 to 17) followed by block 3 as just written.
        assertArrayEquals(hex(seq(0x10, 8) + seq(0xA0, 8)), iID_G_3000.readBlock16(ci, (byte) 0, (byte) 1));
        assertTrue(iID_G_3000.writeBlock16(ci, (byte) 0, (byte) 2, hex(seq(0xC0, 16))));
        assertTrue(iID_G_3000.setLockBit(ci, (byte) 2));
        assertThrows(ReaderErrorException.class, () -> iID_G_3000.writeBlock16(ci, (byte) 0, (byte) 2, hex(seq(0, 16))));
        // Block 2 covers bytes 32 to 47, hex characters 64 to 96. It still holds C0 to CF, so the
        // refused write changed nothing.
        assertEquals(seq(0xC0, 16), tag(0).get("memory").substring(64, 96));
        reader.on3000(0x92, p -> StandInReader.status(StandInReader.NO_TAG)); // the tag does not take the block
        // With 0x92 answered by NO_TAG, writeBytes reports false instead of throwing.
        assertFalse(iID_G_3000.writeBytes(ci, hex("0102030405060708"), 48, hex(seq(0, 16)), false));
        reader.state().tags.clear();
        assertNull(iID_G_3000.readROC(ci));
        // Without tags, the read gives null and the write gives false.
        assertFalse(PICO_3000.writeBlock(ci, (byte) 0, (byte) 3, hex(seq(0, 8))));
    }

    @Test
    public void iidLBlockSizesAndBytes() throws Exception
    {
        connect("hf-tag: family=iID_L uid=E0123456 block-size=4 memory=" + seq(0, 256) + "\n");
        assertArrayEquals(hex("3C3D3E3F4041"), iID_L_3000.readBytes(ci, hex("E0123456"), 60, 6));
        assertEquals(246, GlobalFunctionsParameters.TagType);
        assertArrayEquals(hex("08090A0B"), iID_L_3000.readBlock(ci, (byte) 2));
        assertArrayEquals(hex(seq(0x10, 16)), iID_L_3000.readBlock16(ci, 1));
        assertTrue(iID_L_3000.writeBlock(ci, (byte) 0, hex("F0F1F2F3")));
        assertTrue(iID_L_3000.writeBlock16(ci, 1, hex(seq(0xE0, 16))));
        assertTrue(iID_L_3000.writeBlock64(ci, 1, hex(seq(0xA0, 64))));
        // The 128-byte block 0 shows every earlier write. F0 to F3 is four-byte block 0, then
        // bytes 04 to 0F, then E0 to EF as sixteen-byte block 1. Bytes 20 to 3F are untouched, and
        // A0 to DF is 64-byte block 1.
        assertArrayEquals(hex("F0F1F2F3" + seq(4, 12) + seq(0xE0, 16) + seq(0x20, 32) + seq(0xA0, 64)), iID_L_3000.readBlock128(ci, 0));
        // Block 2 of 128 bytes would start at byte 256, past the 256-byte memory, so the reader
        // answers with an error.
        assertThrows(ReaderErrorException.class, () -> iID_L_3000.readBlock128(ci, 2));
        assertThrows(WrongParameterException.class, () -> iID_L_3000.writeBytes(ci, hex("E0123456"), 0, hex("00"), true));
        assertTrue(iID_L_3000.writeBytes(ci, hex("E0123456"), 0, new byte[0], false)); // nothing written
        assertArrayEquals(hex("F0F1F2F3"), iID_L_3000.readBytes(ci, hex("E0123456"), 0, 4));
        tag(0).set("memory", new byte[129 * 64]); // blocks of 64 from 128 on
        assertTrue(iID_L_3000.writeBytes(ci, hex("E0123456"), 128 * 64 + 1, hex("A1A2"), false));
        // The write at byte 8193 changes bytes 8193 and 8194 only. The four bytes from 8192 read
        // 00 A1 A2 00.
        assertArrayEquals(hex("00A1A200"), iID_L_3000.readBytes(ci, hex("E0123456"), 128 * 64, 4));
        reader.state().tags.clear();
        assertNull(iID_L_3000.readBytes(ci, hex("E0123456"), 0, 4));
        assertFalse(iID_L_3000.writeBlock64(ci, 0, hex(seq(0, 64))));
    }

    @Test
    public void legicAndDualFrequencyUids() throws Exception
    {
        connect("hf-tag: family=LEGIC uid=0A0B0C0D\nhf-tag: family=EM4423 uid=300833B2DDD9014000000000\n");
        assertArrayEquals(hex("0A0B0C0D"), LEGIC_3000.readUID(ci));
        assertEquals(244, GlobalFunctionsParameters.TagType);
        // The EM4423 entry is listed as an hf-tag, yet its UID comes back through read_UhfEPC.
        assertArrayEquals(hex("300833B2DDD9014000000000"), DualHfUhf_3000.read_UhfEPC(ci, (byte) 1));
        reader.state().tags.clear();
        assertNull(LEGIC_3000.readUID(ci));
        // Without tags, both UID reads give null rather than throwing.
        assertNull(DualHfUhf_3000.read_UhfEPC(ci, (byte) 1));
    }
}
