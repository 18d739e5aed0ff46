package de.renrator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import de.renrator.exceptions.MssException;
import de.renrator.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.reader.StandInReader;

/** The readers a caller can pick: the paired ones and those a timed BLE scan finds, by their "iID" names. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceScanTest
{
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp()
    {
        Host.setUp(true);
    }

    @After
    public void tearDown()
    {
        Host.unplugAll();
    }

    private static List<String> names(List<BluetoothDevice> devices)
    {
        return devices.stream().map(BluetoothDevice::getName).collect(Collectors.toList());
    }

    /** Runs a scan of the given length; returns what it delivered, once its state is cleared again. */
    private List<BluetoothDevice> scan(long durationMs, Runnable whileScanning) throws Exception
    {
        List<BluetoothDevice> found = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        BluetoothDeviceScan.startBleScan(adapter, devices -> {
            found.addAll(devices);
            done.countDown();
        }, durationMs);
        whileScanning.run();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        Thread.sleep(50); // the scan thread clears its state after the callback
        return found;
    }

    @Test
    public void pairedAndScannedReadersAreListed() throws Exception
    {
        Host.pairBluetooth("iID reader", "00:11:22:33:44:55", StandInReader.fromDefaultFile());
        Host.pairBle("Headset", "00:11:22:33:44:56", StandInReader.fromDefaultFile());
        assertEquals(List.of("iID reader"), names(BluetoothDeviceScan.getPairedDevices(adapter)));

        Host.advertiseBle("iID HF PRO 1234", "00:11:22:33:44:66", -60, StandInReader.fromDefaultFile());
        List<BluetoothDevice> found = scan(300, () -> {
            Host.advertiseBle("Tracker", "00:11:22:33:44:77", -50, StandInReader.fromDefaultFile());
            Host.advertiseBle("iID UHF", "00:11:22:33:44:88", -70, StandInReader.fromDefaultFile());
        });
        assertEquals(List.of("iID HF PRO 1234", "iID UHF"), names(found));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void oneScanAtATimeAndOnlyForAPositiveDuration() throws Exception
    {
        assertThrows(IllegalArgumentException.class, () -> BluetoothDeviceScan.startBleScan(adapter, devices -> {}, 0));
        scan(200, () -> assertThrows(MssException.class,
                () -> BluetoothDeviceScan.startBleScan(adapter, devices -> {}, 200)));
        BluetoothDeviceScan.startBleScan(adapter, devices -> {}, 1); // free again once the first has ended
        Thread.sleep(250);
        adapter.disable(); // Bluetooth off: the phone has no LE scanner, no scan starts and none is left pending
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        assertThrows(NullPointerException.class, () -> BluetoothDeviceScan.startBleScan(adapter, devices -> {}, 200));
        adapter.enable();
        scan(100, () -> {});
    }
}
