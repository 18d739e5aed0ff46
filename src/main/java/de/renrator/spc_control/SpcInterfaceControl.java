/*
 * Runs a serial link to a reader on a background thread and turns what arrives into callbacks.
 * sendSpcRequest only parks one request under a lock. The control thread, started by
 * openCommunicationPort, sends that request, reads, and then either splits the bytes into
 * STX-framed, verified answers or passes them on raw. handleReceived cuts the text into messages
 * by prefix and suffix; messages starting with "H" or "26S" are parsed as heartbeats, which set
 * the reader number, and other messages reach the callback only after a first heartbeat.
 * closeCommunicationPort clears the callback and makes the thread leave its loop.
 */
package de.renrator.spc_control;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.AnswerCrcErrorException;
import de.renrator.exceptions.AnswerSeqNumErrorException;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocols.ProtocolFunctions;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;

import java.util.ArrayList;
import java.util.List;

public class SpcInterfaceControl
{
    //region Controlling Thread
    private final class ControlThread extends Thread
    {
        /**
         * Each pass sends at most one pending request, reads once and then sleeps 100 ms. The loop
         * ends when the port is closed or the link is lost, and after that only a new thread polls
         * again.
         */
        @Override
        public final void run()
        {
            // Lives across passes, so a frame split over several reads is joined before it is
            // checked.
            ArrayList<Byte> rxData = new ArrayList<>();
            while (running)
            {
                if (closed)
                {
                    running = false;
                    continue;
                }
                // While a connect is still in progress nothing is sent or read, and the check
                // repeats every 200 ms.
                if (communication.isConnecting())
                {
                    try
                    {
                        Thread.sleep(200); // wait until connect cycle has ended
                    }
                    catch (InterruptedException e)
                    {
                        InternalDev.devLog(e);
                    }
                    continue;
                }
                // A dropped link ends this thread; only openCommunicationPort starts another.
                if (!communication.isConnected())
                {
                    running = false;
                    continue;
                }

                //region Send SPC-trigger
                try
                {
                    byte[] spcTrigger = null;
                    // Taking and clearing the request in one locked step means each request is
                    // sent once at most. A request whose send throws is logged and not retried.
                    synchronized (lock)
                    {
                        spcTrigger = pendingRequest;
                        pendingRequest = null;
                    }
                    if (spcTrigger != null)
                    {
                        if(useProtocol)
                        {
                            Reader_v4.sendSpcTrigger(communication, spcTrigger);
                        }
                        else
                        {
                            communication.sendOnly(spcTrigger, false);
                        }
                    }
                }
                catch (Exception e)
                {
                    InternalDev.devLog(e);
                }
                //endregion

                //region receive SPC-data and heartbeat
                try
                {
                    byte[] receivedRaw = communication.receiveOnly(false);
                    if (receivedRaw != null)
                    {
                        if (useProtocol)
                        {
                            int i;
                            for (i = 0; i < receivedRaw.length; i++)
                            {
                                //region add received byte to receive-buffer
                                rxData.add(receivedRaw[i]);
                                //endregion
                            }
                            StringBuilder sb = new StringBuilder();
                            for (i = 0; i < rxData.size(); i++)
                            {
                                // Adding 0x100 and dropping the first digit pads each byte to two
                                // hex digits: 0x0A becomes "10a", then "0A".
                                sb.append(' ').append(Integer.toString((rxData.get(i) & 0xFF) + 0x100, 16).substring(1).toUpperCase());
                            }
                            InternalDev.devLog("<<-SPC- " + sb);

                            //region extract complete answers from receive-buffer
                            while (!rxData.isEmpty())
                            {
                                // 2 is STX. Bytes before it cannot start a frame, so they are
                                // discarded one at a time.
                                if (rxData.get(0) != 2)
                                {
                                    //region STX missing, drop bytes until STX
                                    rxData.remove(0);
                                    continue;
                                    //endregion
                                }

                                //region wait until header and complete answer are received
                                if (rxData.size() < 4)
                                {
                                    break;
                                }
                                int expectedLength = ProtocolFunctions.getAnswerLength(copyBytes(rxData, 4), 4, false);
                                // An incomplete frame stays in the buffer, and the loop stops
                                // until more bytes come.
                                if (rxData.size() < expectedLength)
                                {
                                    break;
                                }
                                //endregion

                                //region Verify message
                                int totalAnswerLength;
                                // A CRC or sequence error drops only the leading STX, so the
                                // search restarts at the next 2 byte in the rest of the buffer.
                                try
                                {
                                    byte[] answer = ProtocolFunctions.getAnswerBytes(copyBytes(rxData, expectedLength), expectedLength, false, true);
                                    //region remove verified answer from receive-buffer
                                    if (answer != null)
                                    {
                                        totalAnswerLength = answer.length;
                                        handleReceived(RFIDFunctions_v4.mProtocol_v4.getDataBytes(answer));
                                        // Only the verified answer's own bytes are removed, so
                                        // bytes of a following frame stay for the next round of
                                        // the loop.
                                        rxData.subList(0, totalAnswerLength).clear();
                                    }
                                }
                                catch (AnswerCrcErrorException | AnswerSeqNumErrorException e)
                                {
                                    //region CRC- or sequence-error of received data
                                    rxData.remove(0);
                                    //endregion
                                }
                                //endregion
                            }
                            //endregion
                        }
                        else
                        {
                            // Without the protocol each read is passed on as it came, and message
                            // splitting happens in handleReceived.
                            handleReceived(receivedRaw);
                        }
                    }
                }
                catch (CommunicationPortBusyException e)
                {
                    InternalDev.devLog(e);
                }
                //endregion
                try
                {
                    // The pause paces polling. An interrupt is logged and the loop goes on.
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    InternalDev.devLog(e);
                }
            }
        }
        /**
         * Copies the first length bytes into an array. Callers check the buffer size first, since
         * subList throws when length exceeds it.
         */
        private static byte[] copyBytes(ArrayList<Byte> origin, int length)
        {
            List<Byte> subList = origin.subList(0, length);

            byte[] result = new byte[subList.size()];
            for (int i = 0; i < subList.size(); i++)
            {
                result[i] = origin.get(i);
            }
            return result;
        }

