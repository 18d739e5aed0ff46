package de.renrator.communication;

import de.renrator.protocols.ProtocolFunctions;

/**
 * One job for the ConnectedThread: the bytes to write, whether an answer is awaited and how it is
 * parsed. Frames that start with 0x02 get a fresh SEQ and CRC before sending, 0x01 frames get a
 * SEQ appended on Bluetooth (ProtocolFunctions.getSeqNumUpdatedCmd). Its timeout counts from when the
 * caller made it, as the caller's wait does, so a worker that takes the request late still ends in time.
 */
final class CommandRequest {
    private final byte[] data;
    private final int timeout;
    private final boolean answerExpected;
    private final boolean clearInput;
    /** true: the answer is a LEGIC frame (length byte first) */
    private final boolean v3Protocol;
    /** true: the SEQ of the answer is not checked */
    private final boolean ignoreSeqNum;
    /** when the caller made the request (System.currentTimeMillis) */
    private final long madeAt;

    private CommandRequest(byte[] data, int timeout, boolean answerExpected, boolean clearInput, boolean v3Protocol, boolean ignoreSeqNum, long madeAt) {
        this.data = data;
        this.timeout = timeout;
        this.answerExpected = answerExpected;
        this.clearInput = clearInput;
        this.v3Protocol = v3Protocol;
        this.ignoreSeqNum = ignoreSeqNum;
        this.madeAt = madeAt;
    }

    /**
     * Write the frame, clear the input before, and wait up to timeout ms for the answer.
     * isBtInterface decides whether a 0x01 frame gets a SEQ appended. A frame that starts with
     * neither 0x01 nor 0x02 is a LEGIC frame, and so is its answer.
     */
    static CommandRequest createSendAndReceive(byte[] data, boolean isBtInterface, boolean clearInput, int timeout) {
        boolean v3 = data != null && data.length > 0 && data[0] != 0x01 && data[0] != 0x02;
        return new CommandRequest(sequenced(data, isBtInterface), timeout, true, true, v3, false, System.currentTimeMillis());
    }

    /** Write the frame, await nothing. */
    static CommandRequest createSendOnly(byte[] data, boolean isBtInterface) {
        return new CommandRequest(sequenced(data, isBtInterface), 0, false, false, false, false, System.currentTimeMillis());
    }

    /** Write nothing, wait up to timeout ms for a frame the reader sends on its own; its SEQ is not checked. */
    static CommandRequest createReceiveOnly(int timeout, boolean clearInput) {
        return new CommandRequest(null, timeout, true, clearInput, false, true, System.currentTimeMillis());
    }

    static CommandRequest copyOf(CommandRequest request) {
        return new CommandRequest(request.data == null ? null : request.data.clone(), request.timeout,
                request.answerExpected, request.clearInput, request.v3Protocol, request.ignoreSeqNum, request.madeAt);
    }

    private static byte[] sequenced(byte[] data, boolean isBtInterface) {
        if (data == null || data.length == 0)
            return data;
        return ProtocolFunctions.getSeqNumUpdatedCmd(data.clone(), isBtInterface);
    }

    /** The ms left of the timeout since the caller made the request, at least 0. */
    int getTimeout() {
        return (int) Math.max(0, timeout - (System.currentTimeMillis() - madeAt));
    }

    boolean shouldClearInput() {
        return clearInput;
    }

    byte[] getData() {
        return data;
    }

    boolean expectsAnswer() {
        return answerExpected;
    }

    /** true if the answer is a LEGIC frame (passed on as isV3Protocol) */
    boolean isV3Protocol() {
        return v3Protocol;
    }

    /** true if the SEQ of the answer is not checked (passed on as ignoreSeqNum) */
    boolean ignoresSeqNum() {
        return ignoreSeqNum;
    }
}
