package de.renrator.communication;

import de.renrator.InternalDev;
import de.renrator.exceptions.AnswerCrcErrorException;
import de.renrator.exceptions.AnswerSeqNumErrorException;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.protocols.ProtocolFunctions;
import de.renrator.utils.HelperFunctions;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Worker thread that does all port I/O while connected. A caller stores one request in
 * pendingRequest, releases requestSignal and waits on responseSignal. The worker leaves the result
 * in lastAnswer. busy refuses new calls while a request is still being processed.
 */
final class ConnectedThread extends Thread {
    private final ComPortInterface port;
    private final AndroidCommLink commHandler;
    private byte[] lastAnswer;
    /**
     * Both semaphores start at zero and are fair. Each request adds one requestSignal permit, and
     * each handled wake-up adds one responseSignal permit.
     */
    private final Semaphore requestSignal = new Semaphore(0, true);
    private final Semaphore responseSignal = new Semaphore(0, true);
    private final Object answerLock = new Object();
    private final Object requestLock = new Object();
    private CommandRequest pendingRequest;
    /**
     * volatile because the worker writes it and caller threads read it.
     */
    private volatile boolean busy = false;

    private int defaultTimeout = 50;
    private byte[] receiveBuffer = new byte[4096];
    /**
     * The current length of this array caps each single port read, because the array is replaced
     * by each read's result.
     */
    private byte[] chunkBuffer = new byte[16];

    ConnectedThread(ComPortInterface port, AND_CommHandler commHandler) {
        this.port = port;
        this.commHandler = commHandler;
        this.busy = false;
        InternalDev.devLog("ConnectedThread. Constructor completed");
    }

