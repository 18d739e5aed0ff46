package de.renrator.protocols;

/**
 * Frames of the protocol v4.
 * <PRE>
 * request: 02 SEQ LEN_H LEN_L GROUP CMD0 CMD1 params... data... CRC_L CRC_H
 * answer:  02 SEQ LEN_H LEN_L RESULT data... CRC_L CRC_H
 * </PRE>
 * LEN counts the bytes after the 4-byte header, CRC included (total = LEN + 4). The CRC covers
 * every byte before it (ProtocolFunctions.setCRC16). The answer echoes the request's SEQ.
 */
public class Protocol_v4 extends ProtocolFunctions {
	/**
	 * Builds a request frame with a fresh SEQ and CRC.
	 *
	 * @param group  command group, e.g. 0x10 reader, 0x30 UHF, 0x50 HF, 0x70 LEGIC
	 * @param cmd    the command bytes (a CMDList_v4 entry)
	 * @param params parameter bytes (e.g. StdParams_v4.GET), may be null
	 * @param data   data bytes, may be null
	 * @return the complete frame
	 */
	public byte[] getCommandToSend(byte group, byte[] cmd, byte[] params, byte[] data) {
		int len = 1 + length(cmd) + length(params) + length(data) + 2;
		byte[] frame = new byte[len + 4];
		frame[0] = 0x02;
		frame[2] = (byte) (len >> 8);
		frame[3] = (byte) len;
		frame[4] = group;
		int pos = 5;
		pos = copy(cmd, frame, pos);
		pos = copy(params, frame, pos);
		copy(data, frame, pos);
		return getSeqNumUpdatedCmd(frame, true);
	}

	/** Returns the result byte of an answer frame (0 = OK). */
	public byte getResultByte(byte[] frame) {
		return frame[4];
	}

	/** Returns the data bytes of an answer frame, empty if there are none. */
	public byte[] getDataBytes(byte[] frame) {
		byte[] data = new byte[Math.max(0, frame.length - 7)];
		System.arraycopy(frame, 5, data, 0, data.length);
		return data;
	}

	static int length(byte[] part) {
		return part == null ? 0 : part.length;
	}

	static int copy(byte[] part, byte[] frame, int pos) {
		if (part == null)
			return pos;
		System.arraycopy(part, 0, frame, pos, part.length);
		return pos + part.length;
	}
}
