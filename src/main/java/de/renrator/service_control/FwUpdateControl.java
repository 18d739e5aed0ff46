/*
 * Drives a firmware update of a connected reader over a CommunicationInterface and reports every
 * step to a FwUpdateCallback as FwUpdateProcessInfo objects that carry a state and a percentage.
 * initialize() opens the port and starts a search thread. That thread waits for the connection,
 * polls the reader for its identity and, once a reader answers, stores it in readerInfo and calls
 * startUpdate(). startUpdate() launches a second thread that checks compatibility, stops any
 * running script, enters service mode, erases flash, writes and reads back the image in 128-byte
 * pages, writes a marker page, leaves service mode and waits for the reader to return. terminate()
 * stops both threads through flags and then disconnects the shared communication handle.
 */
package de.renrator.service_control;

import android.content.Context;

import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.functions.subfunctions.Service_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.FwUpdateInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Owns one communication handle that both worker threads share. readerInfo is written by the
 * search thread, and updateThread holds at most one update, because startUpdate() refuses to run
 * while it is set.
 */
public class FwUpdateControl
{
    private final CommunicationInterface communication;
    private final FwUpdateInfo updateInfo;
    private final FwUpdateCallback callback;
    private final String portName;

    /**
     * Replaced on every initialize(). stopSearch() only sets a flag, so an earlier search thread
     * may still be finishing when the new one starts.
     */
    private ReaderSearchThread readerSearchThread = null;
    /**
     * Set by the search thread once a reader answers and never cleared in this class.
     */
    private ReaderIDInfo readerInfo;
    private FirmwareUpdater updateThread = null;

    public FwUpdateControl(Context context, FwUpdateInfo updateInfo, FwUpdateCallback callback, int portType, String portName)
    {
        // The port name also goes into a static field that every instance shares; initialize()
        // connects to this instance's own.
        GlobalParameters.PortName = portName;
        this.portName = portName;
        this.updateInfo = updateInfo;
        this.callback = callback;

        // The handle is only built here; connect() is called later, in initialize().
        communication = new AND_CommHandler(context, portType);
    }

    public boolean isConnected()
    {
        return communication.isConnected();
    }
    public boolean isConnecting()
    {
        return communication.isConnecting();
    }

    /**
     * connect() is called first and the search thread only afterwards. That thread polls
     * isConnecting() every 200 ms, so connect may return before the port has settled. A search
     * thread left from an earlier call is told to stop before the new one is created.
     */
    public void initialize() throws MssException
    {
        communication.connect(portName);

        if (readerSearchThread != null)
        {
            readerSearchThread.stopSearch();
            readerSearchThread = null;
        }

        readerSearchThread = new ReaderSearchThread(communication);
        readerSearchThread.start();
    }
    /**
     * Signals both threads and disconnects without waiting for them; each thread reports CANCELLED
     * at its next flag check. Clearing updateThread lets startUpdate() run again after a new
     * initialize(), while readerInfo is left in place.
     */
    public void terminate()
    {
        if (readerSearchThread != null)
            readerSearchThread.stopSearch();

        if (updateThread != null)
            updateThread.cancel();

        updateThread = null;

        communication.disconnect();
    }

    public CommunicationInterface getCommunicationHandle()
    {
        return communication;
    }
    public ReaderIDInfo getReaderInfo() { return readerInfo; }

    /**
     * Runs on the search thread. Each failed precondition throws IllegalStateException, which
     * ReaderSearchThread turns into an ERROR report carrying the message; none of these checks
     * sends anything to the reader.
     */
    private void startUpdate()
    {
        if (!communication.isConnected())
            throw new IllegalStateException("Communication port is closed");
        if (readerInfo == null)
            throw new IllegalStateException("Reader must be found first");
        if (updateThread != null)
            throw new IllegalStateException("Process already started!");

        updateThread = new FirmwareUpdater(communication, updateInfo, readerInfo, callback);
        updateThread.start();
    }

    /**
     * Runs the update once on its own thread and moves the reported percentage through fixed
     * bands: preparation up to 15, erase 15 to 20, writing 20 to 50, read-back 50 to 80 and the
     * completion check 80 to 100.
     */
    private static final class FirmwareUpdater extends Thread
    {
        private final CommunicationInterface communication;
        private final FwUpdateInfo updateInfo;
        private final ReaderIDInfo readerInfo;
        private final FwUpdateCallback callback;