        /**
         * Volatile because openCommunicationPort clears it from another thread to retire an old
         * thread.
         */
        volatile boolean running = true;
    }
    //endregion

    private final CommunicationInterface communication;
    /**
     * Set by the first parsed heartbeat and not cleared by any shown code, so from then on data is
     * passed on, even across close and reopen.
     */
    private boolean heartbeatReceived = false;
    /**
     * Used only without the protocol; it holds text not yet cut into messages between reads.
     */
    private String receiveBuffer = "";
    /**
     * -1 until a heartbeat is parsed. Each later heartbeat overwrites it, and every reported
     * message carries the latest value.
     */
    private int readerId = -1;
    /**
     * Checked by the control thread at the start of each pass, so a close stops it at the next
     * pass.
     */
    private volatile boolean closed = false;
    private ControlThread readerThread = null;
    /**
     * Guards pendingRequest between callers of sendSpcRequest and the control thread.
     */
    private final Object lock = new Object();
    private String dataPrefix = ":";
    private String dataSuffix = "@";
    private final boolean useProtocol;
    /**
     * Holds one request only; a second call before the thread picks it up replaces the first.
     */
    private byte[] pendingRequest;
    /**
     * Handlers copy it to a local first, so a close between the null check and the call cannot
     * cause a null dereference.
     */
    private volatile SpcInterfaceCallback callback;
    /** The caller's callback, set again on each open */
    private final SpcInterfaceCallback openCallback;
    private final String portName;

    /**
     * The port name also goes into GlobalParameters, but each instance opens its own. Protocol
     * checking in the handler is off because this class does its own framing.
     */
    public SpcInterfaceControl(Context context, SpcInterfaceCallback clbk, int communicationType, String portName, boolean withProtocol)
    {
        callback = clbk;
        openCallback = clbk;
        this.portName = portName;
        GlobalParameters.PortName = portName;
        useProtocol = withProtocol;
        communication = new AND_CommHandler(context, communicationType);
        // Only this constructor sets the 500 timeout; the other keeps the handler's default.
        communication.setTimeout(500);
        communication.setDisableProtocolCheck(true);
    }

    /**
     * Works like the other constructor, but with the protocol off and no timeout set.
     */
    public SpcInterfaceControl(Context context, SpcInterfaceCallback clbk, int communicationType, String portName)
    {
        callback = clbk;
        openCallback = clbk;
        this.portName = portName;
        GlobalParameters.PortName = portName;
        useProtocol = false;
        communication = new AND_CommHandler(context, communicationType);
        communication.setDisableProtocolCheck(true);
    }

    //region DataPrefix
    public void setDataPrefix(String prefix)
    {
        dataPrefix = prefix;
    }

    public String getDataPrefix()
    {
        return dataPrefix;
    }
    //endregion

    //region DataSuffix
    public void setDataSuffix(String suffix)
    {
        dataSuffix = suffix;
    }

    public String getDataSuffix()
    {
        return dataSuffix;
    }
    //endregion

    //region BuiltIn communication-stuff
    public boolean getIsCommunicationPortOpen()
    {
        if (communication != null)
            return communication.isConnected();
        return false;
    }

    public boolean getIsCommunicationPortOpening()
    {
        if (communication != null)
            return communication.isConnecting();
        return false;
    }

