package de.renrator.protocols;

import de.renrator.InternalDev;
import de.renrator.exceptions.AnswerCrcErrorException;
import de.renrator.exceptions.AnswerSeqNumErrorException;

/**
 * Contains all protocol functions independent of protocol version (v3 or v4)
 */
public class ProtocolFunctions {

	/**
	 * One counter for the whole class, shared by every caller. It stays within 0x10..0xDF.
	 */
	private static int seqNum = 0x10;

	/**
	 * Wraps 0xDF to 0x10. Because callers advance it before using it, the first number sent is
	 * 0x11.
	 */
	private static void advanceSeqNum() {
		seqNum++;
		if (seqNum >= 0xE0)
			seqNum = 0x10;
		if (seqNum < 0x10)
			seqNum = 0x10;
	}

	/**
	 * returns current Seq No.
	 *
	 * @return current seq no.
	 */
	public static byte getSeqNum() {
		// Values 0x80..0xDF come back negative, e.g. 0xC0 as -64. Received bytes are compared as
		// bytes, so they still match.
		return (byte) seqNum;
	}

	/**
	 * returns updated command bytes. the parameter has to contain the whole protocol bytes.
	 * A "seqNum" value is inserted depending on the CMD Type and the parameter "isSeq".
	 * A valid CRC is only in case of an inserted "seqNum" value calculated and inserted.
	 *
	 * @param m        command bytes
	 * @param isSeq    determines if a "seqNum" has to be inserted
	 * @return updated command bytes
	 */
	public static byte[] getSeqNumUpdatedCmd(byte[] m, boolean isSeq) {
		// Only type 0x01 with isSeq and type 0x02 advance the counter. Type 0x01 gets the number
		// appended in a new array, without a CRC. Type 0x02 is changed in place: index 1 gets the
		// number and the last two bytes a new CRC. An empty m throws
		// ArrayIndexOutOfBoundsException.
		byte[] tmp;
		byte msgType = m[0];
		if ((msgType == (byte) 0x01) && (isSeq == true)) {
			tmp = new byte[m.length + 1];
			advanceSeqNum();
			System.arraycopy(m, 0, tmp, 0, m.length);
			tmp[tmp.length - 1] = getSeqNum();
			return tmp;
		} else if (msgType == (byte) 0x02) {
			advanceSeqNum();
			tmp = m;
			tmp[1] = getSeqNum();
			setCRC16(tmp);
		} else
			tmp = m;
		return tmp;
	}

	/**
	 * 33800 is 0x8408. The CRC starts at 0xFFFF with no final XOR, covers all but the last two
	 * bytes and writes into them. lowHi puts the low byte first. This must stay identical to the
	 * loop in checkCRC16.
	 */
	protected static void setCRC16(byte[] b, boolean lowHi) {
		int crc, feed;

		// reflected CCITT polynomial (0x1021)
		int crcPolynom = 33800;

		crc = 0xFFFF;
		for (int i = 0; i < (b.length - 2); i++) {
			crc = crc ^ (b[i] & 0x00FF);
			for (int n = 0; n < 8; n++) {
				feed = crc & 0x0001;
				crc = (crc >> 1) & 0x7FFF;
				if (feed != 0)
					crc = crc ^ crcPolynom;
			}
		}
		if (lowHi == true) {
			b[b.length - 2] = (byte) (crc & 0xFF);
			b[b.length - 1] = (byte) ((crc >> 8) & 0xFF);
		} else {
			b[b.length - 2] = (byte) ((crc >> 8) & 0xFF);
			b[b.length - 1] = (byte) (crc & 0xFF);
		}
	}

	protected static void setCRC16(byte[] b) {
		setCRC16(b, true);
	}

	/**
	 * check CRC of parameter. CRC is valid, if function returns true.
	 *
	 * @param b	 byte array (incl. CRC values)
	 * @return  CRC is valid
	 */
	public static boolean checkCRC16(byte[] b, boolean lh) {
		// lh works as in setCRC16: true expects the low byte at b.length - 2.
		int crc, feed;
		// reflected CCITT polynomial (0x1021)
		int crcPolynom = 33800;

		crc = 0xFFFF;
		for (int i = 0; i < (b.length - 2); i++) {
			crc = crc ^ (b[i] & 0x00FF);
			for (int n = 0; n < 8; n++) {
				feed = crc & 0x0001;
				crc = (crc >> 1) & 0x7FFF;
				if (feed != 0)
					crc = crc ^ crcPolynom;
			}
		}
		if (lh) {
			if (((byte) (crc & 0xFF)) != b[b.length - 2])
				return false;
			return ((byte) ((crc >> 8) & 0xFF)) == b[b.length - 1];
		} else {
			if (((byte) (crc & 0xFF)) != b[b.length - 1])
				return false;
			return ((byte) ((crc >> 8) & 0xFF)) == b[b.length - 2];
		}
	}

