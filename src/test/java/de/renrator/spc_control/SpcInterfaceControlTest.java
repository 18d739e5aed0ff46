/*
 * Tests SpcInterfaceControl against a reader that setUp plugs into the USB host before each test,
 * built from SPC_READER. Each test opens the port, sends requests and waits for the callback to
 * fill the shared queue, which next() drains in arrival order. tearDown unplugs every device, so
 * no reader state carries over between tests. Each test ends with close(), which checks that the
 * port closed and the control thread stopped.
 */
package de.renrator.spc_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.renrator.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.reader.ReaderState;
import standin.reader.StandInReader;

/** An SPC reader on USB: requests reach it, its heartbeat and data come back through the callback. */
@RunWith(RobolectricTestRunner.class)
public class SpcInterfaceControlTest
{
    /** A reader running a script (EEPROM byte 30), with a battery at 4000 of 4000 (87 %) and two tags in its field. */
    private static final String SPC_READER = "reader-id: 654321\nhardware: B3 01\nfirmware: 01 00 00\nbattery: 0F A0 0F A0\n"
            + "eeprom: 0x1E 01\nhf-tag: family=ISO15693 uid=E004010012345678\nuhf-tag: pc=3000 uii=E2801160600002054E4F1234\n";

    /**
     * Both callback methods add to this one queue from the control thread, so the test thread can
     * block on it and the order of heartbeats and data is kept.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final SpcInterfaceCallback callback = new SpcInterfaceCallback()
    {
        @Override
        public void spcRawDataReceived(RawDataReceived data)
        {
            received.add(data);
        }

        @Override
        public void spcReaderHeartbeatReceived(ReaderHeartbeat heartbeat)
        {
            received.add(heartbeat);
        }
    };

    private StandInReader reader;

    @Before
    public void setUp() throws Exception
    {
        Host.setUp(true);
        // The reader's state is parsed from the ASCII bytes of SPC_READER, and the plugged reader
        // is kept so a test can push bytes as if the reader sent them unasked.
        reader = Host.plugUsb(new StandInReader(ReaderState.load(new ByteArrayInputStream(SPC_READER.getBytes(StandardCharsets.US_ASCII)))));
    }

    @After
    public void tearDown()
    {
        Host.unplugAll();
    }

    private Object next() throws InterruptedException
    {
        // poll gives null once 10 seconds pass with nothing queued, and the assert turns that into
        // a clear failure instead of a later cast or null error.
        Object o = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing received", o);
        return o;
    }

    /** The reader's answer to a request: its heartbeat, then one data message per tag, all with its reader ID. */
    private void assertReaderAnswers() throws InterruptedException
    {
        // The casts enforce the order: heartbeat first, then the HF tag's UID, then the UHF tag's
        // UII, as SPC_READER lists them.
        ReaderHeartbeat heartbeat = (ReaderHeartbeat) next();
        assertEquals(654321, heartbeat.getReaderID());
        // The battery bytes of SPC_READER are expected to map to MEDIUM.
        assertEquals(ReaderHeartbeat.BatStatus.MEDIUM, heartbeat.getBatStatus());
        RawDataReceived data = (RawDataReceived) next();
        assertEquals(654321, data.getReaderId());
        assertEquals("E004010012345678", data.getData());
        assertEquals("E2801160600002054E4F1234", ((RawDataReceived) next()).getData());
    }

    /** Closes the port and checks that the control thread ends and the port is closed. */
    private static void close(SpcInterfaceControl spc) throws InterruptedException
    {
        spc.closeCommunicationPort();
        // The test holds no reference to the control thread, so it finds it by class name among
        // all live threads. It waits up to 2 s for each match and fails if one is still alive.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("SpcInterfaceControl$ControlThread"))
            {
                t.join(2000);
                assertFalse(t.isAlive());
            }
        assertFalse(spc.getIsCommunicationPortOpen());
    }

    @Test
    public void requestsWithProtocolAreAnsweredWithHeartbeatAndData() throws Exception
    {
        // With the fifth argument true, the bare byte request {'T'} is answered. The four-argument
        // constructor in the next test gets the same answer only for {'~', 'T'}.
        SpcInterfaceControl spc = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 4, "", true);
        spc.openCommunicationPort();
        spc.sendSpcRequest("T");
        assertReaderAnswers();
        assertTrue(spc.getIsCommunicationPortOpen());
        spc.sendSpcRequest(new byte[] {'T'});
        assertReaderAnswers();
        close(spc);
    }

    @Test
    public void rawRequestsAreAnsweredWithHeartbeatAndData() throws Exception
    {
        SpcInterfaceControl spc = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 4, "");
        spc.openCommunicationPort();
        spc.sendSpcRequest("T");
        assertReaderAnswers();
        spc.sendSpcRequest(new byte[] {'~', 'T'});
        assertReaderAnswers();
        close(spc);
    }

    @Test
    public void reopenedPortReportsAgain() throws Exception
    {
        SpcInterfaceControl spc = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 4, "");
        spc.openCommunicationPort();
        spc.sendSpcRequest("T");
        assertReaderAnswers();
        close(spc);
        // Reopening after close must start a working exchange again, and the second close checks
        // the new control thread ends too.
        spc.openCommunicationPort();
        spc.sendSpcRequest("T");
        assertReaderAnswers();
        close(spc);
    }

    /** Raw text the reader's script sends on its own: each message is reported once, in order. */
    @Test
    public void rawMessagesAreReportedOnceEach() throws Exception
    {
        SpcInterfaceControl spc = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 4, "");
        spc.openCommunicationPort();
        spc.sendSpcRequest("T");
        assertReaderAnswers();
        reader.push("A1@:".getBytes(StandardCharsets.US_ASCII)); // the next message's prefix comes with it
        assertEquals("A1", ((RawDataReceived) next()).getData());
        // The pause lets the control thread handle "A1@" and hold the leading ":" alone. "B2@"
        // then completes that message, and only "B2" is expected, so the prefix is stripped and A1
        // is not reported twice.
        Thread.sleep(300);
        reader.push("B2@".getBytes(StandardCharsets.US_ASCII));
        assertEquals("B2", ((RawDataReceived) next()).getData());
        // With an empty prefix, messages are split at '@' alone.
        spc.setDataPrefix("");
        reader.push("C3@@D4@".getBytes(StandardCharsets.US_ASCII)); // an empty message between
        // Only C3 and D4 arrive, so the empty message between the two '@' is not reported.
        assertEquals("C3", ((RawDataReceived) next()).getData());
        assertEquals("D4", ((RawDataReceived) next()).getData());
        close(spc);
    }

    /** A heartbeat with part of the battery bytes: reader ID known, battery unknown. */
    @Test
    public void shortHeartbeatHasNoBatteryStatus()
    {
        // The first three bytes give the reader ID least significant first: 1, 2, 3 becomes
        // 0x030201. The trailing 0F A0 is only half of the four battery bytes SPC_READER carries,
        // so the status is UNKNOWN.
        ReaderHeartbeat heartbeat = new ReaderHeartbeat(new byte[] {1, 2, 3, 0, 0, 0, 0, 0, 0x0F, (byte) 0xA0});
        assertEquals(0x030201, heartbeat.getReaderID());
        assertEquals(ReaderHeartbeat.BatStatus.UNKNOWN, heartbeat.getBatStatus());
    }
}
