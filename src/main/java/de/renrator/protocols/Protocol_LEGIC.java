package de.renrator.protocols;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;

/**
 * Frames of the LEGIC commands.
 * <PRE>
 * request: L OPCODE branch... data... extra... CRC_H CRC_L
 * answer:  L OPCODE STATUS data... CRC_H CRC_L
 * </PRE>
 * L = total length - 1. The CRC covers every byte before it, high byte first
 * (ProtocolFunctions.setCRC16(frame, false)). Over Bluetooth the callers send the LEGIC frame
 * as the data of a v4 frame (group 0x70, LEGIC_Transparent, GET) themselves; the data of that
 * v4 answer is a complete LEGIC answer frame.
 */
public class Protocol_LEGIC extends ProtocolFunctions {
	/**
	 * Builds a request frame.
	 *
	 * @param opcode LEGIC command code
	 * @param branch branch bytes, may be null
	 * @param data   data bytes, may be null
	 * @param extra  further data bytes, may be null
	 * @return the complete frame
	 */
	public byte[] getCommandToSend(byte opcode, byte[] branch, byte[] data, byte[] extra) {
		int total = 2 + Protocol_v4.length(branch) + Protocol_v4.length(data) + Protocol_v4.length(extra) + 2;
		byte[] frame = new byte[total];
		frame[0] = (byte) (total - 1);
		frame[1] = opcode;
		int pos = 2;
		pos = Protocol_v4.copy(branch, frame, pos);
		pos = Protocol_v4.copy(data, frame, pos);
		Protocol_v4.copy(extra, frame, pos);
		setCRC16(frame, false);
		return frame;
	}

	/** Returns the LEGIC status byte of an answer frame (0 = OK). */
	public byte getResultByte(byte[] frame) {
		return frame[2];
	}

	/** Returns the data bytes of an answer frame, empty if there are none. */
	public byte[] getDataBytes(byte[] frame) {
		byte[] result = new byte[Math.max(0, frame.length - 5)];
		System.arraycopy(frame, 3, result, 0, result.length);
		return result;
	}

	/**
	 * Sends the LEGIC frame as it is and returns the LEGIC status and data of the answer. A
	 * non-zero status is returned, not thrown.
	 *
	 * @throws CommunicationException if no answer arrives
	 */
	public CommandAnswerInfo sendAndReceive(CommunicationInterface ci, byte[] frame) throws MssException {
		byte[] answer = ci.sendAndReceive(frame, ci.isBtInterface(), false);
		if (answer == null)
			throw new CommunicationException();
		return new CommandAnswerInfo(getResultByte(answer), getDataBytes(answer));
	}
}
