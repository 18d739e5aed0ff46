package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** TLV lists, reader ID info, 6-bit packed ASCII and the hex format the library's callers rely on. */
@RunWith(RobolectricTestRunner.class) // the library logs through android.util.Log
public class UtilsTest {

	private static byte[] hex(String s) {
		return HelperFunctions.hexStrToBytes(s.replace(" ", ""));
	}

	@Test
	public void tlvListsNestAndRoundTrip() {
		byte[] big = new byte[130]; // a length above 127 must not turn negative
		big[129] = 0x55;
		byte[] data = new byte[4 + 5 + 132 + 3];
		System.arraycopy(hex("01 02 AA BB"), 0, data, 0, 4);
		System.arraycopy(hex("00 03 01 01 07"), 0, data, 4, 5);
		System.arraycopy(new Tlv((byte) 2, big).getTlvByteArray(), 0, data, 9, 132);
		System.arraycopy(hex("03 05 00"), 0, data, 141, 3); // value runs past the end: dropped

		List<Tlv> list = Tlv.getTlvList(data);
		assertEquals(3, list.size());
		assertArrayEquals(hex("AA BB"), list.get(0).getV());
		assertArrayEquals(big, Tlv.findTlvWithType(list, (byte) 2).getV());
		Tlv container = Tlv.findTlvWithType(list, (byte) 0);
		assertArrayEquals(new byte[]{7}, Tlv.findTlvWithType(Tlv.getTlvList(container.getV()), (byte) 1).getV());
		assertNull(Tlv.findTlvWithType(list, (byte) 3));
		assertArrayEquals(hex("00 03 01 01 07"), container.getTlvByteArray());
		assertTrue(Tlv.getTlvList(new byte[0]).isEmpty());
	}

	@Test
	public void readerIdInfoFieldsAndHardwareUpdate() throws Exception {
		ReaderIDInfo info = new ReaderIDInfo(hex("01 E2 40 A8 11 02 05 1A"));
		assertEquals("4252161", info.getReaderID());
		assertEquals("A8.11", info.getHwInfo());
		assertEquals("02.05.1A", info.getFwInfo());

		info.setHwInfo(new HardwareInfo(hex("0C 01 B2 0F 03 00 0C 06 00")));
		assertEquals("4252161", info.getReaderID());
		assertEquals("B2.0F", info.getHwInfo());
		assertEquals("03.00.0C", info.getFwInfo());
		assertEquals((byte) 0xB2, info.getBytes()[3]); // read as HW_Config by FwUpdateInfo
		assertEquals(0x0F, info.getBytes()[4]);

		try {
			new ReaderIDInfo(hex("01 E2 40 A8 11 02 05"));
			fail("a short answer must be refused");
		} catch (CommunicationException expected) {
		}
	}

	@Test
	public void sixBitAsciiBothWaysThroughDin15459Uid() {
		DIN15459_UID encoded = new DIN15459_UID("25SQCMICSMA1");
		byte[] bytes = encoded.getUidBytes();
		assertArrayEquals(hex("CB 54 D1 0C D2 43 4C D0 71 86"), bytes); // 12 characters, EOT, pad to a word
		DIN15459_UID decoded = new DIN15459_UID(bytes);
		assertEquals("25SQCMICSMA1", decoded.getUidString());
		assertTrue(decoded.getIsMssUid());
		assertArrayEquals(bytes, new DIN15459_UID_QCMICS(bytes).getUidBytes()); // the raw UID is kept

		// a UII in EPC memory that ends without EOT: the trailing pad codes (spaces) are dropped
		byte[] padded = Arrays.copyOf(hex("CB 54 D1"), 6);
		padded[3] = (byte) 0x82;
		padded[4] = 0x08;
		padded[5] = 0x20;
		assertEquals("25SQ", HelperFunctions.from6bitASCII_ToASCII(padded, 0));
		assertEquals("5SQ", HelperFunctions.from6bitASCII_ToASCII(hex("00 D5 34 61"), 1));

		assertNull("lowercase has no 6-bit code", new DIN15459_UID("25SQCmics").getUidBytes());
	}

	@Test
	public void hexStringsAsTheCallersSplitThem() {
		assertEquals("A8 01 1A", HelperFunctions.bytesToHexStr(hex("A8 01 1A")));
		assertEquals("A8.11", HelperFunctions.bytesToHexStr(hex("A8 11")).replaceAll(" ", "."));
		assertEquals("", HelperFunctions.bytesToHexStr(new byte[0]));
	}
}
