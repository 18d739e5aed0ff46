package de.renrator.functions.subfunctions;

import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.reader.ReaderState;
import standin.reader.StandInReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.*;

/** UHF tag memory through ISO18000_6_v4 against the stand-in reader: words, bytes, the secure (direct) path, lock and kill. */
@RunWith(RobolectricTestRunner.class) // the library logs through android.util.Log
public class ISO18000_6_v4Test {

	/**
	 * ABSENT is in neither tag's UII, so any call addressed to it finds no tag.
	 */
	static final byte[] EPC1 = hex("E2E3E4E5E6E7E8E9EAEBECED"), EPC2 = hex("AABBCCDDEEFF001122334455"),
			ABSENT = hex("0102030405060708090A0B0C"), ACCESS2 = hex("12345678");

	private StandInReader reader;
	private ReaderErrorStatusTest.Link link;

	/**
	 * Spaces are stripped so that expected values can be written grouped for reading.
	 */
	static byte[] hex(String s) {
		return HelperFunctions.hexStrToBytes(s.replace(" ", ""));
	}

	@Before
	public void setUp() throws Exception {
		// User bank bytes 0x00..0x4F, each equal to its own offset, so an expected slice such as
		// bytes 5..74 is just the numbers 5..74.
		StringBuilder user = new StringBuilder();
		for (int i = 0; i < 80; i++)
			user.append(String.format("%02X", i));
		// In the EPC Gen2 reserved bank the kill password is words 0-1 and the access password
		// words 2-3, so EPC2 has kill password CAFEBABE and access password 12345678 (ACCESS2).
		// EPC1 has no reserved bank, so its passwords read as zero.
		String state = "antennas: 2 3\n"
				+ "uhf-tag: pc=3000 uii=E2E3E4E5E6E7E8E9EAEBECED rssi=5501 antenna=1 tid=E2801100AABB user=" + user + "\n"
				+ "uhf-tag: pc=3200 xpc=80000CE0 uii=AABBCCDDEEFF001122334455 rssi=00FE0C antenna=2 reserved=CAFEBABE12345678 user=0000\n";
		reader = new StandInReader(ReaderState.load(new ByteArrayInputStream(state.getBytes(StandardCharsets.UTF_8))));
		link = new ReaderErrorStatusTest.Link(reader);
	}

	@Test
	public void readAndWriteWordsOfEachBank() throws Exception {
		assertArrayEquals(hex("0000000000000000"), ISO18000_6_v4.readWords(link, 0, 0, 4, EPC1));
		// Bank 1 word 0 is the CRC, so starting at word 1 returns the 2-byte PC followed by the
		// 12-byte UII: 7 words.
		assertArrayEquals(hex("3000E2E3E4E5E6E7E8E9EAEBECED"), ISO18000_6_v4.readWords(link, 1, 1, 7, EPC1));
		assertArrayEquals(hex("E2801100AABB"), ISO18000_6_v4.readWords(link, 2, 0, 3, EPC1));
		assertArrayEquals(hex("CAFEBABE"), ISO18000_6_v4.readWords(link, 0, 0, 2, EPC2));

		assertTrue(ISO18000_6_v4.writeWord(link, 3, 2, hex("BEEF"), EPC1));
		assertArrayEquals(hex("00010203BEEF0607"), ISO18000_6_v4.readWords(link, 3, 0, 4, EPC1));
		assertArrayEquals(hex("0001"), ISO18000_6_v4.readWords(link, 3, 0, 1, null)); // no EPC: the first tag
	}

	@Test
	public void wordAccessToAnAbsentTagOrPastTheBank() throws Exception {
		assertNull(ISO18000_6_v4.readWords(link, 3, 0, 1, ABSENT));
		assertFalse(ISO18000_6_v4.writeWord(link, 3, 0, hex("0102"), ABSENT));
		try {
			// The 80-byte user bank holds words 0..39, so words 39 and 40 run one word past its
			// end.
			ISO18000_6_v4.readWords(link, 3, 39, 2, EPC1);
			fail("a read past the user bank is a reader error");
		} catch (ReaderErrorException e) {
			assertEquals(1, e.getErrorNumber());
		}
	}

