/*
 * Opens a USB serial device through the FTDI D2xx library and serves it as a ComPortInterface for
 * byte reads, writes and line control. connect() prepares the D2xx manager and a detach receiver,
 * then starts a ConnectThread. That thread finds the library's devices, gets USB permission for
 * each, opens one, configures it and stores it in ftDevice, then calls the callback's
 * connectCompleted. The read, write and line methods test ftDevice for null: without an open
 * device they return -1, an empty array or false, or do nothing. disconnect(), also run on any USB
 * detach broadcast, cancels the connect thread, closes the device, unregisters the detach receiver
 * and drops the manager.
 */
package de.renrator.communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.HelperFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

class UsbComPort implements ComPortInterface {
    private final Context context;
    private final CommunicationInterface commInterface;
    private final ComPortCallback callback;
    /**
     * Assigned only by ConnectThread, after the device has opened and been configured, and set to
     * null by disconnect(); null means there is no connection.
     */
    private FT_Device ftDevice;
    private D2xxManager ftManager;
    private ConnectThread connectThread;
    /**
     * True from connect() until ConnectThread.run finishes, or until connect() fails with a null
     * manager; volatile because the worker thread writes it while callers read it.
     */
    private volatile boolean connecting = false;
    /**
     * Set by disconnect() and reset by connect(); ConnectThread checks it before its device search
     * and again before it publishes an opened device.
     */
    private volatile boolean disconnecting = false;
    private boolean receiverRegistered = false;
    /**
     * Records the last DTR or RTS change that raised no exception; isDTR and isRTS report it only
     * while a device is open.
     */
    private boolean dtrState = false;
    private boolean rtsState = false;
    private final BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {
        /*
     * Handle Android broadcasts
     * */
        @Override
        public final void onReceive(Context receiverContext, Intent intent) {
            // The intent's device is not inspected, so the detach of any USB device triggers
            // disconnect().
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                InternalDev.devLog("USB detached");
                UsbComPort.this.disconnect();
            }

        }
    };

    /*Methods to setup and destroy ComPort connection*/
    public UsbComPort(Context context, AND_CommHandler commHandler, ComPortCallback callback) {
        this.context = context;
        this.commInterface = commHandler;
        this.callback = callback;
    }


    @Override
    public void connect(String address) throws MssException {
        // Fails before touching the D2xx library when the system lacks USB host support.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))
        {
            throw new MssException("USB not supported");
        }

        try {
            ftManager = D2xxManager.getInstance(context);
            // Adds six product ids under one vendor id to the ids the D2xx library accepts, so
            // isFtDevice and the open calls in ConnectThread take these devices.
            ftManager.setVIDPID(0x0403, 0xb0c0);
            ftManager.setVIDPID(0x0403, 0xb0c1);
            ftManager.setVIDPID(0x0403, 0xb0c2);
            ftManager.setVIDPID(0x0403, 0xb0c3);
            ftManager.setVIDPID(0x0403, 0xb0c4);
            ftManager.setVIDPID(0x0403, 0xb0c5);

            // The library's own permission request and broadcast registration are off;
            // ConnectThread asks for permission itself and turns the broadcast on only while it
            // runs.
            ftManager.setRequestPermission(false);
            ftManager.setUsbRegisterBroadcast(false);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            Context appContext = context.getApplicationContext();
            appContext.registerReceiver(usbDetachReceiver, intentFilter);
            receiverRegistered = true;
        } catch (D2xxManager.D2xxException ex) {
            InternalDev.devLog(ex);
            // A library failure leaves the manager null, which makes the check below throw "USB
            // Manager is null".
            ftManager = null;
        }

        // Set before the old thread is cancelled, so isConnecting stays true throughout the
        // restart.
        connecting = true;

        if (connectThread != null) {
            // The earlier thread is only flagged as cancelled, not stopped; its multi-device loop
            // and its final configuration step check that flag.
            connectThread.cancel();
            connectThread = null;
        }

        // Cleared so that a disconnect() from an earlier session does not make the new thread's
        // run() return at once.
        disconnecting = false;

        if (ftManager != null) {
            // -- call new Thread

            connectThread = new ConnectThread(commInterface);
            connectThread.start();
        } else {
            // No thread will run to clear the flag, so it is reset here before throwing.
            connecting = false;
            throw new MssException("USB Manager is null");
        }
    }

    @Override
    public void disconnect() {
        InternalDev.devLog("ComPortUSB -> Disconnect");
        // Set first so that a ConnectThread still running sees it and closes a device it just
        // opened instead of publishing it.
        disconnecting = true;

        if (connectThread != null) {
            InternalDev.devLog("ConnectThread != null");
            connectThread.cancel();
            connectThread = null;
        }

        if (ftDevice != null) {
            try {
                ftDevice.close();
                InternalDev.devLog("ComPort_USB. FtdiDevice closed");
            } catch (Exception ex) {
                InternalDev.devLog(ex);
            }

            ftDevice = null;
        }

        // The flag and the catch let disconnect() run twice, for example from the detach broadcast
        // and from a caller, without failing on a second unregister.
        if (receiverRegistered) {
            try {
                context.getApplicationContext().unregisterReceiver(usbDetachReceiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }

        // The next connect() fetches the manager again with D2xxManager.getInstance.
        ftManager = null;
    }

    /*USB*/
    @Override
    public boolean isBtInterface() {
        return false;
    }

    /*Getters for connection states*/
    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public boolean isDTR() {
        // Reports false while no device is open, whatever state was recorded last.
        return ftDevice != null ? dtrState : false;
    }

    @Override
    public void setDTR() {
        if (ftDevice != null) {
            try {
                ftDevice.clrDtr();
                this.dtrState = true;

            } catch (Exception ex) {
                InternalDev.devLog("Exception setting DTR ");
                InternalDev.devLog(ex);
            }
        }
    }

    @Override
    public void clearDTR() {
        if (ftDevice != null) {
            try {
                ftDevice.setDtr();
                this.dtrState = false;
            } catch (Exception ex) {
                InternalDev.devLog("Exception clearing DTR ");
                InternalDev.devLog(ex);
            }
        }
    }

    @Override
    public boolean isRTS() {
        return ftDevice != null ? rtsState : false;
    }


    @Override
    public void setRTS() {
        if (ftDevice != null) {
            try {
                ftDevice.clrRts();
                rtsState = true;
            } catch (Exception ex) {
                InternalDev.devLog("Exception setting RTS ");
                InternalDev.devLog(ex);
            }

        }
    }

    @Override
    public void clearRTS() {
        if (ftDevice != null) {
            try {
                ftDevice.setRts();
                rtsState = false;
            } catch (Exception ex) {
                InternalDev.devLog("Exception setting RTS ");
                InternalDev.devLog(ex);
            }
        }
    }


    /*Baudrate*/
    @Override
    public int getBaudrate() {
        // The baud rate is kept in the shared GlobalCommParameters rather than in this port, so it
        // outlives reconnects; ConnectThread applies it to each newly opened device.
        return GlobalCommParameters.mBaudrate;
    }

    @Override
    public void setBaudrate(int baudrate) {
        if (ftDevice != null) {
            try {
                ftDevice.setBaudRate(baudrate);
            } catch (Exception ex) {
                InternalDev.devLog("Exception setting Baudrate");
                InternalDev.devLog(ex);
            }
        }

        // Stored even without a device or after a failed library call, so the next connection uses
        // it.
        GlobalCommParameters.mBaudrate = baudrate;
    }

    /*Methods to read and write COM Port*/
    @Override
    public int getAvailable() {
        if (ftDevice != null) {
            // Returns the number of bytes waiting in the device's receive queue; -1 without a
            // device, which ConnectedThread's "avail > 0" tests treat as no data.
            return ftDevice.getQueueStatus();
        } else {
            return -1;
        }
    }

    @Override
    public void clearInBuffer() {
        try {
            if (ftDevice != null) {
                int avail = ftDevice.getQueueStatus();

                // Reads and discards until the queue reports empty, because more bytes can arrive
                // while reading; each read waits at most 250 ms.
                while (avail > 0) {
                    byte[] buffer = new byte[avail];
                    ftDevice.read(buffer, avail, 250L);

                    InternalDev.devLog("ConnectedThread. Cleared " + avail);
                    avail = ftDevice.getQueueStatus();
                }
            }

        } catch (Exception ex) {
            InternalDev.devLog(ex);
        }
    }

    @Override
    public byte[] readInBuffer(int numBytes, int timeoutMs) {
        if (ftDevice != null) {
            int available = getAvailable();
            // Clamping to the queued count keeps the read from waiting for bytes that have not
            // arrived, e.g. a request for 16 with 5 queued reads 5.
            if (numBytes > available) {
                numBytes = available;
            }

            if (numBytes > 0) {
                try {
                    byte[] buffer = new byte[numBytes];
                    int readNum = ftDevice.read(buffer, numBytes, timeoutMs);
                    if (readNum == numBytes) {
                        return buffer;
                    } else {
                        // A shorter read is trimmed to the readNum bytes actually received.
                        return HelperFunctions.getSubArray(buffer, readNum);
                    }

                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }
            }

        }
        // Empty when there is no device, nothing is queued, the request is zero or negative, or
        // the library threw; callers copy every returned byte, so an empty array adds nothing.
        return new byte[0];
    }


    @Override
    public boolean writeOutBuffer(byte[] data) {
        // True only when the library reports every byte written; null or empty data gives false.
        if (data != null && data.length > 0 && ftDevice != null) {
            try {
                int num = ftDevice.write(data);
                return num == data.length;

            } catch (Exception ex) {
                InternalDev.devLog(ex);
            }
        }
        return false;
    }


    private final class ConnectThread extends Thread {
        /**
         * The same action string is put in the PendingIntent in ensurePermission and used as the
         * receiver's filter, linking the permission answer to this thread.
         */
        private final String permissionAction = "de.renrator.usbpermissionrequest";
        /**
         * Starts with no permits; each matching broadcast releases one and ensurePermission takes
         * one per device it asks about.
         */
        private final Semaphore permissionSemaphore = new Semaphore(0, true);
        private final CommunicationInterface commLink;
        private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*Get Action*/
                String action = intent.getAction();

                InternalDev.devLog("ConnectThread. BroadcastReceiver OnReceive");

                try {
                    // The device and the granted flag are only logged; ensurePermission decides
                    // the outcome by asking UsbManager again.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        InternalDev.devLog("Device: " + device.getDeviceName());
                    }
                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }

                try {
                    InternalDev.devLog("Has Extra: " + intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED));
                    boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    InternalDev.devLog("Permission granted: " + hasPermission);
                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }

                if (permissionAction.equals(action)) {

                    permissionSemaphore.release();

                }
            }
        };
        private boolean cancelled = false;

        ConnectThread(CommunicationInterface commInterface) {
            IntentFilter intentFilter = new IntentFilter(permissionAction);
            // On API level 33 and later the receiver is registered with the exported flag; older
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(permissionReceiver, intentFilter, Context.RECEIVER_EXPORTED); /*This should be Android 33 Version*/
            } else {
                context.getApplicationContext().registerReceiver(permissionReceiver, intentFilter);
            }
            InternalDev.devLog("ConnectThread. Receiver registered");

            // The library's broadcast handling is enabled for the length of the connect attempt;
            // run() turns it off again at the end.
            ftManager.setUsbRegisterBroadcast(true);
            this.commLink = commInterface;

            InternalDev.devLog("ConnectThread. constructor complete");
        }

        @Override
        public final void run() {
            // A disconnect() that came before this thread started ends it before any device
            // search.
            if (disconnecting) {
                InternalDev.devLog("ConnectThread. Disconnecting: before Socket connect");
                return;
            } else {
                try {
                    UsbManager manager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
                    FT_Device ftdiDevice = null;
                    if (manager != null) {
                        List<UsbDeviceEntry> ftDeviceEntryList = new ArrayList<>();
                        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
                        try {
                            // Refreshes the library's device list; a failure is ignored and the
                            // search uses UsbManager's list.
                            ftManager.createDeviceInfoList(context);
                        } catch (Exception ignore) {
                        }

                        /*Build FT device List*/
                        if (deviceList != null) {
                            Collection<UsbDevice> allDevices = deviceList.values();
                            if (!allDevices.isEmpty()) {
                                InternalDev.devLog("ConnectThread. Total USB devices: " + allDevices.size());
                                for (UsbDevice device : allDevices) {
                                    try {
                                        InternalDev.devLog("ConnectThread. Device found: " + device.getDeviceName());
                                    } catch (Exception ignore) {
                                    }
                                    // Keeps only devices the D2xx library accepts, including the
                                    // ids added in connect().
                                    if (ftManager.isFtDevice(device)) {
                                        ftDeviceEntryList.add(new UsbDeviceEntry(device));
                                    }
                                }

                                if (!ftDeviceEntryList.isEmpty()) {
                                    /*Request permission to access each FTDI device*/
                                    List<UsbDeviceEntry> permittedEntries = new ArrayList<>();
                                    for (UsbDeviceEntry entry : ftDeviceEntryList) {
                                        try {
                                            InternalDev.devLog("ConnectThread. Device " + entry.getDevice().getDeviceName() + " - request Permission");
                                        } catch (Exception ignore) {
                                        }

                                        // Asks about one device at a time, blocking this thread
                                        // until each answer arrives; only permitted devices are
                                        // handed to the library.
                                        boolean hasPermission = ensurePermission(manager, entry.getDevice());
                                        if (hasPermission) {
                                            permittedEntries.add(entry);
                                            ftManager.addUsbDevice(entry.getDevice());
                                        }
                                    }
                                    InternalDev.devLog("ConnectThread. Permissions request completed");

                                    if (!permittedEntries.isEmpty()) {
                                        if (permittedEntries.size() == 1) {
                                            InternalDev.devLog("ConnectThread. Only one device!");
                                            // With exactly one permitted device, library index 0
                                            // is opened.
                                            ftdiDevice = ftManager.openByIndex(context, 0);
                                            // An object that did not open is closed and dropped,
                                            // leaving ftdiDevice null so the "not connected" path
                                            // runs.
                                            if (ftdiDevice != null && !ftdiDevice.isOpen()) {
                                                InternalDev.devLog("ConnectThread. Open failed!");
                                                try {
                                                    ftdiDevice.close();
                                                } catch (Exception ex) {
                                                    InternalDev.devLog(ex);
                                                }

                                                ftdiDevice = null;
                                            }

                                        } else {
                                            InternalDev.devLog("ConnectThread. More than 1 device!");
                                            List<D2xxManager.FtDeviceInfoListNode> deviceInfoList = new ArrayList<>();
                                            for (UsbDeviceEntry entry : permittedEntries) {
                                                // The interface count is only logged; the first
                                                // interface builds an FT_Device solely to read its
                                                // device info.
                                                int intCount = entry.getDevice().getInterfaceCount();
                                                InternalDev.devLog("Int-Count: " + intCount);

                                                FT_Device dev = new FT_Device(context, manager, entry.getDevice(), entry.getDevice().getInterface(0));
                                                deviceInfoList.add(dev.getDeviceInfo());
                                            }

                                            D2xxManager.FtDeviceInfoListNode[] deinfoArray = deviceInfoList.toArray(new D2xxManager.FtDeviceInfoListNode[0]);

                                            // The position i in the permitted list is passed to
                                            // openByIndex; the first entry whose description
                                            // starts with "USB RFID " and opens is kept, a failed
                                            // open moves on to the next match, and with no match
                                            // ftdiDevice stays null.
                                            for (int i = 0; i < deinfoArray.length && !cancelled; i++) {
                                                D2xxManager.FtDeviceInfoListNode current = deinfoArray[i];
                                                if (current.description.startsWith("USB RFID ")) {
                                                    ftdiDevice = ftManager.openByIndex(context, i);
                                                    if (ftdiDevice != null && !ftdiDevice.isOpen()) {
                                                        InternalDev.devLog("ConnectThread. Open failed!");
                                                        try {
                                                            ftdiDevice.close();
                                                        } catch (Exception ex) {
                                                            InternalDev.devLog(ex);
                                                        }

                                                        ftdiDevice = null;

                                                    } else {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (ftdiDevice != null) {
                        // Checked again because the permission waits can take long; the device is
                        // configured and published only if neither a disconnect nor a cancel came
                        // meanwhile.
                        if (!disconnecting && !cancelled) {
                            // Configured before ftDevice is assigned, so the read and write
                            // methods never see an unconfigured device.
                            ftdiDevice.setBaudRate(GlobalCommParameters.mBaudrate);
                            ftdiDevice.setDataCharacteristics((byte) 8, (byte) 0, (byte) 0);
                            ftdiDevice.setFlowControl((short) 0, (byte) 0, (byte) 0);
                            ftDevice = ftdiDevice;

                            if (callback != null) {
                                callback.connectCompleted();
                            }

                            InternalDev.devLog("ConnectThread. Callback called");

                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ex) {
                                // An interrupt here goes to the outer catch, so the device stays
                                // published but the thread below is not started.
                                throw new RuntimeException(ex);
                            }

                            new CheckForDisableHotspotThread(context, this.commLink).start();

                        } else {

                            /* Device has Connected but already the Disconnection
                             * is started so it cant connect anymore*/
                            try {
                                // Close the connection, releasing associated resources
                                ftdiDevice.close();
                                InternalDev.devLog("ConnectThread. Disconnect: FTDI port Closed in run");

                            } catch (Exception ex) {
                                InternalDev.devLog(ex);
                            }
                        }
                    } else {
                        InternalDev.devLog("ConnectThread. Not connected (no FTDI device found)");
                    }
                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }
            }

            // This cleanup runs on every path past the early disconnect check, including after
            // exceptions caught above.
            try {
                context.getApplicationContext().unregisterReceiver(permissionReceiver);
                InternalDev.devLog("ConnectThread. Receiver UNregistered");
            } catch (Exception ex) {
                InternalDev.devLog(ex);
            }

            try {
                ftManager.setUsbRegisterBroadcast(false);
            } catch (Exception ex) {
                InternalDev.devLog(ex);
            }

            // Cleared last, so isConnecting stays true until the receiver and broadcast setting
            // are undone.
            connecting = false;
            InternalDev.devLog("ConnectThread. COMPLETED");
        }

        private boolean ensurePermission(UsbManager manager, UsbDevice device) {
            // Asks only when permission is missing; the result is read from UsbManager after the
            // wait, so a denied request returns false.
            if (!manager.hasPermission(device)) {
                InternalDev.devLog("ConnectThread. Requesting USB permission");
                PendingIntent permissionIntent;
                Intent intent = new Intent(permissionAction);
                permissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

                manager.requestPermission(device, permissionIntent);

                try {
                    // Waits with no time limit for the permission broadcast; an interrupt is
                    // logged and the method falls through to the final check.
                    permissionSemaphore.acquire();
                    InternalDev.devLog("ConnectThread. Request USB permission completed");
                } catch (InterruptedException e) {
                    InternalDev.devLog(e);
                }
            }
            return manager.hasPermission(device);
        }

        final void cancel() {
            // Only sets the flag; it neither interrupts the thread nor releases a permission wait,
            // so a thread blocked in ensurePermission continues until the answer arrives.
            this.cancelled = true;
            InternalDev.devLog("ConnectThread. Cancel -> DONE NOTHING");
            InternalDev.devLog("Cancel in ConnectThread without Exception");
        }
    }
}
