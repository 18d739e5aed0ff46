/*
 * Tests RFIDFunctions end to end under Robolectric. Each test sets up the Host and plugs or pairs
 * a reader built from a state file. It then connects through the connect helper and checks the
 * reader identity, the battery level or how the link behaves. connect builds the object, sets the
 * protocol type and port name, calls initialize and then polls through await, because the port
 * links up in the background. The helper is public and static, so the other test classes connect
 * the same way. Host.unplugAll after each test removes the readers, so each test sees only the
 * ones it plugged in.
 */
package de.renrator.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.util.Log;

import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.host.Host;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.reader.ReaderState;
import standin.reader.StandInReader;

/** RFIDFunctions connects to the stand-in reader on each port type and reads its ID. */
@RunWith(RobolectricTestRunner.class)
public class RFIDFunctionsTest
{
    @Before
    public void setUp()
    {
        Host.setUp(true);
    }

    @After
    public void tearDown()
    {
        // Removes every plugged or paired reader. withoutReaderNothingConnects relies on this,
        // since it expects to find no reader at all.
        Host.unplugAll();
    }

    /** Connects as a caller does and waits for the link (the port connects in the background). */
    public static RFIDFunctions connect(int portType, int protocolType, String portName) throws MssException, InterruptedException
    {
        RFIDFunctions functions = new RFIDFunctions(RuntimeEnvironment.getApplication(), portType);
        functions.setProtocolType(protocolType);
        functions.setPortName(portName);
        // initialize only starts the link. For Bluetooth and auto port types it can throw
        // MssException at once, as withoutReaderNothingConnects shows, and then await is never
        // reached.
        functions.initialize();
        return await(functions);
    }