	@Test
	public void bytesAtOddOffsetsAndLengthsKeepTheirNeighbours() throws Exception {
		byte[] expected = new byte[70];
		for (int i = 0; i < 70; i++)
			expected[i] = (byte) (5 + i);
		assertArrayEquals(expected, ISO18000_6_v4.readBytes(link, EPC1, 3, 5, 70)); // two reads: 32 words, then the rest

		// Offset 3 with two bytes covers half of word 1 and half of word 2; bytes 2 and 5 must
		// keep their old values 02 and 05.
		assertTrue(ISO18000_6_v4.writeBytes(link, EPC1, 3, 3, hex("A1A2"), false));
		assertArrayEquals(hex("000102A1A2050607"), ISO18000_6_v4.readBytes(link, EPC1, 3, 0, 8));
		// Offset 2 with four bytes is word-aligned and replaces words 1 and 2 whole.
		assertTrue(ISO18000_6_v4.writeBytes(link, EPC1, 3, 2, hex("B1B2B3B4"), false));
		assertArrayEquals(hex("0001B1B2B3B40607"), ISO18000_6_v4.readWords(link, 3, 0, 4, EPC1));
	}

	@Test
	public void byteAccessNeedsTheTagInTheInventory() {
		check(() -> ISO18000_6_v4.readBytes(link, ABSENT, 3, 0, 2));
		check(() -> ISO18000_6_v4.writeBytes(link, ABSENT, 3, 0, hex("0102"), false));
		check(() -> ISO18000_6_v4.writeBytes(link, EPC1, 3, 0, hex("0102"), true)); // "efficient" writes are refused
		check(() -> ISO18000_6_v4.readBytes_secure(link, ABSENT, 3, 0, 2, null));
	}

	interface Call {
		Object run() throws Exception;
	}