    /**
     * Marks the reader connected, sets DTR, waits 100 ms, then handles one request per
     * requestSignal permit until the handler reports disconnecting. On exit it sets
     * reader-connected and disconnecting back to false and frees a caller still waiting.
     */
    @Override
    public final void run() {
        if (port == null)
            return;

        commHandler.setReaderConnected(true);
        try {
            InternalDev.devLog("ConnectedThread. Thread running");

            // The reader gets 100 ms after DTR is set before the first request is handled.
            commHandler.setDTR();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                InternalDev.devLog(ex);
            }


            // -- the real work is done here (loop)

            while (!commHandler.getIsDisconnecting()) {
                try {
                    // -- wait for "TryAcquire" (normal flow) - sendAndReceive or Cancel

                    this.requestSignal.acquire();
                    // cancel() releases requestSignal to end this wait, so disconnecting is
                    // checked before the wake-up is treated as a request.
                    if (this.commHandler.getIsDisconnecting()) {
                        // -- COM Port is diconnecting
                        break;
                    }

                    // -- sendAndReceive was called from outside

                    synchronized (this.answerLock) {
                        // Cleared first so a caller whose request fails or finds no answer reads
                        // null, not the previous answer.
                        this.lastAnswer = null;
                    }

                    this.busy = true;

                    CommandRequest request = null;
                    synchronized (this.requestLock) {
                        if (pendingRequest != null) {
                            // The request is copied and pendingRequest cleared under the lock, so
                            // the next caller can store a new request independently. A null
                            // request, as from cancel(), goes straight to releasing
                            // responseSignal.
                            request = CommandRequest.copyOf(pendingRequest);
                        }
                        pendingRequest = null;
                    }

                    // The label lets a failed write skip receiving with "break processRequest". A
                    // plain break here leaves the outer request loop instead.
                    processRequest:
                    if (request != null) {
                        int maxWaitPeriod = request.getTimeout();

                        if (this.commHandler.getIsDisconnecting()) {
                            // -- COM Port is diconnecting
                            break;
                        }

                        if (request.shouldClearInput()) {
                            // -- Clear In Buffer before SEND //
                            this.port.clearInBuffer();
                        }

                        // -- SEND data to device

                        byte[] requestData = request.getData();
                        if (requestData != null && requestData.length > 0) {
                            // When the write fails, lastAnswer stays null and the caller is
                            // released without an answer.
                            if (!this.port.writeOutBuffer(requestData)) {
                                // -- sending failed: skip receiving, release the caller
                                InternalDev.devLogSentBytes(new byte[]{});
                                break processRequest;
                            }

                            InternalDev.devLogSentBytes(requestData);

                        }

                        if (request.expectsAnswer()) {
                            // -- Wait for DEVICE return-data (if applicable)

                            int receivedLength = 0;
                            // -- invalidate the protocol header of the previous answer
                            this.receiveBuffer[0] = (byte) 0xFF;
                            this.receiveBuffer[1] = (byte) 0xFF;
                            this.receiveBuffer[2] = (byte) 0xFF;
                            this.receiveBuffer[3] = (byte) 0xFF;

                            // --- Determine what is needed to complete the receive ---

                            long startTime = System.currentTimeMillis();

                            int wholeAnswerLen = 0;

                            // Each pass works in one of three modes. In raw mode it takes whatever
                            // is queued. Below 4 bytes it reads the protocol header. Once the
                            // header is in, it reads toward the expected length and tries to
                            // parse. Passes repeat until maxWaitPeriod ms have passed since
                            // startTime.
                            do {
                                // -- wait for confirm answer or normal answer

                                if (this.commHandler.getIsDisconnecting()) {
                                    // -- COM Port is diconnecting
                                    break;
                                }

                                // With protocol checking disabled, one pass takes whatever is
                                // queued, possibly nothing, as the answer. It does not wait for
                                // more data.
                                if (this.commHandler.getDisableProtocolCheck()) {
                                    while (true) {
                                        // -- cycle while there is data in the port
                                        int avail = this.port.getAvailable();
                                        if (avail > 0)
                                        {
                                            // A single read never exceeds the length of
                                            // chunkBuffer.
                                            if (avail > this.chunkBuffer.length) {
                                                avail = this.chunkBuffer.length;
                                            }

                                            if (avail > 0) {
                                                // -- read port and store in receive buffer

                                                this.chunkBuffer = this.port.readInBuffer(avail, 100);
                                                for (byte currentByte : this.chunkBuffer) {
                                                    this.receiveBuffer[receivedLength] = currentByte;
                                                    receivedLength++;
                                                }
                                            } else
                                                break;
                                        } else
                                            break;
                                    }

                                    InternalDev.devLogReceivedBytes(this.receiveBuffer, receivedLength, startTime);
                                    // -- Set last answer
                                    synchronized (this.answerLock) {
                                        this.lastAnswer = HelperFunctions.getSubArray(this.receiveBuffer, receivedLength);
                                    }
                                    break;

                                } else if (receivedLength >= 4) {
                                    // -- protocol header received: determine whole answer length

                                    wholeAnswerLen = ProtocolFunctions.getAnswerLength(this.receiveBuffer, receivedLength, request.isV3Protocol());
                                    InternalDev.devLog("<<-- [Expected length " + wholeAnswerLen + "]");
                                    while (true) {
                                        // -- cycle while there is data in the port

                                        int avail = this.port.getAvailable();
                                        if (avail > 0) {
                                            // -- automatically sets length value to receive
                                            int currentBufferLength = wholeAnswerLen - receivedLength;

                                            // A read never asks for more than the rest of the
                                            // expected answer, so bytes of any following frame
                                            // stay queued. Example: expected 20, have 4, 30
                                            // queued, chunk 16 gives a 16-byte read.
                                            if (currentBufferLength > avail) {
                                                currentBufferLength = avail;
                                            }

                                            if (currentBufferLength > this.chunkBuffer.length) {
                                                currentBufferLength = this.chunkBuffer.length;
                                            }

                                            if (currentBufferLength > 0) {
                                                // -- read port and store in receive buffer

                                                this.chunkBuffer = this.port.readInBuffer(currentBufferLength, 100);
                                                for (byte currentByte : this.chunkBuffer) {
                                                    // -- copy read data into receive buffer

                                                    this.receiveBuffer[receivedLength] = currentByte;
                                                    receivedLength++;
                                                }

                                            } else
                                                break;
                                        } else
                                            break;
                                    }

                                    InternalDev.devLogReceivedBytes(this.receiveBuffer, receivedLength, startTime);

                                    // getAnswerLength returns -1 when the header does not give a
                                    // length. Receiving then stops with no answer.
                                    if (wholeAnswerLen != -1) {
                                        // -- if -1 the answer length could not be determined

                                        try {
                                            // getAnswerBytes returns null while the answer is
                                            // incomplete. A CRC or sequence-number mismatch ends
                                            // receiving and leaves lastAnswer null.
                                            byte[] returnBytesForCurrentCommand = ProtocolFunctions.getAnswerBytes(this.receiveBuffer, receivedLength, request.isV3Protocol(), request.ignoresSeqNum());
                                            if (returnBytesForCurrentCommand != null) {
                                                // -- here, all bytes from current command are in

                                                synchronized (this.answerLock) {

                                                    this.lastAnswer = returnBytesForCurrentCommand;
                                                }
                                                break;
                                            }
                                            // -- answer not complete yet (maybe data is only partially read yet)
                                            // -> wait and try to read again until the timeout has been reached
                                            Thread.sleep(10L);
                                            // continue jumps to the do-while condition, so the
                                            // timeout still bounds the retries.
                                            continue;
                                        } catch (AnswerCrcErrorException ex) {
                                            InternalDev.devLog(ex);
                                            break;
                                        } catch (AnswerSeqNumErrorException ex2) {
                                            InternalDev.devLog(ex2);
                                            break;
                                        }


                                    } else
                                        break;  // give up reading

                                } else
                                    // -- receive up to 4 bytes for protocol-header

                                    while (true) {

                                        int avail = this.port.getAvailable();

                                        // -- determine max. possible bytes, that should be received

                                        int currentBufferLength = 4 - receivedLength;
                                        // The header is 4 bytes. Reads are capped to what is
                                        // queued, so a pass may end with fewer than 4 bytes and
                                        // the next pass continues from there.
                                        if (currentBufferLength <= 0) {
                                            break;
                                        }

                                        if (currentBufferLength > avail) {
                                            currentBufferLength = avail;
                                        }

                                        if (currentBufferLength > 0) {
                                            // -- read Buffer and store in Receive-Buffer
                                            this.chunkBuffer = this.port.readInBuffer(currentBufferLength, 100);

                                            for (byte currentByte : this.chunkBuffer) {
                                                this.receiveBuffer[receivedLength] = currentByte;
                                                receivedLength++;
                                            }
                                        } else
                                            break;  // while (true) ...
                                    }

                                InternalDev.devLogReceivedBytes(this.receiveBuffer, receivedLength, startTime);

                                // -- cycle again until time reached and check for inBuffer
                            } while ((System.currentTimeMillis() - startTime) < maxWaitPeriod);
                        } else {
                            // Ignore Results
                            InternalDev.devLog("<<-- [NO RECEIVE]");
                        }
                    }

                } catch (Exception ex) {
                    // -- exception while receiving data
                    InternalDev.devLog("ConnectedThread. Exception in run");
                    // Any exception ends the worker loop and goes on to the end-of-thread cleanup
                    // below.
                    InternalDev.devLog(ex);
                    break;
                }

                // Also reached for a null request or one that expects no answer, so each handled
                // wake-up releases exactly one responseSignal permit.
                this.busy = false;

                this.responseSignal.release(); // -- release "send and receive" blocking-calling method

            }

        } catch (Exception ex) {
            InternalDev.devLog("ConnectedThread. Exception in run");
            InternalDev.devLog(ex);
        }

