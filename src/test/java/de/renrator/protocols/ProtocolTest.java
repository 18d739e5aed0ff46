/*
 * Checks how Protocol_v4, Protocol_3000 and Protocol_LEGIC build request frames, and how
 * ProtocolFunctions measures, extracts, CRC-checks and sequence-checks answers, against fixed
 * frames. The sequence counter lives in ProtocolFunctions and is shared across tests. Every
 * assertion that depends on it therefore first moves the counter with seqIs. crc writes a CRC into
 * a literal frame in the chosen byte order, so answers can be written without precomputed
 * checksums.
 */
package de.renrator.protocols;

import de.renrator.exceptions.AnswerCrcErrorException;
import de.renrator.exceptions.AnswerSeqNumErrorException;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.HelperFunctions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Request frames and answer parsing of the three framings (examples from the protocol notes). */
@RunWith(RobolectricTestRunner.class) // the library logs through android.util.Log
public class ProtocolTest {
	private final Protocol_v4 v4 = new Protocol_v4();
	private final Protocol_3000 p3000 = new Protocol_3000();
	private final Protocol_LEGIC legic = new Protocol_LEGIC();

	/** Advances the shared counter to the number last handed out being seq. */
	private static void seqIs(int seq) {
		// Each call to getSeqNumUpdatedCmd advances the counter; the loop ends only when its low 8
		// bits equal seq.
		while ((ProtocolFunctions.getSeqNum() & 0xFF) != seq)
			ProtocolFunctions.getSeqNumUpdatedCmd(new byte[]{1}, true);
	}

	private static byte[] hex(String s) {
		// Spaces are removed so that frames can be written one byte per group.
		return HelperFunctions.hexStrToBytes(s.replace(" ", ""));
	}

	private static byte[] crc(boolean lowFirst, byte[] f) {
		// setCRC16 writes into f itself, which is why the same array is returned.
		ProtocolFunctions.setCRC16(f, lowFirst);
		return f;
	}

	@Test
	public void requestFramesAreByteExact() {
		// Each v4 request is built right after seqIs, so the sequence byte in the expected frame
		// is fixed.
		seqIs(0x10);
		assertArrayEquals(hex("02 11 00 06 10 10 FF 01 1A CE"),
				v4.getCommandToSend((byte) 0x10, CMDList_v4.Reader_GetReaderInformation, StdParams_v4.GET, null));
		seqIs(0xA9);
		assertArrayEquals(hex("02 AA 00 07 10 14 FF 10 01 14 D5"),
				v4.getCommandToSend((byte) 0x10, CMDList_v4.Reader_RFState, new byte[]{0x10}, new byte[]{0x01}));
		seqIs(0x12);
		assertArrayEquals(hex("02 13 00 0B 10 24 FF 01 00 00 00 1E 01 04 7F"),
				v4.getCommandToSend((byte) 0x10, CMDList_v4.Reader_ConfigEEPROM, hex("01 00 00 00 1E 01"), null));
		// Building with StdParams_v4.GET must not write into that shared array, which every GET
		// request reuses.
		assertArrayEquals("the shared GET block stays as it is", new byte[]{1}, StdParams_v4.GET);

		assertArrayEquals(hex("01 F6 00 37 4B"), p3000.getCommandToSend((byte) 0xF6, null, null, null));
		assertArrayEquals(hex("01 E3 04 00 00 1E 01 2C 51"),
				p3000.getCommandToSend((byte) 0xE3, new byte[]{0}, hex("00 1E"), new byte[]{1}));

		assertArrayEquals(hex("04 0A 00 A7 22"), legic.getCommandToSend((byte) 0x0A, null, new byte[]{0}, null));
	}