	public static boolean checkCRC16(byte[] b) {
		return checkCRC16(b, true);
	}

	/**
	 * Returns expected frame length from answers header fields
	 *
	 * @param answerCache	pointer to beginning of the frame buffer
	 * @param rxBufferSize	number of bytes currently in the frame buffer
	 * @param isV3Protocol	guideline regarding protocol version (false = Protocol v4)
	 * @return  expected frame length
	 */
	public static int getAnswerLength(byte[] answerCache, int rxBufferSize, boolean isV3Protocol) {
		// Returns -1 until four bytes are in, and for a v4 frame whose second byte is not 0x01.
		// Examples: 0x01 frame with length byte 3 gives 8; 0x02 frame with length bytes 0x00 0x10
		// gives 20; v4 frame with byte 3 = 3 gives 9, including the leading seq no.; other v3
		// frames with first byte 7 give 8. These rules must match getAnswerBytes.
		if (rxBufferSize < 4) {
			return -1;
		}
		if (answerCache[0] == (byte) 0x01) {
			return (answerCache[2] & 0xFF) + 5;
		}
		if (answerCache[0] == (byte) 0x02) {
			return (((answerCache[2] & 0xFF) << 8) + (answerCache[3] & 0xFF)) + 4;
		}
		if (!isV3Protocol) {
			if (answerCache[1] == (byte) 0x01) {
				return (answerCache[3] & 0xFF) + 6;
			}
			return -1;
		}
		return (answerCache[0] & 0xFF) + 1;
	}

	/**
	 * Returns the received frame extracted from the frame buffer. If the frame buffer holds fewer bytes than the expected frame length, returns null
	 *
	 * @param answerCache	pointer to beginning of the frame buffer
	 * @param rxBufferSize	number of bytes currently in the frame buffer
	 * @param isV3Protocol	guideline regarding protocol version (false = Protocol v4)
	 * @param ignoreSeqNum	guideline regarding ignoring seqNum
	 * @return  received frame
	 * @throws	AnswerCrcErrorException
	 * @throws	AnswerSeqNumErrorException
	 */
	public static byte[] getAnswerBytes(byte[] answerCache, int rxBufferSize, boolean isV3Protocol, boolean ignoreSeqNum) throws
		AnswerCrcErrorException, AnswerSeqNumErrorException {
		byte[] payload, frame = null;
		int frameLength = 0, headerLen = 0;
		int payloadLen, answerMsgType;
		if (rxBufferSize < 4) {
			return null;
		}
		if (answerCache[0] == (byte) 0x01) {
			frameLength = (answerCache[2] & 0xFF) + 5;
		}
		else if (answerCache[0] == (byte) 0x02) {
			frameLength = (((answerCache[2] & 0xFF) << 8) + (answerCache[3] & 0xFF)) + 4;
		}
		else if (!isV3Protocol) {
			// leading seq no. byte is stripped from the frame
			headerLen = 1;
			frameLength = (answerCache[3] & 0xFF) + 6;
		}
		else {
			frameLength = (answerCache[0] & 0xFF) + 1;
		}
		// Null here means wait for more bytes.
		if (rxBufferSize < frameLength) {
			InternalDev.devLog("   [Not enough bytes " + rxBufferSize + " / " + frameLength + "]");
			return null;
		}
		if (headerLen != 0) {
			// A v4 frame whose leading byte is not the last number sent yields null, not an
			// exception. An accepted frame is one byte shorter than what it took in answerCache.
			if (ignoreSeqNum || answerCache[0] == getSeqNum()) {
				payloadLen = frameLength - headerLen;
				payload = new byte[payloadLen];
				System.arraycopy(answerCache, headerLen, payload, 0, payloadLen);
			} else {
				payload = null;
			}
		} else {
			payload = new byte[frameLength];
			System.arraycopy(answerCache, 0, payload, 0, frameLength);
		}
		if (payload != null) {
			answerMsgType = payload[0];
			if (answerMsgType == (byte) 0x01) {
				if (!checkCRC16(payload)) {
					throw new AnswerCrcErrorException();
				}
				frame = payload;
			} else if (answerMsgType == (byte) 0x02) {
				// The CRC is checked before the seq no., so a damaged frame reports a CRC error.
				if (!checkCRC16(payload)) {
					throw new AnswerCrcErrorException();
				}
				if (!ignoreSeqNum && payload[1] != getSeqNum()) {
					InternalDev.devLog("   [SeqNo ERROR! " + payload[1] + " != " + getSeqNum() + "]");
					throw new AnswerSeqNumErrorException();
				}
				frame = payload;
			} else if (isV3Protocol) {
				if (!checkCRC16(payload, false)) {
					throw new AnswerCrcErrorException();
				}
				frame = payload;
			}
		}
		// Also null when a v4 payload starts with neither 0x01 nor 0x02.
		return frame;
	}
}