        InternalDev.devLog("ConnectedThread. Disconnecting: " + this.commHandler.getIsDisconnecting());

        this.commHandler.setReaderConnected(false);
        // Reset so that a later connection starts out not disconnecting.
        this.commHandler.setDisconnecting(false);  // -- default value //
        // Frees a caller still waiting, e.g. in sendOnly after the port threw on its write.
        this.responseSignal.release();

        InternalDev.devLog("ConnectedThread. COMPLETED");
    }


    /**
     * Callers are serialised on this object. Returns null when the reader is not connected, when
     * the wait times out, or when no valid answer was found. Example: timeout 500 gives a 550 ms
     * wait for the worker.
     */
    final byte[] sendAndReceive(byte[] data, boolean isBtInterface, boolean clearInput, int timeout) throws CommunicationPortBusyException {
        synchronized (this) {

            InternalDev.devLog("sendAndReceive START: " + HelperFunctions.bytesToHexStr(data));
            byte[] answerBytes = null;
            if (this.commHandler.getIsReaderConnected()) {
                // Check if Port is Busy
                if (this.busy) {
                    // busy can still be true if an earlier call timed out while the worker was
                    // still on its request. In that case the new call is refused after a 10 ms
                    // pause rather than queued.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        InternalDev.devLog(ex);
                    }
                    throw new CommunicationPortBusyException();
                } else {
                    synchronized (this.requestLock) {
                        this.pendingRequest = CommandRequest.createSendAndReceive(data, isBtInterface, clearInput, timeout);
                    }
                    dropLeftoverSignals();
                    this.requestSignal.release();

                    try {
                        boolean completed = this.responseSignal.tryAcquire(timeout + 50, TimeUnit.MILLISECONDS);  // +50 -> safety threshold //
                        if (completed) {
                            synchronized (this.answerLock) {
                                answerBytes = this.lastAnswer;
                            }
                        }
                    } catch (Exception ex) {
                        InternalDev.devLog(ex);
                    }
                }
            }

            InternalDev.devLog("sendAndReceive END: " + HelperFunctions.bytesToHexStr(data));

            return answerBytes;
        }
    }

    /**
     * Waits with no time limit. The worker, its end or cancel() ends the wait.
     */
    final synchronized void sendOnly(byte[] data, boolean isBtInterface) throws CommunicationPortBusyException {
        // this method is called to "send only", where no return data is expected

        if (this.commHandler.getIsReaderConnected()) {
            // Check if Port is Busy
            if (this.busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    InternalDev.devLog(ex);
                }
                throw new CommunicationPortBusyException();
            } else {
                synchronized (this.requestLock) {
                    this.pendingRequest = CommandRequest.createSendOnly(data, isBtInterface);
                }
                dropLeftoverSignals();
                this.requestSignal.release();

                try {
                    // wait until the worker thread has processed the send request
                    this.responseSignal.acquire();

                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }
            }
        }
    }

    /**
     * Nothing is written. The worker only collects an answer, within timeout.
     */
    final byte[] receiveOnly(int timeout, boolean clearInput) throws CommunicationPortBusyException {
        synchronized (this) {

            byte[] answerBytes = null;
            if (this.commHandler.getIsReaderConnected()) {
                // Check if Port is Busy
                if (this.busy) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        InternalDev.devLog(ex);
                    }
                    throw new CommunicationPortBusyException();
                } else {
                    synchronized (this.requestLock) {
                        this.pendingRequest = CommandRequest.createReceiveOnly(timeout, clearInput);
                    }
                    dropLeftoverSignals();
                    this.requestSignal.release();

                    try {
                        boolean completed = this.responseSignal.tryAcquire(timeout + 50, TimeUnit.MILLISECONDS);  // +50 -> safety threshold //
                        if (completed) {
                            synchronized (this.answerLock) {
                                answerBytes = this.lastAnswer;
                            }
                        }
                    } catch (Exception ex) {
                        InternalDev.devLog(ex);
                    }
                }
            }
            return answerBytes;
        }
    }

    /**
     * Drops a wake-up or answer left from an earlier call that timed out, so the next call waits
     * for the answer to its own request.
     */
    private void dropLeftoverSignals() {
        this.requestSignal.drainPermits();
        this.responseSignal.drainPermits();
    }

    /**
     * DTR is cleared and the port disconnected before the threads are woken.
     */
    final void cancel() {
        try {
            this.commHandler.clearDTR();

            this.port.disconnect();

            InternalDev.devLog("ConnectedThread. Cancel completed without Exception");

        } catch (Exception ex) {
            InternalDev.devLog(ex);
        }

        try {
            // -- cancel blocking threads on "send and receive"-methods
            synchronized (this.requestLock) {
                this.pendingRequest = null;
            }
            // With no pending request, this wakes the worker. It exits if the handler reports
            // disconnecting, and otherwise handles the wake-up as an empty request.
            this.requestSignal.release();
        } catch (Exception ex) {
            InternalDev.devLog(ex);
        }

        try {
            // Frees a caller blocked in sendOnly, or waiting in sendAndReceive or receiveOnly.
            this.responseSignal.release();
        } catch (Exception ex) {
            InternalDev.devLog(ex);
        }
    }

}