	@Test
	public void v4AnswerIsCheckedAndParsed() throws Exception {
		byte[] a = hex("02 19 00 17 00 01 01 01 10 55 01 30 00 E2 E3 E4 E5 E6 E7 E8 E9 EA EB EC ED EA C5");
		// The three extra zero bytes sit behind the frame, so length and extraction must stop at
		// the frame's own end.
		byte[] buf = java.util.Arrays.copyOf(a, a.length + 3); // the start of a next frame behind it
		seqIs(0x19);
		// After 3 bytes the length is not yet known (-1); after 4 it is 27, the whole frame.
		assertEquals(-1, ProtocolFunctions.getAnswerLength(buf, 3, false));
		assertEquals(27, ProtocolFunctions.getAnswerLength(buf, 4, false));
		// With 26 of the 27 bytes present, the answer is incomplete and null is returned.
		assertNull(ProtocolFunctions.getAnswerBytes(buf, 26, false, false));
		assertArrayEquals(a, ProtocolFunctions.getAnswerBytes(buf, buf.length, false, false));
		assertEquals(0, v4.getResultByte(a));
		assertArrayEquals(hex("01 01 01 10 55 01 30 00 E2 E3 E4 E5 E6 E7 E8 E9 EA EB EC ED"), v4.getDataBytes(a));
		// An answer frame without data yields an empty array, not null.
		assertEquals(0, v4.getDataBytes(crc(true, hex("02 19 00 03 24 00 00"))).length);

		// Flipping one payload bit breaks the CRC; it is flipped back before the sequence check.
		a[10] ^= 1;
		try {
			ProtocolFunctions.getAnswerBytes(a, a.length, false, false);
			fail("CRC error expected");
		} catch (AnswerCrcErrorException expected) {
		}
		a[10] ^= 1;
		// The counter moves past the number this answer carries, so the answer no longer matches
		// the last request.
		seqIs(0x1A);
		try {
			ProtocolFunctions.getAnswerBytes(a, a.length, false, false);
			fail("sequence error expected");
		} catch (AnswerSeqNumErrorException expected) {
		}
		// When the last argument is true, only the sequence check is skipped; the CRC still has to
		// be correct.
		assertArrayEquals("a pushed frame's SEQ is not checked", a, ProtocolFunctions.getAnswerBytes(a, a.length, false, true));
	}

	@Test
	public void answer3000WithAndWithoutBluetoothSeqPrefix() throws Exception {
		byte[] a = crc(true, hex("01 F6 09 00 01 E2 40 A8 11 02 05 1A 00 00"));
		assertEquals(14, ProtocolFunctions.getAnswerLength(a, 4, false));
		assertArrayEquals(a, ProtocolFunctions.getAnswerBytes(a, a.length, false, false));
		assertEquals(0, p3000.getResultByte(a));
		assertArrayEquals(hex("01 E2 40 A8 11 02 05 1A"), p3000.getDataBytes(a));
		byte[] noTag = crc(true, hex("01 C8 01 24 00 00"));
		assertEquals(0x24, p3000.getResultByte(noTag));
		assertEquals(0, p3000.getDataBytes(noTag).length);

		// getSeqNumUpdatedCmd appends the new sequence number behind the unchanged request.
		byte[] request = ProtocolFunctions.getSeqNumUpdatedCmd(hex("01 F6 00 37 4B"), true);
		byte seq = ProtocolFunctions.getSeqNum();
		assertArrayEquals(hex("01 F6 00 37 4B"), java.util.Arrays.copyOf(request, 5));
		assertEquals(seq, request[5]);
		byte[] prefixed = new byte[a.length + 1];
		prefixed[0] = seq;
		System.arraycopy(a, 0, prefixed, 1, a.length);
		// The answer prefixed with that sequence byte counts one byte more, 15, and extraction
		// strips the prefix.
		assertEquals(15, ProtocolFunctions.getAnswerLength(prefixed, 4, false));
		assertArrayEquals(a, ProtocolFunctions.getAnswerBytes(prefixed, prefixed.length, false, false));
		// A prefix that differs from the last sequence number gives null, not an exception.
		prefixed[0]++;
		assertNull("an answer to an older request is dropped", ProtocolFunctions.getAnswerBytes(prefixed, prefixed.length, false, false));

		a[5] ^= 1;
		try {
			ProtocolFunctions.getAnswerBytes(a, a.length, false, false);
			fail("CRC error expected");
		} catch (AnswerCrcErrorException expected) {
		}
	}

	@Test
	public void legicAnswerDirectAndInsideAV4Answer() throws Exception {
		// crc(false, ...) writes the LEGIC CRC with the high byte first.
		byte[] a = crc(false, hex("06 0A 00 04 04 00 00"));
		assertEquals(7, ProtocolFunctions.getAnswerLength(a, 4, true));
		assertArrayEquals(a, ProtocolFunctions.getAnswerBytes(a, a.length, true, false));
		assertEquals(0, legic.getResultByte(a));
		assertArrayEquals(hex("04 04"), legic.getDataBytes(a));
		try {
			// The same frame with a low-byte-first CRC is rejected.
			ProtocolFunctions.getAnswerBytes(crc(true, a.clone()), a.length, true, false);
			fail("CRC (low byte first) error expected");
		} catch (AnswerCrcErrorException expected) {
		}

		// Total length 14: five header bytes, the seven-byte LEGIC frame, and two bytes at the end
		// for the v4 CRC written below.
		byte[] outer = new byte[a.length + 7];
		System.arraycopy(hex("02 30 00 0A 00"), 0, outer, 0, 5);
		System.arraycopy(a, 0, outer, 5, a.length);
		// The data of the v4 answer is the embedded LEGIC frame, which parses like a direct one.
		byte[] inner = v4.getDataBytes(crc(true, outer));
		assertArrayEquals(a, inner);
		assertArrayEquals(hex("04 04"), legic.getDataBytes(inner));
	}
}