	/**
	 * fail throws AssertionError, which is not an Exception and so escapes both catches; any other
	 * exception type is rethrown as a failure, so only WrongParameterException passes.
	 */
	private static void check(Call call) {
		try {
			call.run();
			fail("WrongParameterException expected");
		} catch (WrongParameterException expected) {
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void readsOfWhole64ByteChunksReadTheLastChunk() throws Exception {
		byte[] user = new byte[128];
		for (int i = 0; i < 128; i++)
			user[i] = (byte) i;
		// 128 bytes are exactly 64 words, a whole number of chunks, so the last chunk ends at the
		// requested length.
		reader.state().tags("uhf-tag").get(0).set("user", user);
		assertArrayEquals(user, ISO18000_6_v4.readBytes(link, EPC1, 3, 0, 128));
		assertArrayEquals(user, ISO18000_6_v4.readBytes_secure(link, EPC1, 3, 0, 128, null));
	}

	@Test
	public void securePathReadsAndWritesWithTheAccessPassword() throws Exception {
		assertArrayEquals(hex("CAFEBABE12345678"), ISO18000_6_v4.readBytes_secure(link, EPC2, 0, 0, 8, ACCESS2));
		// Byte 5 of bank 1 is the second UII byte: CRC at bytes 0-1, PC at 2-3, UII from byte 4.
		assertArrayEquals(hex("E3E4E5"), ISO18000_6_v4.readBytes_secure(link, EPC1, 1, 5, 3, null)); // bank 1: CRC PC UII
		byte[] expected = new byte[70];
		for (int i = 0; i < 70; i++)
			expected[i] = (byte) (1 + i);
		assertArrayEquals(expected, ISO18000_6_v4.readBytes_secure(link, EPC1, 3, 1, 70, null)); // 32 words, then the rest
		try {
			ISO18000_6_v4.readBytes_secure(link, EPC2, 0, 0, 8, hex("00000001"));
			fail("a wrong access password is a reader error");
		} catch (ReaderErrorException e) {
			assertEquals(1, e.getErrorNumber());
		}

		assertTrue(ISO18000_6_v4.writeBytes_secure(link, EPC1, 3, 1, hex("B1B2B3"), null));
		// Bytes 0 and 4 keep their values 00 and 04 around the written bytes 1..3.
		assertArrayEquals(hex("00B1B2B30405"), ISO18000_6_v4.readWords(link, 3, 0, 3, EPC1));
		assertTrue(ISO18000_6_v4.writeBytes_secure(link, EPC2, 3, 0, hex("C1"), ACCESS2));
		// EPC2's two-byte user bank was 0000; only byte 0 is written, so byte 1 stays 00.
		assertArrayEquals(hex("C100"), ISO18000_6_v4.readWords(link, 3, 0, 1, EPC2));
	}

	@Test
	public void writeEpcGivesTheTagANewCode() throws Exception {
		byte[] newEpc = hex("111122223333444455556666");
		assertTrue(ISO18000_6_v4.writeEpc(link, EPC1, hex("3000"), newEpc, null));
		List<byte[]> codes = ISO18000_6_v4.readEPCCodes(link);
		assertEquals(2, codes.size());
		assertArrayEquals(newEpc, codes.get(0));
		// After the rewrite EPC1 addresses no tag, so the word read finds nothing and gives null.
		assertNull(ISO18000_6_v4.readWords(link, 3, 0, 1, EPC1));
	}

	@Test
	public void lockNeedsTheAccessPasswordAndKillTheKillPassword() throws Exception {
		try {
			ISO18000_6_v4.lock_secure(link, EPC2, hex("800000"), null);
			fail("lock without the access password is refused");
		} catch (ReaderErrorException e) {
			assertEquals(1, e.getErrorNumber());
		}
		assertTrue(ISO18000_6_v4.lock_secure(link, EPC2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, ACCESS2));
		assertEquals("800000", reader.state().tags("uhf-tag").get(1).get("lock"));

		try {
			ISO18000_6_v4.kill(link, EPC1, hex("00000000")); // a tag with kill password 0 cannot be killed
			fail("kill with password 0 is refused");
		} catch (ReaderErrorException e) {
			assertEquals(1, e.getErrorNumber());
		}
		// A kill password shorter than four bytes is refused before any command reaches the
		// reader.
		check(() -> ISO18000_6_v4.kill(link, EPC2, hex("CAFEBA")));
		assertTrue(ISO18000_6_v4.kill(link, EPC2, hex("CAFEBABE")));
		assertEquals(1, ISO18000_6_v4.readEPCCodes(link).size());
		// A killed tag drops out of the inventory, so a second kill fails like any other call to
		// an absent tag.
		check(() -> ISO18000_6_v4.kill(link, EPC2, hex("CAFEBABE")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void directCommandDataIsAtMost31Bytes() throws Exception {
		ISO18000_6_v4.executeDirectCommand(link, (byte) 0xA1, new byte[32]);
	}

	@Test
	public void inventoryResultsByAntennaWithPcXpcAndRssi() throws Exception {
		UHF_ScanResults results = ISO18000_6_v4.readUIIs_AntennaRssi(link);
		assertEquals(2, results.getFoundTagsCount());
		UHF_TagScanInfo first = results.getFoundTagsOnAntenna(1).get(0), second = results.getFoundTagsOnAntenna(2).get(0);
		assertArrayEquals(EPC1, first.getUII().getUiiBytes());
		assertEquals(10.5 + 10 * Math.log10(2) - 62 - 3, first.getRSSI(), 1e-9); // 55 01: nibbles 5 and 5, TX code 1
		assertArrayEquals(EPC2, second.getUII().getUiiBytes());
		assertArrayEquals(hex("80000CE0"), second.getUII().getXpcBytes());
		assertEquals(-50.0, second.getRSSI(), 1e-9); // packed 00 FE 0C
		assertTrue(second.getUII().getIsEpc());

		assertEquals(1, ISO18000_6_v4.readUIIs_Antenna(link).getFoundTagsOnAntenna(2).size());
		// With only antenna 2 active, EPC1 is out of reach and reads addressed to it give null.
		Reader_v4.setActiveAntenna(link, 2); // only antenna 2's tag is in reach
		assertArrayEquals(EPC2, ISO18000_6_v4.readUIIs(link).get(0).getUiiBytes());
		assertNull(ISO18000_6_v4.readWords(link, 3, 0, 1, EPC1));
		// With antenna 0 selected no tag answers: the RSSI inventory gives null rather than empty
		// results, while readEPCCodes gives an empty list.
		Reader_v4.setActiveAntenna(link, 0);
		assertNull(ISO18000_6_v4.readUIIs_AntennaRssi(link));
		assertTrue(ISO18000_6_v4.readEPCCodes(link).isEmpty());
	}
}