    private static RFIDFunctions await(RFIDFunctions functions) throws InterruptedException
    {
        // Runs at most 300 rounds, each idling the paused main looper for 10 ms and sleeping 10
        // ms, so the wait ends after about 3 s. Idling lets work posted to the main looper run,
        // and the sleep gives the link's own thread time. The object is returned even if it never
        // connected, so callers check isConnected or expect null answers.
        for (int i = 0; i < 300 && !functions.isConnected(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return functions;
    }

    private static void assertDefaultReader(ReaderIDInfo info)
    {
        assertReader("123456", "A8.11", "02.05.1A", info);
    }

    private static void assertReader(String id, String hardware, String firmware, ReaderIDInfo info)
    {
        assertNotNull(info);
        assertEquals(id, info.getReaderID());
        assertEquals(hardware, info.getHwInfo());
        assertEquals(firmware, info.getFwInfo());
    }

    /** A reader whose state file holds another ID, hardware and firmware than the default one. */
    private static StandInReader otherReader() throws IOException
    {
        // The state file gives hardware and firmware as hex bytes separated by spaces.
        // readReaderID returns them joined by dots, so "B2 07" is checked as "B2.07" and "03 01
        // 0C" as "03.01.0C". The ble-battery value 87 is the level that the BLE test expects.
        String file = "reader-id: 654321\nhardware: B2 07\nfirmware: 03 01 0C\nprotocol-flags: 0x06\n"
                + "legic-idb: 0 00 00 04 04 00 00 00 00 00 00\nble-battery: 87\n";
        return new StandInReader(ReaderState.load(new ByteArrayInputStream(file.getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void usbReadsReaderIdWithEachProtocol() throws Exception
    {
        Host.plugUsb(StandInReader.fromDefaultFile());
        // Port type 4 goes with plugUsb in every test here, and the port name stays empty for it.
        RFIDFunctions functions = connect(4, 3, "");
        assertTrue(functions.isConnected());
        // One connection serves all three protocol types. After switching with setProtocolType,
        // each readReaderID must still give the same identity.
        for (int protocol : new int[] {3, 4, 4098})
        {
            functions.setProtocolType(protocol);
            assertDefaultReader(functions.readReaderID());
        }
        functions.terminate();
    }

    @Test
    public void classicBluetoothReadsReaderIdAndReconnects() throws Exception
    {
        Host.pairBluetooth("iID reader", "00:11:22:33:44:55", StandInReader.fromDefaultFile());
        RFIDFunctions functions = connect(6, 3, "00:11:22:33:44:55");
        assertDefaultReader(functions.readReaderID());
        functions.terminate();
        Thread.sleep(200); // the host pipes a fresh socket once it sees the closed one
        // initialize on the terminated object opens a new link. await is needed again because this
        // link also comes up in the background.
        functions.initialize();
        assertDefaultReader(await(functions).readReaderID());
        functions.terminate();
    }

    /** Over BLE the battery service's level is read through GlobalParameters.BleBatStateHelper. */
    @Test
    public void bleReadsTheStateFilesReaderIdAndBattery() throws Exception
    {
        Host.pairBle("iID reader", "00:11:22:33:44:66", otherReader());
        // Port type 5 goes with pairBle. Using otherReader proves the values come from the paired
        // reader's own state file.
        RFIDFunctions functions = connect(5, 4, "00:11:22:33:44:66");
        assertReader("654321", "B2.07", "03.01.0C", functions.readReaderID());
        // BleBatStateHelper is global, so it is read while this BLE link is still open, before
        // terminate.
        assertTrue(GlobalParameters.BleBatStateHelper.isInitialized());
        assertEquals(87, GlobalParameters.BleBatStateHelper.getBatPercentage());
        functions.terminate();
    }

    /** Port type 2 connects the paired reader whose name matches, over BLE for a "iID … PRO nnnn" name. */
    @Test
    public void autoPicksThePairedReaderByName() throws Exception
    {
        Host.pairBluetooth("iID reader", "00:11:22:33:44:55", StandInReader.fromDefaultFile());
        Host.pairBle("iID HF PRO 1234", "00:11:22:33:44:66", otherReader());
        // Both readers are paired, and only the BLE one's name contains "PRO 1234". Expecting the
        // otherReader identity tells the two apart.
        RFIDFunctions functions = connect(2, 4098, "PRO 1234");
        assertReader("654321", "B2.07", "03.01.0C", functions.readReaderID());
        functions.terminate();
    }

    /** A receive that finds nothing leaves the link in step: every later call gets its own answer. */
    @Test
    public void callsGetTheirOwnAnswersAfterAnEmptyReceive() throws Exception
    {
        Host.plugUsb(StandInReader.fromDefaultFile());
        RFIDFunctions functions = connect(4, 3, "");
        functions.setInterfaceType(1356);
        functions.setSystemMask(1); // ISO 15693
        for (int round = 0; round < 3; round++)
        {
            // With nothing pending, receiveOutputData(false) returns null. The calls that follow
            // check that this empty receive leaves no stray reply that would shift later answers
            // by one.
            assertNull(functions.receiveOutputData(false));
            for (int i = 0; i < 3; i++)
                assertDefaultReader(functions.readReaderID());
            for (int i = 0; i < 3; i++)
                assertEquals("A6 0F 80 01 15 A0 04 E0", HelperFunctions.bytesToHexStr(functions.identify()));
        }
        functions.terminate();
    }

    /** A quick poll keeps its own timeout; one that timed out while the link started leaves later calls their own answers. */
    @Test
    public void quickPollKeepsItsTimeoutAndTheLinkInStep() throws Exception
    {
        Host.plugUsb(StandInReader.fromDefaultFile());
        // Built by hand rather than through connect, so the link handle can be taken and used
        // while the link may still be starting.
        RFIDFunctions functions = new RFIDFunctions(RuntimeEnvironment.getApplication(), 4);
        functions.setProtocolType(3);
        functions.setPortName("");
        functions.initialize();
        CommunicationInterface link = functions.getCommunicationHandle();
        // Busy-waits for up to 3 s without idling the looper. The test goes on even if the link
        // has not connected by then.
        for (long end = System.currentTimeMillis() + 3000; !functions.isConnected() && System.currentTimeMillis() < end; )
            Thread.onSpinWait();
        // Sends the 3000 protocol's 0xF6 command with 0 as the last argument and ignores the
        // answer. This is the poll that may time out while the link starts, and the readReaderID
        // calls after it must still match their own answers.
        link.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xF6, null, null, null), false, false, 0);
        for (int i = 0; i < 3; i++)
            assertDefaultReader(functions.readReaderID());
        byte[] spcTrigger = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x10, CMDList_v4.Reader_SpcTrigger, StdParams_v4.SET, new byte[] {0});
        long start = System.currentTimeMillis();
        assertNull(link.sendAndReceive(spcTrigger, false, false, 100)); // no script runs: no answer
        // The 1000 ms bound shows that the 100 passed to sendAndReceive limited the wait, so no
        // longer wait was used in its place.
        assertTrue(System.currentTimeMillis() - start < 1000);
        functions.terminate();
    }

    /** A BLE connect refused while Bluetooth is off runs once it is on. */
    @Test
    public void bleConnectsOnceBluetoothIsSwitchedOn() throws Exception
    {
        Host.pairBle("iID reader", "00:11:22:33:44:66", StandInReader.fromDefaultFile());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        RFIDFunctions functions = new RFIDFunctions(RuntimeEnvironment.getApplication(), 5);
        functions.setProtocolType(3);
        functions.setPortName("00:11:22:33:44:66");
        assertThrows(MssException.class, functions::initialize);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The same object that failed to initialize is initialized again, so a refused initialize
        // must leave it reusable.
        functions.initialize();
        assertDefaultReader(await(functions).readReaderID());
        functions.terminate();
    }

    /** A send-only call returns when the reader has gone away (its Bluetooth stream ended). */
    @Test
    public void sendOnlyReturnsWhenTheLinkIsLost() throws Exception
    {
        Host.pairBluetooth("iID reader", "00:11:22:33:44:55", StandInReader.fromDefaultFile());
        RFIDFunctions functions = connect(6, 4, "00:11:22:33:44:55");
        // Robolectric keeps the shadow device's socket in a static field, and reflection reaches
        // it. Closing its input feeder ends the stream the reader is heard on.
        BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        shadowOf(socket).getInputStreamFeeder().close();
        Thread.sleep(200);
        // The send runs on its own thread, so a hang shows up as a thread still alive after the 3
        // s join instead of blocking the test. An MssException counts as returning.
        Thread call = new Thread(() -> {
            try
            {
                functions.sendScriptData(new byte[] {1}, false);
            }
            catch (MssException ignored)
            {
            }
        });
        call.start();
        call.join(3000);
        assertFalse(call.isAlive());
        functions.terminate();
    }

    @Test
    public void usbRtsReadsBackAsSet() throws Exception
    {
        Host.plugUsb(StandInReader.fromDefaultFile());
        RFIDFunctions functions = connect(4, 3, "");
        CommunicationInterface link = functions.getCommunicationHandle();
        link.setRTS();
        assertTrue(link.isRTS());
        link.clearRTS();
        assertFalse(link.isRTS());
        functions.terminate();
    }

    @Test
    public void withoutReaderNothingConnects() throws Exception
    {
        ShadowLog.setLoggable("RFID", Log.DEBUG); // as a developer switches the library's debug log on
        // No reader is plugged. USB initialize does not throw here but never connects, so await
        // runs all of its rounds and readReaderID then gives null.
        RFIDFunctions usb = connect(4, 3, "");
        assertFalse(usb.isConnected());
        assertNull(usb.readReaderID());
        assertTrue(ShadowLog.getLogsForTag("RFID").stream().anyMatch(log -> log.msg.contains("no FTDI device found")));
        RFIDFunctions bluetooth = new RFIDFunctions(RuntimeEnvironment.getApplication(), 6);
        bluetooth.setPortName("00:11:22:33:44:55");
        // Bluetooth and auto port types fail inside initialize instead, with MssException.
        assertThrows(MssException.class, bluetooth::initialize);
        assertFalse(bluetooth.isConnected());
        RFIDFunctions auto = new RFIDFunctions(RuntimeEnvironment.getApplication(), 2);
        auto.setPortName("iID");
        assertThrows(MssException.class, auto::initialize);
    }

    @Test
    public void readerRefusesEveryLicenceCode() throws Exception
    {
        Host.plugUsb(StandInReader.fromDefaultFile());
        RFIDFunctions functions = connect(4, 4, "");
        assertFalse(Reader_v4.checkLicense(functions.getCommunicationHandle(), new byte[] {1, 2, 3, 4}));
        functions.terminate();
    }
}
