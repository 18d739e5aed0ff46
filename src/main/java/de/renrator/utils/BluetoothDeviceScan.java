/*
 * Collects devices whose name starts with "iID", either from the adapter's bonded devices or from
 * a timed BLE scan. The scan state lives in static fields, so only one scan can run per process,
 * and a second start before the results arrive throws MssException. A background thread waits out
 * the scan time, stops the scan and hands the deduplicated list to the callback, either posted to
 * a given Handler or run on that thread itself. It then clears the static state so another scan
 * may start.
 */
package de.renrator.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceScan
{
    /**
     * A non-null value in any of these three fields marks a scan as running.
     */
    private static ScanCallback scanCallback = null;
    private static BluetoothAdapter.LeScanCallback legacyScanCallback = null;
    /**
     * Synchronized because results are added from the scan callback while a separate thread
     * delivers and clears the list.
     */
    private static List<BluetoothDevice> scanResults = null;

    /**
     * Called once per scan with the devices found, possibly none.
     */
    public interface BluetoothLeScanCallback
    {
        void foundDevices(List<BluetoothDevice> bluetoothDevices);
    }

    /**
     * Only bonded devices whose name starts with "iID" are returned; a device without a name is
     * passed over. Any error ends the search and returns what was collected so far, possibly nothing.
     */
    public static List<BluetoothDevice> getPairedDevices(BluetoothAdapter btAdapter)
    {
        List<BluetoothDevice> devices = new ArrayList<>();
        try
        {
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            if (!pairedDevices.isEmpty())
            {
                for (BluetoothDevice device : pairedDevices)
                {
                    if (device.getName() != null && device.getName().startsWith("iID"))
                    {
                        devices.add(device);
                    }
                }
            }
        }
        catch (Exception ignore)
        {

        }
        return devices;
    }

    /**
     * With no Handler the callback runs on the scan's background thread.
     */
    public static void startBleScan(BluetoothAdapter btAdapter, BluetoothLeScanCallback bleCallback, long scanDurationInMs) throws MssException
    {
        startBleScan(btAdapter, bleCallback, scanDurationInMs, null);
    }

    public static void startBleScan(BluetoothAdapter btAdapter, BluetoothLeScanCallback bleCallback, long scanDurationInMs, Handler uiThreadHandler) throws MssException
    {
        if (scanCallback != null || legacyScanCallback != null || scanResults != null)
        {
            throw new MssException("BLE Scan already running! Please wait for results");
        }
        // Also rejects zero and negative durations.
        if (!(scanDurationInMs > 0L))
        {
            throw new IllegalArgumentException("Scan duration must be > 0");
        }
        // Set before the scan starts, so the first result already has a list to go into.
        scanResults = Collections.synchronizedList(new ArrayList<>());
        scanCallback = new ScanCallback()
        {
            @Override
            public final void onScanResult(int callbackType, ScanResult result)
            {
                try
                {
                    // Devices without a name are skipped, since the name filter needs one.
                    if (result != null && result.getDevice() != null && result.getDevice().getName() != null && result.getDevice().getName().startsWith("iID"))
                    {
                        if (scanResults != null)
                        {
                            boolean isInList = false;
                            for (BluetoothDevice item : scanResults)
                            {
                                // The address comparison ignores case, so a device reported many
                                // times appears once, in the order it was first seen.
                                if (item.getAddress().compareToIgnoreCase(result.getDevice().getAddress()) == 0)
                                {
                                    isInList = true;
                                    break;
                                }
                            }
                            if (!isInList)
                                scanResults.add(result.getDevice());
                        }
                    }
                }
                catch (Exception ignore)
                {

                }
            }
        };
        try
        {
            // Scans with default settings and no filter; filtering happens in onScanResult.
            btAdapter.getBluetoothLeScanner().startScan(scanCallback);
        }
        catch (RuntimeException e)
        {
            // No scan runs (e.g. Bluetooth is off), so a later scan may start.
            scanCallback = null;
            scanResults = null;
            throw e;
        }
        new Thread(()->{
                // wait for the scan duration
                Date startTime = new Date();
                // Waits by wall clock in 100 ms steps. An interrupt is logged and does not shorten
                // the scan.
                while (new Date().getTime() - startTime.getTime() < scanDurationInMs)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        InternalDev.devLog(e);
                    }
                }
                // stop scan
                try
                {
                    // Errors while stopping are ignored, so the results are still delivered.
                    if(scanCallback != null)
                    {
                        btAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    }
                    final BluetoothAdapter.LeScanCallback cb = legacyScanCallback;
                    if(cb != null)
                    {
                        //noinspection deprecation
                        btAdapter.stopLeScan(cb);
                    }
                }
                catch (Exception ignore)
                {

                }
                // return results
                if(uiThreadHandler != null)
                {
                    try
                    {
                        // A copy is taken because the clean-up below clears the shared list before
                        // the posted callback runs.
                        List<BluetoothDevice> r = List.copyOf(scanResults);
                        try
                        {
                            uiThreadHandler.post(
                                    () -> bleCallback.foundDevices(r)
                            );
                        }
                        catch (Exception e)
                        {
                            // If posting throws, the callback runs right here on the background
                            // thread instead.
                            bleCallback.foundDevices(r);
                        }
                    }
                    catch (Exception e)
                    {
                        // fail silently
                    }
                }
                else
                {
                    // Without a Handler the callback gets the shared list itself, which is cleared
                    // as soon as the callback returns, so the callback must copy anything it
                    // keeps.
                    bleCallback.foundDevices(scanResults);
                }

                // clean up
                scanCallback = null;
                legacyScanCallback = null;
                scanResults.clear();
                scanResults = null;
            }).start();
    }

    private static void addDeviceIfNew(final BluetoothDevice bluetoothDevice, int rssi, final byte[] scanRecord){
        try
        {
            if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().startsWith("iID"))
            {
                if (scanResults != null)
                {
                    boolean isInList = false;
                    for (BluetoothDevice item : scanResults)
                    {
                        if (item.getAddress().compareToIgnoreCase(bluetoothDevice.getAddress()) == 0)
                        {
                            isInList = true;
                            break;
                        }
                    }
                    if (!isInList)
                        scanResults.add(bluetoothDevice);
                }
            }
        }
        catch (Exception ignore){
        }
    }
}