    /**
     * Clears closed before starting the thread, since a thread that saw closed set would quit at
     * once. It also restores the callback given at construction, undoing a previous close.
     */
    public void openCommunicationPort() throws MssException
    {
        if (communication != null)
        {
            closed = false;
            callback = openCallback;
            // If connect throws, no new thread is started.
            communication.connect(portName);

            // Any previous thread is told to stop. It is not joined and leaves at its next check
            // of running.
            if (readerThread != null)
                readerThread.running = false;
            readerThread = new ControlThread();
            readerThread.start();
        }
    }

    public void closeCommunicationPort()
    {
        // The callback is dropped first so nothing is reported after close. openCommunicationPort
        // sets it again.
        callback = null;
        // The control thread notices this on its next pass and ends its loop.
        closed = true;
        if (communication != null)
        {
            communication.disconnect();
        }
    }

    public CommunicationInterface getCommunicationHandle()
    {
        return communication;
    }

    /**
     * Null or empty text is ignored, and the bytes use the platform's default charset.
     */
    public void sendSpcRequest(String request)
    {
        if (request == null || request.isEmpty())
            return;
        sendSpcRequest(request.getBytes());
    }

    public void sendSpcRequest(byte[] request)
    {
        // With the protocol the bytes are stored as given and framed by Reader_v4 when sent. A
        // null is stored too and clears a pending request.
        if (useProtocol)
        {
            synchronized (lock)
            {
                pendingRequest = request;
            }
            return;
        }
        // Without the protocol a null request is ignored, and the request must hold at least one
        // byte.
        if (request != null)
        {
            byte[] cmdWithStart;
            // Example: "AB" (41 42) becomes 7E 41 42, while a request already starting with 7E is
            // kept as it is.
            if (request[0] != (byte) 0x7E) // insert '~' on first position
            {
                cmdWithStart = new byte[1 + request.length];
                cmdWithStart[0] = (byte) 0x7E;
                System.arraycopy(request, 0, cmdWithStart, 1, request.length);
            }
            else
            {
                cmdWithStart = request;
            }
            synchronized (lock)
            {
                pendingRequest = cmdWithStart;
            }
        }
    }
    //endregion

