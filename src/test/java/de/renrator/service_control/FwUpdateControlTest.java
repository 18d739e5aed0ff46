/*
 * Each test connects readers through Host, builds an FwUpdateControl from a parsed firmware file
 * with a listener that feeds a queue, and checks the reports and the reader's flash. update drains
 * the queue until a state at or after COMPLETED arrives and then calls terminate. It can also
 * terminate early when a chosen state arrives. states reduces the reports to their sequence of
 * distinct states. Host is set up before each test and unplugged after it, so readers never carry
 * over between tests.
 */
package de.renrator.service_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.renrator.exceptions.MssException;
import de.renrator.host.Host;
import de.renrator.utils.FwUpdateInfo;
import de.renrator.utils.HelperFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.reader.ReaderState;
import standin.reader.StandInReader;

/** A firmware update over USB into the stand-in reader's flash, from the sample firmware file. */
@RunWith(RobolectricTestRunner.class)
public class FwUpdateControlTest
{
    /** A reader of the hardware the sample firmware is made for (B3.01). */
    private static final String B3_READER = "reader-id: 654321\nhardware: B3 01\nfirmware: 01 00 00\n";

    @Before
    public void setUp()
    {
        // Permissions are granted, so the control can open the reader's port.
        Host.setUp(true);
    }

    @After
    public void tearDown()
    {
        // Removes every reader the test plugged or paired.
        Host.unplugAll();
    }

    private static byte[] sampleFile() throws Exception
    {
        // The sample file is read again on each call, from the resources beside this class.
        try (InputStream in = FwUpdateControlTest.class.getResourceAsStream("sample-firmware.rff"))
        {
            return in.readAllBytes();
        }
    }

    private static StandInReader reader(String state) throws Exception
    {
        // The reader starts in the state parsed from the given text.
        return new StandInReader(ReaderState.load(new ByteArrayInputStream(state.getBytes(StandardCharsets.US_ASCII))));
    }

    /** Plugs the reader in, runs the update as a caller does and returns the reports up to the final one; terminates at cancelAt and at the end. */
    private static List<FwUpdateProcessInfo> update(StandInReader reader, FwUpdateProcessState cancelAt) throws Exception
    {
        // The reader is plugged in before the control is built and initialized.
        Host.plugUsb(reader);
        BlockingQueue<FwUpdateProcessInfo> queue = new LinkedBlockingQueue<>();
        FwUpdateControl control = new FwUpdateControl(RuntimeEnvironment.getApplication(), new FwUpdateInfo(sampleFile()), queue::add, 4, "");
        control.initialize();
        List<FwUpdateProcessInfo> reports = new ArrayList<>();
        while (true)
        {
            // Waits up to 60 s for each report; a timeout fails with the number of reports
            // received so far.
            FwUpdateProcessInfo info = queue.poll(60, TimeUnit.SECONDS);
            assertNotNull("no final state; got " + reports.size() + " reports", info);
            reports.add(info);
            // Passing null for cancelAt runs the update without an early terminate.
            if (info.getState() == cancelAt)
                control.terminate();
            // The enum's declaration order decides the end: any state declared at or after
            // COMPLETED stops the loop.
            if (info.getState().compareTo(FwUpdateProcessState.COMPLETED) >= 0)
            {
                control.terminate();
                return reports;
            }
        }
    }

    /**
     * Consecutive repeats collapse into one entry, so a run of WritingData reports with growing
     * percentages counts as a single WritingData.
     */
    private static List<FwUpdateProcessState> states(List<FwUpdateProcessInfo> reports)
    {
        List<FwUpdateProcessState> states = new ArrayList<>();
        for (FwUpdateProcessInfo info : reports)
            if (states.isEmpty() || states.get(states.size() - 1) != info.getState())
                states.add(info.getState());
        return states;
    }

    @Test
    public void updateWritesTheFirmwareIntoTheFlash() throws Exception
    {
        StandInReader reader = reader(B3_READER);
        List<FwUpdateProcessInfo> reports = update(reader, null);

        assertEquals(Arrays.asList(FwUpdateProcessState.PortOpened, FwUpdateProcessState.ReaderFound, FwUpdateProcessState.Preparations,
                FwUpdateProcessState.PreparingMemory, FwUpdateProcessState.WritingData, FwUpdateProcessState.CheckingWrittenData,
                FwUpdateProcessState.TriggeringInternalReaderProcess, FwUpdateProcessState.COMPLETED), states(reports));
        // Progress never goes down from one report to the next, and the final report stands at
        // 100.
        for (int i = 1; i < reports.size(); i++)
            assertTrue(reports.get(i).getProgressPercentage() >= reports.get(i - 1).getProgressPercentage());
        assertEquals(100, reports.get(reports.size() - 1).getProgressPercentage());

        byte[] firmware = new FwUpdateInfo(sampleFile()).getFwBytes();
        // The flash is compared with the firmware byte for byte, so its size must equal the image
        // length.
        byte[] flash = new byte[reader.state().flash.size()];
        for (int i = 0; i < flash.length; i++)
            flash[i] = reader.state().flash.get(i);
        assertArrayEquals(firmware, flash);
    }

    @Test
    public void firmwareForOtherHardwareIsNotWritten() throws Exception
    {
        // The default reader has different hardware, so the update must stop before anything
        // reaches the flash.
        StandInReader reader = StandInReader.fromDefaultFile(); // HW A8.11
        List<FwUpdateProcessInfo> reports = update(reader, null);

        assertEquals(FwUpdateProcessState.ERROR_ReaderNotCompatible, reports.get(reports.size() - 1).getState());
        assertTrue(reader.state().flash.isEmpty());
    }