        public FirmwareUpdater(CommunicationInterface communication, FwUpdateInfo updateInfo, ReaderIDInfo readerInfo, FwUpdateCallback callback)
        {
            this.communication = communication;
            this.updateInfo = updateInfo;
            this.readerInfo = readerInfo;
            this.callback = callback;
        }

        /**
         * Written by cancel() from another thread, hence volatile. run() checks it at the top of
         * each loop pass, so a cancel takes effect between pages, not in the middle of one.
         */
        private volatile boolean cancelled = false;
        /**
         * These start values match no real report, so the first report always reaches the
         * callback.
         */
        private int lastPercentage = -1;
        private FwUpdateProcessState lastState = null;

        @Override
        public final void run()
        {
            // An incompatible reader ends the update before any command is sent to it.
            if (!updateInfo.checkCompatibilityWith(readerInfo))
            {
                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR_ReaderNotCompatible, 100, null, "Reader not compatible"));
                return;
            }
            else
                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 3));

            // In the loops below, getData() supplies the bytes and getOffset() supplies the flash
            // address of the first byte; the length of getData() bounds every loop.
            FirmwareData firmware = new FirmwareData(updateInfo.getFwBytes(), callback);

            try
            {
                // A MssException from this read, or from any later reader call that has no catch
                // of its own, jumps to the report after the try block.
                int config = Reader_v4.readEEPROM(communication,(byte)0, 30);

                // Check if it is needed to send a STOP command to the reader
                if ((config & 1) != 0)
                {
                    boolean success = false;

                    // Up to five attempts. An exception counts as a failed attempt, and five
                    // failures end the update with ERROR.
                    for (int i = 5; i > 0; i--)
                    {
                        if (cancelled)
                        {
                            reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                            return;
                        }

                        try
                        {
                            if (Reader_v4.stopScript(communication))
                            {
                                success = true;
                                break;
                            }
                        }
                        catch (Exception e) { }
                    }

                    if (!success)
                    {
                        reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                        return;
                    }

                    reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 6));
                }

                // Same five-attempt pattern as the stop command: enable() returning false or
                // throwing both use up one attempt.
                boolean success = false;

                // Now try to enable the service mode
                for (int i = 5; i > 0; i--)
                {
                    if (cancelled)
                    {
                        reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                        return;
                    }

                    try
                    {
                        if (Service_3000.enable(communication))
                        {
                            success = true;
                            break;
                        }
                    }
                    catch (Exception e) { }
                }

                if (!success)
                {
                    reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                    return;
                }

                // Check transmitted data and prepare memory area
                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.Preparations, 10));
                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory, 15));

                // The erase size starts at 0x30000 bytes and grows in 0x10000 steps until it
                // covers the image. For example, a 0x34000-byte image gives 0x40000, erased as
                // four calls at offsets 0, 0x10000, 0x20000 and 0x30000. Erasing always counts
                // from offset 0, not from getOffset().
                int iGrandTotalBytes = 0x00030000;

                while (iGrandTotalBytes < firmware.getData().length)
                    iGrandTotalBytes += 0x10000;

                int iCurrentOffset = 0;
                int iBytesToErase = iGrandTotalBytes;

                while (iBytesToErase > 0)
                {
                    if (cancelled)
                    {
                        reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                        return;
                    }

                    if (!Service_3000.flashErase(communication, iCurrentOffset))
                    {
                        reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                        return;
                    }

                    iCurrentOffset += 0x10000;
                    iBytesToErase -= 0x10000;

                    // With a 0x40000 total, the first block reports interpolate(15, 20, 0,
                    // 0x40000, 0x10000) = 16.25, and the last block reaches 20.
                    reportProgress(
                            new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory,
                            interpolate(15, 20, 0, iGrandTotalBytes, iCurrentOffset)
                    ));
                }

                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.PreparingMemory, 20));

                int iTotalBytesWritten = 0;
                int iRetries = 5;

                while (iTotalBytesWritten < firmware.getData().length)
                {
                    if (cancelled)
                    {
                        reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                        return;
                    }

                    // Arrays.copyOfRange pads with zero bytes past the end of the source, so every
                    // packet is 128 bytes. A 200-byte image sends bytes 0 to 127, then bytes 128
                    // to 199 followed by 56 zeros.
                    byte[] packet = Arrays.copyOfRange(firmware.getData(), iTotalBytesWritten, iTotalBytesWritten + 128);

                    if (!Service_3000.flashUpdate(communication, (int)firmware.getOffset() + iTotalBytesWritten, packet))
                    {
                        // Retries reset to 5 after each success, so six consecutive failures on
                        // one packet (5 counting down to -1) end the update.
                        iRetries--;

                        if (iRetries < 0)
                        {
                            reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                            return;
                        }

                        // Step back so the same packet is sent again
                        iTotalBytesWritten -= 128;
                    }
                    else
                    {
                        iRetries = 5;
                    }

                    // Reported before the offset advances, so the first report is 20, the first of
                    // this state.
                    reportProgress(new FwUpdateProcessInfo(
                            FwUpdateProcessState.WritingData,
                            interpolate(20, 50, 0, firmware.getData().length, iTotalBytesWritten)));

                    // After a failure this advance cancels the earlier step back, so the offset is
                    // unchanged for the retry.
                    iTotalBytesWritten += 128;
                }

                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.WritingData, 50));

                int iTotalBytesChecked = 0;
                iRetries = 5;

                while (iTotalBytesChecked < firmware.getData().length)
                {
                    if (cancelled)
                    {
                        reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                        return;
                    }

                    // The target is padded the same way as the written packet, so the last page is
                    // compared against exactly what was sent.
                    byte[] target = Arrays.copyOfRange(firmware.getData(), iTotalBytesChecked, iTotalBytesChecked + 128);
                    byte[] current = Service_3000.flashReadPage(communication, (int)firmware.getOffset() + iTotalBytesChecked);

                    if (current == null)
                    {
                        iRetries--;

                        if (iRetries < 0)
                        {
                            reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                            return;
                        }

                        // Step back so the same page is read again
                        iTotalBytesChecked -= 128;
                    }
                    else
                    {
                        // A readable page that differs from the target ends the update at once;
                        // only an unreadable page (null) is retried.
                        if (!HelperFunctions.compareBytes(current, target))
                        {
                            reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                            return;
                        }

                        iRetries = 5;
                    }

                    reportProgress(new FwUpdateProcessInfo(
                            FwUpdateProcessState.CheckingWrittenData,
                            interpolate(50, 80, 0, firmware.getData().length, iTotalBytesChecked)
                    ));

                    iTotalBytesChecked += 128;
                }

                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingWrittenData, 80));

                // Marker page written to flash address 0 once the image is verified: all 0xFF
                // except the first two bytes.
                byte[] packet = new byte[128];
                Arrays.fill(packet, (byte)0xFF);
                packet[0] = 0x01;
                packet[1] = (byte)0xDE;

                iRetries = 5;

                // Five attempts here, one fewer than the write loop allows. iRetries reaching 0
                // ends the loop, and the check below then reports ERROR.
                while (iRetries > 0)
                {
                    if (cancelled)
                    {
                        reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                        return;
                    }

                    if (!Service_3000.flashUpdate(communication, 0, packet))
                        iRetries--;
                    else
                        break;
                }

                if (iRetries <= 0)
                {
                    reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                    return;
                }

                iRetries = 5;

                while (iRetries > 0)
                {
                    if (cancelled)
                    {
                        reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                        return;
                    }

                    // Reads the marker back. A null result uses up one of five attempts, and a
                    // mismatch ends the update immediately.
                    byte[] data = Service_3000.flashReadPage(communication, 0);

                    if (data == null)
                        iRetries--;
                    else if (!HelperFunctions.compareBytes(data, packet))
                    {
                        reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                        return;
                    }
                    else
                        break;
                }

                if (iRetries <= 0)
                {
                    reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                    return;
                }

                // Also 80 percent; reported as the state changes.
                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.TriggeringInternalReaderProcess, 80));

                // Leaves service mode, calls writeEEPROM with 255 and 0xFF, then with 58 and the
                // current date in BCD, and then sets sleep. Any false result falls through to the
                // ERROR report after the try block.
                if (Service_3000.disable(communication) && Reader_3000.writeEEPROM(communication, 255, (byte)0xFF))
                {
                    packet = HelperFunctions.getDateBCD(Calendar.getInstance());

                    if (Reader_3000.writeEEPROM(communication, 58, packet) && Service_3000.setSleep(communication, (byte)1))
                    {
                        // Over Bluetooth, completion is reported at once and the reader's return
                        // is not polled.
                        if (communication.isBtInterface())
                        {
                            reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.COMPLETED, 100));
                            communication.disconnect();
                            return;
                        }

                        communication.setTimeout(1000);

                        // Up to 30 polls with a 500 ms pause after each failure; using them all up
                        // falls through to ERROR. Progress is interpolate(80, 100, 30, 0,
                        // remaining), which equals 100 - 2/3 × remaining: 80 with 30 polls left,
                        // 90 with 15 left and about 99.33 with 1 left.
                        int iRemainingTime = 30;

                        while (iRemainingTime > 0)
                        {
                            if (cancelled)
                            {
                                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                                return;
                            }

                            try
                            {
                                // Any exception from these two reads, not only MssException,
                                // counts as the reader not yet being back.
                                ReaderIDInfo info = Reader_3000.readReaderID(communication);
                                info.setHwInfo(Reader_v4.getHardwareInformation(communication));

                                reportProgress(new FwUpdateProcessInfo(
                                        FwUpdateProcessState.COMPLETED,
                                        100,
                                        info,
                                        info.getReaderID() +  " - HW: " + info.getHwInfo() +  " - FW: " + info.getFwInfo()
                                ));

                                // The only exit that disconnects after the reader has answered
                                // again; the Bluetooth branch disconnects without that check.
                                communication.disconnect();

                                return;
                            }
                            catch (Exception e)
                            {
                                reportProgress(new FwUpdateProcessInfo(
                                        FwUpdateProcessState.CheckingCompletion,
                                        interpolate(80, 100, 30, 0, iRemainingTime))
                                );

                                try
                                {
                                    sleep(500);
                                }
                                catch (InterruptedException ex) { }

                                iRemainingTime--;
                            }
                        }
                    }
                }
            }
            catch (MssException me)
            {
                // Just leave...
            }

            // Reached after a MssException, after any call from the marker step onward returns
            // false, or after the polling runs out. A cancel during those steps is reported as
            // CANCELLED rather than ERROR, and only the ERROR path disconnects here.
            if (cancelled)
                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
            else
            {
                reportProgress(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));

                try
                {
                    communication.disconnect();
                }
                catch (Exception ex) { }
            }
        }


        /**
         * Only sets the flag; run() exits at its next check.
         */
        public final void cancel()
        {
            cancelled = true;
        }

        /**
         * Reports with the same percentage and state as the previous one are dropped. Callback
         * exceptions are swallowed so they cannot stop the update.
         */
        private void reportProgress(FwUpdateProcessInfo info)
        {
            if (info.getProgressPercentage() != lastPercentage || info.getState() != lastState)
            {
                lastPercentage = info.getProgressPercentage();
                lastState = info.getState();

                try
                {
                    if (callback != null)
                        callback.processUpdate(info);
                }
                catch (Exception e) { }
            }
        }

        /**
         * Maps currentVal linearly from the range iSrcMin to iSrcMax onto iRangeStart to
         * iRangeEnd. The source range may run backwards, as it does in the completion countdown,
         * where the scale is 20 / -30.
         */
        private static double interpolate(int iRangeStart, int iRangeEnd, int iSrcMin, int iSrcMax, int currentVal)
        {
            double fNewScale = (double)(iRangeEnd - iRangeStart) / (iSrcMax - iSrcMin);

            return iRangeStart - iSrcMin * fNewScale + fNewScale * currentVal;
        }
    }

    /**
     * Inner, non-static class, so it reads the outer callback, writes readerInfo and calls
     * startUpdate(); the update is therefore started from this thread once a reader answers.
     */
    private final class ReaderSearchThread extends Thread
    {
        /**
         * Cleared by stopSearch() from another thread. It is checked while waiting for the port
         * and before each reader query.
         */
        private volatile boolean running = true;
        private final CommunicationInterface communication;

        ReaderSearchThread(CommunicationInterface comm)
        {
            communication = comm;
        }

        @Override
        public final void run()
        {
            // Wait until port has been opened or failed to open
            while (running)
            {
                // Any state other than connecting ends the wait, including a failed open; the
                // isConnected() check below tells the two cases apart.
                if (!communication.isConnecting())
                {
                    try
                    {
                        if (callback != null)
                            callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.PortOpened, 1));
                    }
                    catch (Exception ex) { }

                    break;
                }
                else
                {
                    try
                    {
                        sleep(200);
                    }
                    catch (InterruptedException ex) { }
                }
            }

            // Reached only when stopSearch() ended the wait, because the break above leaves
            // running true.
            if (!running)
            {
                // Update process stopped, leave now
                try
                {
                    if (callback != null)
                        callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                }
                catch (Exception ex) { }

                return;
            }

            // Lets check if port is really open
            if (communication.isConnected())
            {
                // Port is open. Lets wait until we find a reader
                int iTries = 1;

                // Up to 10 queries: iTries runs from 1 to 10, and the eleventh pass reports ERROR.
                // Each query that finds no reader waits 500 ms, reports CheckingReader at 1
                // percent and counts as one try.
                while (true)
                {
                    if (!running)
                    {
                        // Update process stopped, leave now
                        try
                        {
                            if (callback != null)
                                callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CANCELLED, 100));
                        }
                        catch (Exception ex) { }

                        break;
                    }
                    else if (iTries > 10)
                    {
                        // No reader found, exit with ERROR state
                        try
                        {
                            if (callback != null)
                                callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                        }
                        catch (Exception ex) { }

                        break;
                    }
                    else
                    {
                        // Try to read reader
                        try
                        {
                            // If startUpdate() refuses, the search ends with ERROR and sends no
                            // further reader commands.
                            ReaderIDInfo info = readReaderInfo();

                            if (info != null)
                            {
                                // Stored before the report and before startUpdate(), which refuses
                                // to run while readerInfo is null.
                                readerInfo = info;

                                // Reader FOUND, report!
                                try
                                {
                                    if (callback != null)
                                        callback.processUpdate(new FwUpdateProcessInfo(
                                                FwUpdateProcessState.ReaderFound,
                                                2,
                                                readerInfo,
                                                readerInfo.getReaderID() + " - HW: " + readerInfo.getHwInfo() + " - FW: " + readerInfo.getFwInfo()
                                        ));
                                }
                                catch (Exception e) { }

                                // Start the update thread
                                startUpdate();

                                // The search ends once an update has started; further progress
                                // comes only from FirmwareUpdater's reports.
                                break;
                            }
                            else
                            {
                                // Wait and retry!
                                sleep(500);
                            }
                        }
                        catch (IllegalStateException ise)
                        {
                            try
                            {
                                if (callback != null)
                                    callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100, readerInfo, ise.getMessage()));
                            }
                            catch (Exception ex) { }

                            break;
                        }
                        catch (Exception mse) { }

                        // Also reached after an exception other than IllegalStateException, such
                        // as an interrupted sleep, so that attempt still counts toward the ten.
                        try
                        {
                            if (callback != null)
                                callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.CheckingReader, 1));
                        }
                        catch (Exception ex) { }

                        iTries++;
                    }
                }
            }
            else
            {
                // Communication port is not open, exit with error
                try
                {
                    if (callback != null)
                        callback.processUpdate(new FwUpdateProcessInfo(FwUpdateProcessState.ERROR, 100));
                }
                catch (Exception ex) { }
            }
        }

        final void stopSearch()
        {
            running = false;
        }

        /**
         * Asks for the reader's identity and then for its hardware information. A MssException
         * from either call returns null, which the caller treats as no reader found yet.
         */
        private ReaderIDInfo readReaderInfo()
        {
            try
            {
                ReaderIDInfo info = Reader_v4.getReaderInformation(communication);
                info.setHwInfo(Reader_v4.getHardwareInformation(communication));

                return info;
            }
            catch (MssException ex)
            {
                return null;
            }
        }
    }
}