    //region Handle Received
    private void handleReceived(byte[] receivedRaw)
    {
        if (!useProtocol)
        {
            if (receiveBuffer.length() > 1932735282)
                receiveBuffer = receiveBuffer.substring(1932735281); // trim String length on highly flooded receiver

            // Bytes are decoded with the platform default charset and appended to text left from
            // earlier reads.
            receiveBuffer += new String(receivedRaw);
            if (!dataPrefix.isEmpty())
            {
                int expStart = receiveBuffer.indexOf(dataPrefix); // find first expStart
                if (expStart < 0) // !!! always drop complete buffer if no expStart character is found !!!
                {
                    receiveBuffer = "";
                    return;
                }
                // Quoting makes a prefix such as "." or "|" match literally. split drops trailing
                // empty pieces, so a buffer that ends with the prefix yields no piece after it.
                String[] dataStrings = receiveBuffer.split(java.util.regex.Pattern.quote(dataPrefix));
                // One piece means the only prefix sits at the very end, after the text. Example:
                // "XY@:" with prefix ":" and suffix "@" reports "XY" and leaves ":" in the buffer.
                if (dataStrings.length == 1)
                {
                    int expEnd = dataStrings[0].indexOf(dataSuffix);
                    // A suffix at position 0 also counts as not found, so the buffer is kept
                    // unchanged.
                    if (expEnd <= 0) // wait if no end character was found
                        return;
                    // delete part of buffer that has been evaluated (the prefix after it stays)
                    receiveBuffer = receiveBuffer.substring(expEnd + dataSuffix.length());
                    // Heartbeats, and any data before the first heartbeat, are consumed without a
                    // data callback.
                    if (tryParseHeartbeat(dataStrings[0].substring(0, expEnd)) || !heartbeatReceived)
                        return;
                    SpcInterfaceCallback clbk = callback;
                    if (clbk != null)
                        clbk.spcRawDataReceived(new RawDataReceived(readerId, dataStrings[0].substring(0, expEnd)));
                }
                else // scan datas
                {
                    // Each piece is the text between two prefixes. A piece with no suffix after
                    // its first character is skipped.
                    for (int i = 0; i < dataStrings.length; i++)
                    {
                        // A buffer starting with the prefix splits into an empty first piece,
                        // which is not a message.
                        if (i == 0 && receiveBuffer.startsWith(dataPrefix) && dataStrings[i].isEmpty())
                            continue;
                        // Once a suffix is found, the piece's length plus the prefix length is cut
                        // from the front of the buffer, or the whole buffer if that reaches its
                        // end. Example: ":AB@" gives pieces "" and "AB@", and the second removes 3
                        // + 1 characters, leaving "".
                        int expEnd = dataStrings[i].indexOf(dataSuffix);
                        if (expEnd <= 0) // wait if no end character was found
                            continue;
                        // delete part of buffer that has been evaluated
                        if ((dataStrings[i].length() + dataPrefix.length()) < receiveBuffer.length())
                            receiveBuffer = receiveBuffer.substring(dataStrings[i].length() + dataPrefix.length());
                        else
                            receiveBuffer = "";
                        // Uses the same heartbeat and first-heartbeat filtering as the
                        // single-piece case.
                        if (tryParseHeartbeat(dataStrings[i].substring(0, expEnd)) || !heartbeatReceived)
                            continue;
                        SpcInterfaceCallback clbk = callback;
                        if (clbk != null)
                            clbk.spcRawDataReceived(new RawDataReceived(readerId, dataStrings[i].substring(0, expEnd)));
                    }
                }
            }
            else
            {
                // Without a prefix every message ends at the suffix. Complete messages are taken
                // from the front and any trailing part stays for the next read. An empty message
                // (a suffix at the front) is only removed.
                int expEnd = receiveBuffer.indexOf(dataSuffix);
                // With an empty suffix indexOf returns 0 and would never advance, so the loop is
                // skipped and text only accumulates. Example: "A@B@C" with suffix "@" reports "A"
                // and "B" and keeps "C".
                while (expEnd >= 0 && !dataSuffix.isEmpty())
                {
                    // A heartbeat goes only to the heartbeat callback, and data before the first
                    // heartbeat is dropped.
                    if (expEnd > 0 && !tryParseHeartbeat(receiveBuffer.substring(0, expEnd)) && heartbeatReceived)
                    {
                        SpcInterfaceCallback clbk = callback;
                        if (clbk != null)
                            clbk.spcRawDataReceived(new RawDataReceived(readerId, receiveBuffer.substring(0, expEnd)));
                    }
                    // delete part of buffer that has been evaluated
                    if ((expEnd + dataSuffix.length()) < receiveBuffer.length())
                        receiveBuffer = receiveBuffer.substring(expEnd + dataSuffix.length());
                    else
                        receiveBuffer = "";
                    // Searches again from the new front of the buffer.
                    expEnd = receiveBuffer.indexOf(dataSuffix);
                }
            }
        }
        else
        {
            // Each verified frame holds one message, so prefix and suffix are stripped only where
            // they sit at its ends, and nothing is buffered.
            String data = new String(receivedRaw);
            if (!dataPrefix.isEmpty() && data.startsWith(dataPrefix))
                data = data.substring(dataPrefix.length());
            if (!dataSuffix.isEmpty() && data.endsWith(dataSuffix))
                data = data.substring(0, data.length() - dataSuffix.length());

            if (tryParseHeartbeat(data) || !heartbeatReceived)
                return;
            SpcInterfaceCallback clbk = callback;
            if (clbk != null)
                clbk.spcRawDataReceived(new RawDataReceived(readerId, data));
        }
    }

    /**
     * Returns true only when the text after "H" or "26S" decodes from hex into a heartbeat. In
     * that case the reader number is updated, the heartbeat callback fires and data forwarding is
     * enabled. Any exception, from decoding or from the callback, is swallowed and gives false, so
     * the text is then handled as data.
     */
    private boolean tryParseHeartbeat(String data)
    {
        if (data.startsWith("H"))
        {
            try
            {
                byte[] heartbeat = HelperFunctions.hexStrToBytes(data.substring(1));
                if (heartbeat != null)
                {
                    ReaderHeartbeat hb = new ReaderHeartbeat(heartbeat);
                    readerId = hb.getReaderID();
                    SpcInterfaceCallback clbk = callback;
                    if (clbk != null)
                        clbk.spcReaderHeartbeatReceived(hb);
                    heartbeatReceived = true;
                    return true;
                }
            }
            catch (Exception e)
            {
                // fail silently
            }
        }
        // Also reached after a failed "H" parse, which cannot match here.
        if (data.startsWith("26S"))
        {
            try
            {
                byte[] heartbeat = HelperFunctions.hexStrToBytes(data.substring(3));
                if (heartbeat != null)
                {
                    ReaderHeartbeat hb = new ReaderHeartbeat(heartbeat);
                    readerId = hb.getReaderID();
                    SpcInterfaceCallback clbk = callback;
                    if (clbk != null)
                        clbk.spcReaderHeartbeatReceived(hb);
                    heartbeatReceived = true;
                    return true;
                }
            }
            catch (Exception e)
            {
                // fail silently
            }
        }
        return false;
    }
    //endregion
}