    @Test
    public void cancelStopsTheUpdateBeforeTheFirmwareIsMarkedValid() throws Exception
    {
        StandInReader reader = reader(B3_READER);
        // terminate is called at the first WritingData report.
        List<FwUpdateProcessInfo> reports = update(reader, FwUpdateProcessState.WritingData);

        assertEquals(FwUpdateProcessState.CANCELLED, reports.get(reports.size() - 1).getState());
        // A null at index 0 shows that the page holding the marker was never written.
        assertNull(reader.state().flash.get(0)); // the marker page is written last
    }

    /** initialize() again during the update: its search ends once it finds the reader, and the update completes. */
    @Test
    public void initializeAgainDuringTheUpdateSearchesOnce() throws Exception
    {
        Host.plugUsb(reader(B3_READER));
        BlockingQueue<FwUpdateProcessInfo> queue = new LinkedBlockingQueue<>();
        FwUpdateControl control = new FwUpdateControl(RuntimeEnvironment.getApplication(), new FwUpdateInfo(sampleFile()), queue::add, 4, "");
        control.initialize();
        int found = 0;
        boolean again = false;
        // Runs until COMPLETED; the second initialize is made only once, at the first WritingData
        // report.
        for (FwUpdateProcessInfo info = null; info == null || info.getState() != FwUpdateProcessState.COMPLETED; )
        {
            info = queue.poll(60, TimeUnit.SECONDS);
            assertNotNull(info);
            found += info.getState() == FwUpdateProcessState.ReaderFound ? 1 : 0;
            if (info.getState() == FwUpdateProcessState.WritingData && !again)
                control.initialize();
            again |= info.getState() == FwUpdateProcessState.WritingData;
        }
        // One ReaderFound per initialize: the second search ends as soon as it finds the reader.
        assertEquals(2, found);
        control.terminate();
    }

    /** Each control connects to its own port, though another one was made since. */
    @Test
    public void eachControlFindsTheReaderOnItsOwnPort() throws Exception
    {
        // The two BLE readers have different IDs, so the reported ID shows which port the control
        // used.
        Host.pairBle("iID A", "00:11:22:33:44:66", StandInReader.fromDefaultFile());
        Host.pairBle("iID B", "00:11:22:33:44:77", reader(B3_READER));
        BlockingQueue<FwUpdateProcessInfo> queue = new LinkedBlockingQueue<>();
        FwUpdateControl control = new FwUpdateControl(RuntimeEnvironment.getApplication(), new FwUpdateInfo(sampleFile()), queue::add, 5, "00:11:22:33:44:66");
        // A second control for the other address is built after the first, with no listener, and
        // is never initialized.
        new FwUpdateControl(RuntimeEnvironment.getApplication(), new FwUpdateInfo(sampleFile()), null, 5, "00:11:22:33:44:77");
        control.initialize();
        // Polls for up to 1000 rounds of 10 ms, moving both the looper clock and real time.
        for (int i = 0; i < 1000 && control.getReaderInfo() == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The expected ID is that of the reader paired at the first control's address.
        assertEquals("123456", control.getReaderInfo().getReaderID());
        control.terminate();
    }

    @Test
    public void fileWithWrongChecksumIsRejected() throws Exception
    {
        // Changing one character of the stored MD5 makes the file fail its checksum check while it
        // is parsed.
        String file = new String(sampleFile(), StandardCharsets.US_ASCII).replace("<MD5>3E", "<MD5>3F");
        assertThrows(MssException.class, () -> new FwUpdateInfo(file.getBytes(StandardCharsets.US_ASCII)));
    }

    /** A firmware file for the given hardware whose compatibility section (version 1, code) starts at the given offset. */
    private static FwUpdateInfo firmware(int hwConfig, int hwIndex, int size, int section, int code) throws Exception
    {
        // The image is zero except for the version and code bytes the compatibility check reads.
        byte[] fw = new byte[size];
        fw[section + 1] = 0x01;
        fw[section + 5] = (byte) code; // every other pair of bytes is kept: the code is the 4th byte kept
        // The MD5 is taken over the image as built, so that FwUpdateInfo accepts the file.
        String md5 = HelperFunctions.bytesToHexStr(MessageDigest.getInstance("MD5").digest(fw)).replace(" ", "");
        // The file is the tagged text form, with the image Base64-encoded in FWData.
        String file = "<RFF><Description>test</Description><HW_CONFIG>" + hwConfig + "</HW_CONFIG><HW_INDEX>" + hwIndex
                + "</HW_INDEX><FW_CONFIG>1</FW_CONFIG><FW_INDEX>0</FW_INDEX><FW_BUILD>0</FW_BUILD><MD5>" + md5
                + "</MD5><FWData>" + Base64.getEncoder().encodeToString(fw) + "</FWData></RFF>";
        return new FwUpdateInfo(file.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void imageSizeAndCompatibilitySectionFollowTheHardware() throws Exception
    {
        // B0.11 (a large-image index): its section lies at 351700, so the whole 339968-byte image is flashed
        FwUpdateInfo b0 = firmware(0xB0, 0x11, 351740, 351700, 0x03);
        assertTrue(b0.checkCompatibilityWith((byte) 0xB0, (byte) 0x11));
        assertEquals(339968, b0.getFwBytes().length);
        // F2: the section runs from 518144 to the end; here 42 bytes, an odd number of kept pairs
        assertTrue(firmware(0xF2, 1, 518144 + 43, 518144, 0x11).checkCompatibilityWith((byte) 0xF2, (byte) 1));
    }
}
