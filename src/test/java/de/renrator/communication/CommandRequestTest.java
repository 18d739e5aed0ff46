/*
 * Checks, for each kind of frame, the bytes CommandRequest hands to the transport and the flags
 * that tell the transport whether to wait, clear input, check the SEQ and parse the answer as
 * LEGIC.
 */
package de.renrator.communication;

import de.renrator.protocols.ProtocolFunctions;
import org.junit.Test;

import static org.junit.Assert.*;

/** What the transport writes for each frame kind and how it is told to parse the answer. */
public class CommandRequestTest {

	@Test
	public void framesAreSequencedByKind() {
		// A frame starting 0x02 gets the current sequence number written into byte 1 and a
		// recomputed CRC16, and this happens in a new array, because the caller's byte 1 must
		// still read 0xAA afterwards.
		byte[] v4 = {0x02, (byte) 0xAA, 0x00, 0x07, 0x10, 0x14, (byte) 0xFF, 0x10, 0x01, 0x14, (byte) 0xD5};
		CommandRequest r = CommandRequest.createSendAndReceive(v4, false, false, 500);
		byte[] sent = r.getData();
		assertEquals(ProtocolFunctions.getSeqNum(), sent[1]);
		assertTrue(ProtocolFunctions.checkCRC16(sent));
		assertEquals("the caller's frame stays as it is", (byte) 0xAA, v4[1]);
		assertTrue(r.expectsAnswer() && r.shouldClearInput());
		assertFalse(r.isV3Protocol() || r.ignoresSeqNum());

		// A frame starting 0x01 goes out unchanged when the Bluetooth flag is false; with it true
		// the frame grows from 5 to 6 bytes.
		byte[] f3000 = {0x01, (byte) 0xF6, 0x00, 0x37, 0x4B};
		assertArrayEquals(f3000, CommandRequest.createSendAndReceive(f3000, false, false, 500).getData());
		sent = CommandRequest.createSendAndReceive(f3000, true, false, 500).getData();
		assertEquals(6, sent.length);
		assertEquals("Bluetooth appends the SEQ", ProtocolFunctions.getSeqNum(), sent[5]);

		byte[] legic = {0x04, 0x0A, 0x00, (byte) 0xA7, 0x22};
		r = CommandRequest.createSendAndReceive(legic, true, false, 500);
		assertArrayEquals(legic, r.getData());
		assertTrue("a LEGIC answer is parsed as such", r.isV3Protocol());

		// A receive-only request sends nothing and keeps the input, which may already hold the
		// frame the reader pushed.
		r = CommandRequest.createReceiveOnly(500, false);
		assertNull(r.getData());
		assertTrue("a pushed frame's SEQ is not checked", r.expectsAnswer() && r.ignoresSeqNum());
		assertFalse(r.shouldClearInput() || r.isV3Protocol());
	}
}
