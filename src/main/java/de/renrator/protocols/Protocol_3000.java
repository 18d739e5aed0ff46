package de.renrator.protocols;

/**
 * Frames of the protocol 3000.
 * <PRE>
 * request: 01 CMD N p0... p1... p2... CRC_L CRC_H    N = |p0| + |p1| + |p2|
 * answer:  01 CMD N STATUS data... CRC_L CRC_H       N = 1 + |data|
 * </PRE>
 * Total length = N + 5. The CRC covers every byte before it (ProtocolFunctions.setCRC16).
 * Over Bluetooth the transport appends a SEQ byte after the CRC, and the reader answers with
 * that byte in front of the frame, which the transport strips.
 */
public class Protocol_3000 extends ProtocolFunctions {
	/**
	 * Builds a request frame.
	 *
	 * @param cmd command code
	 * @param p0  first parameter bytes, may be null
	 * @param p1  second parameter bytes, may be null
	 * @param p2  third parameter bytes, may be null
	 * @return the complete frame
	 */
	public byte[] getCommandToSend(byte cmd, byte[] p0, byte[] p1, byte[] p2) {
		int n = Protocol_v4.length(p0) + Protocol_v4.length(p1) + Protocol_v4.length(p2);
		byte[] frame = new byte[n + 5];
		frame[0] = 0x01;
		frame[1] = cmd;
		frame[2] = (byte) n;
		int pos = 3;
		pos = Protocol_v4.copy(p0, frame, pos);
		pos = Protocol_v4.copy(p1, frame, pos);
		Protocol_v4.copy(p2, frame, pos);
		setCRC16(frame);
		return frame;
	}

	/** Returns the status byte of an answer frame (0 = OK). */
	public byte getResultByte(byte[] frame) {
		return frame[3];
	}

	/** Returns the data bytes of an answer frame, empty if there are none. */
	public byte[] getDataBytes(byte[] frame) {
		byte[] data = new byte[Math.max(0, frame.length - 6)];
		System.arraycopy(frame, 4, data, 0, data.length);
		return data;
	}
}
