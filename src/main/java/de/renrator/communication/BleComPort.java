package de.renrator.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.utils.BleBatStateHelper;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * COM interface implementation over Bluetooth Low Energy, using an SPP-like
 * GATT service for data transfer.
 */
@SuppressLint("MissingPermission")
class BleComPort implements ComPortInterface {

    /** Main preset UUIDs */
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    /**
     * The battery service and battery level UUIDs are the Bluetooth SIG standard ones.
     */
    private static final UUID BATTERY_LEVEL_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID SPP_SERVICE_UUID = UUID.fromString("5fac82cd-1930-4ea7-b231-9eec25346491");
    private static final UUID SPP_CHAR_UUID = UUID.fromString("74eec393-34f5-4443-a9cf-9dd4606e380a");

    //region Member-variables
    /** Receive buffer, created once the connection is established */
    private ByteQueue inBuffer;

    /** Notified when the connection has been completed */
    private final ComPortInterface.ComPortCallback callback;

    /** Default Bluetooth adapter, null if the device has none */
    private final BluetoothAdapter bluetoothAdapter;

    /** Context used for permission checks, system services and the main looper */
    private final Context context;

    /** Device matching the requested name or address, to which GATT is connected */
    private BluetoothDevice targetDevice;

    /** Number of failed service discovery attempts, reset on each new connection */
    private int discoverAttempts;

    /** Set to TRUE when "connect" starts the connect process, reset when it ends */
    private volatile boolean connecting = false;

    /** Flag used to stop every further initialization (callback.complete)
     * after "disconnected" was called during connection-process */
    private volatile boolean disconnecting = false;

    /** List of BLE Services available on current peripheral */
    private List<BluetoothGattService> services = null;
    /** GATT of the connected device, set when the connection state becomes connected */
    private BluetoothGatt gatt = null;

    /** Battery level characteristic (only if it supports notifications) */
    private BluetoothGattCharacteristic batteryCharacteristic = null;
    /** SPP characteristic used to write data and to receive indications */
    private BluetoothGattCharacteristic sppCharacteristic = null;

    /** Client configuration descriptor of the SPP characteristic, preset to the
     * disable value. Written on disconnect to stop indications. */
    private BluetoothGattDescriptor sppIndicationDescriptor = null;
    /** Client configuration descriptor of the battery characteristic, written
     * on disconnect if set. */
    private BluetoothGattDescriptor batteryDescriptor = null;
    //endregion Member-variables

    //region CTOR
    /** Creates the port using the default Bluetooth adapter */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public BleComPort(Context context, ComPortCallback callback)
    {
        this.context = context;
        this.callback = callback;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    //endregion CTOR

    //region ComPortInterface × Properties
    @Override
    public boolean isBtInterface() {
        // Always true, so callers treat this port as a Bluetooth interface.
        return true;
    }


    @Override
    public boolean isDTR() {
        // BLE has no DTR or RTS lines. Both always read false, and their setters do nothing.
        return false;
    }

    @Override
    public void clearDTR() {}

    @Override
    public void setDTR() {}


    @Override
    public boolean isRTS() {
        return false;
    }

    @Override
    public void clearRTS() {}

    @Override
    public void setRTS() {}
    //endregion ComPortInterface × Properties

    //region ComPortInterface × Connection
    /** Checks the preconditions for BLE and starts the thread that looks up
     * and connects the device given by name or MAC address. */
    @SuppressLint("MissingPermission")
    @Override
    public void connect(String mac) throws MssException {
        // If we don't have Le Feature throw exception here in order to get a clear Message
        if(!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
           throw new MssException("BLE not supported");

        // Cancel a previous connect thread before running new connection-cycle...
        if(connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        // Reset so that a disconnect() from an earlier attempt does not block completion of this
        // one.
        disconnecting = false; // Reset to allow connections (using previous instance)

        if(mac == null)
            throw new IllegalArgumentException("Device Type or MAC is null");
        else if(mac.isEmpty())
            throw new IllegalArgumentException("Device Type or MAC is empty");

        if(bluetoothAdapter == null) // Adapter is retrieved during instance instantiating
        {
            connecting = false;
            throw new MssException("Bluetooth Adapter is missing or disabled");
        }
        else if(!bluetoothAdapter.isEnabled()) {
            throw new MssException("Bluetooth is not enabled. " +
                    "Please enable it before trying to connect");
        }

        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            InternalDev.devLog("ComPort_BLE: Permission ACCESS_FINE_LOCATION missing");

            throw new MssException("Location permission is needed for BLE scan.\n" +
                    "Use \"requestPermissions\" with \"Manifest.permission.ACCESS_FINE_LOCATION\"");
        }

        // Location services are checked since they are used during the BLE scan
        LocationManager lm = null;
        try {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled =  lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // The network provider is only checked when GPS is off. Either one enabled is enough.
            boolean network_enabled =  !gps_enabled && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if(!gps_enabled && !network_enabled)
            {
                InternalDev.devLog("ComPort_BLE: Location disabled");

                throw new MssException("Location service is disabled");
            }
        } catch (Exception e) {
            InternalDev.devLog(e);
        }

        // From Android 12 (API S), BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions
        // and must be granted before scanning or connecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED)
            {
                InternalDev.devLog("ComPort_BLE: Permission BLUETOOTH_CONNECT missing");

                throw new MssException("BLUETOOTH_CONNECT permission is needed.\n" +
                        "Use \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_CONNECT\"");
            }

            if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED)
            {
                InternalDev.devLog("ComPort_BLE: Permission BLUETOOTH_SCAN missing");

                throw new MssException("BLUETOOTH_SCAN permission is needed.\n" +
                        "Use \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_SCAN\"");
            }
        }

        // Set only once every check has passed, so a refused connect leaves no connect running.
        connecting = true; // mark connect process as running

        // Start the thread to look up and connect the device...
        connectThread = new ConnectThread(mac, bluetoothAdapter);
        connectThread.start();
    }
    //endregion ComPortInterface × Connection

    //region ComPortInterface × Access Methods and Properties
    @Override
    public int getBaudrate() {
        // Stored in a shared static field, so every port instance sees the same value.
        return GlobalCommParameters.mBaudrate;
    }

    @Override
    public void setBaudrate(int value) {
        GlobalCommParameters.mBaudrate = value;
    }

    @Override
    public int getAvailable() {
        return inBuffer.size();
    }

    @Override
    public void clearInBuffer() {
        try {
            // read() throws on an empty queue, so the loop checks size before each byte.
            while (inBuffer.size() > 0)
                inBuffer.read();

        } catch (Exception e) {
            InternalDev.devLog(e);
        }
    }

    @Override
    public byte[] readInBuffer(int numBytes, int timeout) {
        int available = getAvailable();

        // Clamped to what is buffered. For example, asking for 10 bytes with 4 available returns
        // 4. Asking for 0 or fewer returns an empty array.
        if (numBytes > available)
            numBytes = available;

        if(numBytes>0)
        { // read available bytes from the input buffer
            try {
                byte[] readBuffer = new byte[numBytes];

                for(int i=0; i<readBuffer.length; i++)
                    readBuffer[i] = inBuffer.read();

                return readBuffer;

            } catch (Exception e) {
                InternalDev.devLog(e);
            }
        }

        // Never returns null. A caller sees an empty array both when nothing is buffered and when
        // reading failed.
        return new byte[0]; // completely empty array if something failed
    }

    @Override
    public boolean writeOutBuffer(byte[] buffer) {
        // Throws NullPointerException if called before a connection has completed setup, or after
        // disconnect().
        Objects.requireNonNull(sppCharacteristic);
        Objects.requireNonNull(gatt);

        // Null or empty data returns false without touching the GATT.
        if(buffer != null && buffer.length > 0)
        {
            try {
                if (sppCharacteristic.setValue(buffer))
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                        return false;

                    // The result only says whether the write was queued. onCharacteristicWrite
                    // ignores the outcome.
                    return gatt.writeCharacteristic(sppCharacteristic);
                }
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
        }

        return false;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }
    //endregion ComPortInterface × Access Methods and Properties

    //region Private-Methods and inner classes

    //region Inner classes
    /**
     * Thread that looks up the target BLE device by name or address, first among
     * the bonded devices and otherwise with an LE scan, and then connects its GATT.
     */
    private final class ConnectThread extends Thread{
        private ScanCallback scanCallback;
        private BluetoothAdapter.LeScanCallback leScanCallback;

        private String targetName = null;
        private String targetAddress = null;
        /**
         * Both semaphores start with no permits, so each tryAcquire blocks until a callback
         * releases one or the timeout elapses.
         */
        private final Semaphore scanSignal = new Semaphore(0,true);
        private final Semaphore connectSignal = new Semaphore(0,true);

        private BluetoothAdapter scanAdapter;

        /**
         * CTOR -> looks up bonded devices and starts an LE scan if the desired device isn't bonded.
         * @param mac Device name (part) or MAC address (contains ':') of the desired device
         * @param scanAdapter Adapter used for the lookup and the scan
         */
        @SuppressLint("MissingPermission")
        ConnectThread(String mac, BluetoothAdapter scanAdapter) {
            // Text containing ':' is matched as an address: exactly, ignoring case. Anything else
            // is matched as a name: a case-insensitive substring. For example, "ab" matches a
            // device named "LAB-01".
            if(mac.contains(":"))
                this.targetAddress = mac;
            else this.targetName = mac;

            this.scanAdapter = scanAdapter;
            Objects.requireNonNull(scanAdapter);

            // The constructor runs on the thread calling connect(), so the bonded lookup and
            // startScan happen before the thread starts.
            targetDevice = null;

            // Check Bonded Devices in order to “connect” to already “prepared” devices...
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                                    == PackageManager.PERMISSION_GRANTED ) )
            {
                Set<BluetoothDevice> pairedDevices = this.scanAdapter.getBondedDevices();
                if (pairedDevices != null && pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        InternalDev.devLog("ConnectThread. PairedDevice: " + device.getAddress() + " " + device.getName());

                        // Use paired device directly for further connection
                        if (targetName != null && device.getName() != null && !device.getName().isEmpty() && device.getName().toLowerCase().contains(targetName.toLowerCase())){
                            InternalDev.devLog("ConnectThread. Paired Dev found: " + device.getName());
                            targetDevice = device;
                            break;
                        }

                        // Use paired device directly for further connection
                        if (targetAddress != null && device.getAddress() != null && !device.getAddress().isEmpty() && device.getAddress().compareToIgnoreCase(targetAddress) == 0) {
                            InternalDev.devLog("ConnectThread. Paired Dev found: " + device.getAddress());
                            targetDevice = device;
                            break;
                        }
                    }
                }
            }

            // if device to connect hasn't been found in paired devices, we search the wide area
            if(targetDevice == null)
            {
                leScanCallback = null;

                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
                                        PackageManager.PERMISSION_GRANTED ) &&
                                result != null && result.getDevice() != null) {
                            if(targetName != null && result.getDevice().getName() != null) {
                                InternalDev.devLog("ConnectThread. BLE-SCAN Dev found: " + result.getDevice().getName());

                                // Use scanned device if its name matches
                                if(result.getDevice().getName().toLowerCase().contains(targetName.toLowerCase())) {
                                    targetDevice = result.getDevice();
                                    scanSignal.release();
                                }
                            }

                            if(targetAddress != null && result.getDevice().getAddress() != null) {
                                InternalDev.devLog("ConnectThread. BLE-SCAN Dev found: " + result.getDevice().getAddress());

                                // Use scanned device if its address matches
                                if(result.getDevice().getAddress().compareToIgnoreCase(targetAddress) == 0) {
                                    targetDevice = result.getDevice();
                                    scanSignal.release();
                                }
                            }
                        }
                    }
                };

                this.scanAdapter.getBluetoothLeScanner().startScan(scanCallback);

                InternalDev.devLog("ConnectThread. LE-Scanner, scan started");
            }
            else // Device already bonded: release the scan wait shortly
                new Handler(context.getMainLooper()).postDelayed(scanSignal::release, 50);

            InternalDev.devLog("ConnectThread. constructor complete");
        }

        private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            if (device != null) {
                if(targetName != null && device.getName() != null) {
                    InternalDev.devLog("ConnectThread. BLE-SCAN (<S) Dev found: " + device.getName());

                    // Use scanned device if its name matches
                    if(device.getName().toLowerCase().contains(targetName.toLowerCase())) {
                        targetDevice = device;
                        scanSignal.release();
                    }
                }

                if(targetAddress != null && device.getAddress() != null) {
                    InternalDev.devLog("ConnectThread. BLE-SCAN (<S) Dev found: " + device.getAddress());

                    // Use scanned device if its address matches
                    if(device.getAddress().compareToIgnoreCase(targetAddress) == 0) {
                        targetDevice = device;
                        scanSignal.release();
                    }
                }
            }
        }

        void releaseConnectWait(){
            connectSignal.release();
        }

        //region run
        @SuppressLint("MissingPermission")
        public void run() {
            try {
                // The wait ends early when a matching device is found, or after 50 ms for a bonded
                // device. Otherwise it runs the full 5 seconds. The result is ignored: run()
                // continues either way and checks targetDevice.
                scanSignal.tryAcquire(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                InternalDev.devLog(e);
            }

            InternalDev.devLog("ConnectThread. Scan timeout elapsed");

            // Stop scan after device found or 5-sec timeout, then connect
            try {
                if(scanCallback != null) {
                    try {
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);

                        InternalDev.devLog("ConnectThread. Scan stopped");
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }
                }
                if (leScanCallback != null) {
                    try {
                        scanAdapter.stopLeScan(leScanCallback);

                        InternalDev.devLog("ConnectThread. Scan stopped");
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }
                }

                // Connect to the found device, if any
                if (targetDevice != null) {
                    // autoConnect false makes a direct connection attempt. Results arrive in
                    // gattCallback.
                    BluetoothGatt pendingGatt = targetDevice.connectGatt(context, false, gattCallback);

                    try {
                        // The permit comes from onServicesDiscovered once the characteristics are
                        // ready, or from a disconnected or disconnecting state change. Otherwise
                        // the wait ends after 5 seconds.
                        connectSignal.tryAcquire(5, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }

                    InternalDev.devLog("ConnectThread. Connect timeout elapsed");

                    if(gatt != null)
                    {
                        // Completion needs a discovered SPP characteristic, a subscribed
                        // indication descriptor and no disconnect request since connect() started.
                        // If any of these is missing, the GATT is closed and connectCompleted is
                        // never called.
                        if(sppCharacteristic != null && sppIndicationDescriptor != null && !disconnecting)
                        {// Connection ready: create the receive buffer and notify the callback
                            // The receive buffer exists only from here on. onDataReceived drops
                            // any indication data that arrives before this point.
                            inBuffer = new ByteQueue();
                            if(callback != null)
                                callback.connectCompleted();

                            InternalDev.devLog("ConnectThread. Callback called");

                            try {
                                Thread.sleep(10);
                            }
                            catch(InterruptedException e) { throw new RuntimeException(e); }

                            // connecting stays true until after connectCompleted has returned and
                            // the short pause has passed.
                            connecting = false;

                            InternalDev.devLog("ConnectThread. RETURN");

                            return; // CONNECT COMPLETED
                        }
                        else { // one of required properties not available -> close GATT
                            try {
                                gatt.close();
                            } catch (Exception e) {
                                InternalDev.devLog(e);
                            }

                            gatt = null;
                        }
                    }
                    else if (pendingGatt != null) // never connected: release the GATT client
                        pendingGatt.close();
                }
            } catch (Exception e) {
                InternalDev.devLog(e);
            }

            connecting = false;

            InternalDev.devLog( "ConnectThread. COMPLETED" );
        }
        //endregion run

        //region cancel
        void cancel() {
            // Only logs. An earlier thread keeps running until its own waits end.
            InternalDev.devLog("ConnectThread. Cancel -> DONE NOTHING");
            InternalDev.devLog("Cancel in ConnectThread without Exception");
        }
        //endregion cancel
    }
    //endregion inner classes

    //region Member-Variablen
    /** Thread of the current connect process, if any */
    private ConnectThread connectThread;
    //endregion Member-Variablen


    /** Handles connection state changes, service discovery and data received
     * from the connected device. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED)
                return;

            // The GATT handle is stored first, because
            // setupCharacteristics and disconnect both read the field rather than the callback
            // argument.
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                BleComPort.this.gatt = gatt;

                // A connection that arrives after the connect process has ended, for example after
                // the 5-second wait ran out, is closed at once and never handed to the caller.
                if(connecting)
                { // Connect process running: discover the services
                    discoverAttempts = 0;
                    try {
                        gatt.discoverServices();
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }
                }
                else
                { // Connect process no longer running: close the GATT connection
                    try {
                        BleComPort.this.gatt.close();
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }

                    BleComPort.this.gatt = null;
                }
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING) {
                targetDevice = null;
                // Stop waiting for the connection in the connect thread
                if(connectThread != null)
                    connectThread.releaseConnectWait();
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED )
                return;

            // Connect process no longer running: close the GATT connection
            if (!connecting) {
                try {
                    BleComPort.this.gatt.close();
                } catch (Exception e) {
                    InternalDev.devLog(e);
                }

                BleComPort.this.gatt = null;

                return;
            }

            boolean characteristicsReady = false;

            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                try {
                    // Reads the services from the stored GATT field. This is the same connection,
                    // because onConnectionStateChange set the field before discovery started.
                    final List<BluetoothGattService> services = BleComPort.this.gatt.getServices();
                    characteristicsReady = setupCharacteristics(gatt, services);
                }catch (Exception e) {
                    InternalDev.devLog(e);
                }
            }
            else
                InternalDev.devLog("ServiceDiscovered - Status: " + status);

            if (characteristicsReady) {
                if(connectThread != null)
                    connectThread.releaseConnectWait();
            }
            else { // retry discovering the services (up to 3 attempts)
                // Each failed discovery increments the counter, and a retry runs only while it is
                // below 3. The first failure (count 1) and the second (count 2) retry; the third
                // (count 3) stops. That makes at most three discoveries per connection. When they
                // all fail, run() ends on its 5-second timeout.
                discoverAttempts += 1;
                if(discoverAttempts < 3)
                {
                    try {
                        gatt.discoverServices();
                    } catch (Exception e) {
                        InternalDev.devLog(e);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            InternalDev.devLog("ComPort_BLE: onCharacteristicChanged " + characteristic.getUuid().toString());

            // Data received on the SPP characteristic
            if(characteristic.getUuid().compareTo(SPP_CHAR_UUID) == 0)
            {
                byte[] recvBuffer = characteristic.getValue();

                if(recvBuffer != null)
                    onDataReceived(recvBuffer);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            InternalDev.devLog("ComPort_BLE: onDescriptorWrite: " + descriptor.getUuid() + ", status: " + status);
        }

        // Newer Android versions call this overload with the value. Older versions call the one
        // below.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status)
        {
            InternalDev.devLog("ComPort_BLE: onCharacteristicRead: " + characteristic.getUuid() + ", status: " + status);

            // A successful battery level read marks the battery helper as available. The same
            // check appears in the older overload without a value parameter, so both API levels
            // behave alike.
            if(status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().compareTo(BATTERY_LEVEL_CHAR_UUID) == 0) {
                GlobalParameters.BleBatStateHelper.setAvailable();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            InternalDev.devLog("ComPort_BLE: onCharacteristicRead: " + characteristic.getUuid() + ", status: " + status);

            if(status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().compareTo(BATTERY_LEVEL_CHAR_UUID) == 0) {
                GlobalParameters.BleBatStateHelper.setAvailable();
            }
        }
    };

    /** Writes the disable values of the subscribed descriptors and closes the
     * GATT connection, if one is available. */
    @SuppressLint("MissingPermission")
    @Override
    public void disconnect() {
        InternalDev.devLog("ComPortBLE -> Disconnect");
        // Set first, so a connect thread that is still waiting does not call connectCompleted
        // after this point.
        disconnecting = true;

        if (connectThread != null) {
            InternalDev.devLog( "ConnectThread != null");
            connectThread.cancel();
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED )
        {   // connected
            if(gatt != null)
            {
                if(sppIndicationDescriptor != null) {
                    try {
                        if (gatt.writeDescriptor(sppIndicationDescriptor))
                        {
                            InternalDev.devLog( "ComPort_BLE. Disable descriptor written");
                        }
                    }
                    catch(Exception e) { InternalDev.devLog(e); }

                    // Cleared whether or not the write started, so a later disconnect() does not
                    // write the descriptor again.
                    sppIndicationDescriptor = null;
                }

                if(batteryDescriptor != null) {
                    try {
                        if (gatt.writeDescriptor(batteryDescriptor))
                        {
                            InternalDev.devLog( "ComPort_BLE. Disable Batt descriptor written");
                        }
                    }
                    catch(Exception e) { InternalDev.devLog(e); }

                    batteryDescriptor = null;
                }

                try {
                    gatt.close();

                    InternalDev.devLog( "ComPort_BLE. ConnectedGatt closed");
                } catch (Exception e) { }

                // Cleared even if close threw. The next connection always starts from a null GATT
                // and sets the battery characteristic up again.
                gatt = null;
                batteryCharacteristic = null;
            }
        }
    }

    //region Private Methods
    /** Looks up the battery and SPP characteristics. Returns true if the SPP
     * characteristic is writable and its indications have been subscribed. */
    private boolean setupCharacteristics(final BluetoothGatt gatt, List<BluetoothGattService> services) {
        // With no services, the SPP setup cannot succeed.
        if(services == null)
            return false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED )
            return false;

        // List of BLE Services available on current peripheral
        try {
            // Keeps a separate copy of the discovered services list.
            this.services = new ArrayList<>();
            this.services.addAll(services);

        } catch (Exception e) { InternalDev.devLog(e); }

        for (BluetoothGattService service : services) {
            try {
                // Only the first battery service counts. A helper is created for every battery
                // level characteristic found, but the characteristic is kept only if it supports
                // notifications.
                if (batteryCharacteristic == null && service.getUuid().compareTo(BATTERY_SERVICE_UUID) == 0) {
                    InternalDev.devLog("ComPort_BLE: Found Bat Service");

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                    {
                        if (characteristic.getUuid().compareTo(BATTERY_LEVEL_CHAR_UUID) == 0) {
                            InternalDev.devLog("ComPort_BLE: Found Bat Char");
                            GlobalParameters.BleBatStateHelper = new BleBatStateHelper(gatt, characteristic);

                            final int charaProp = characteristic.getProperties();

                            InternalDev.devLog("ComPort_BLE: Bat Char properties: " + charaProp);

                            // Keep characteristic if it has the Notify property
                            if ( ( charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY ) != 0 )
                                batteryCharacteristic = characteristic;
                        }
                    }
                }
            } catch (Exception e) { }

            try {
                // #### BLE SPP Channel GATT Connection Setup ####
                if (service.getUuid().compareTo(SPP_SERVICE_UUID) == 0) {
                    InternalDev.devLog( "ComPort_BLE: Found SPP Service");

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                    {
                        if (characteristic.getUuid().compareTo(SPP_CHAR_UUID) == 0)
                        {
                            InternalDev.devLog( "ComPort_BLE: Found SPP Char");

                            sppCharacteristic = characteristic;
                            int charaProp = characteristic.getProperties();
                            InternalDev.devLog( "ComPort_BLE: SPP Char properties: " + charaProp);

                            // Characteristic must be writable (with or without response)
                            boolean writable = (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 ||
                                    (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;

                            // #### SPP Service Subscription via Characteristic Indication ####
                            boolean subscribed = false;
                            // Indications take two steps. setCharacteristicNotification enables
                            // local delivery, and the descriptor write asks the peripheral to send
                            // them. True here only means the write was started.
                            if((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                                    && this.gatt.setCharacteristicNotification(characteristic, true))
                            {
                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor( UUID.fromString(DESCRIPTOR_SPP_INDICATE) );

                                if(descriptor != null ) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    if (this.gatt.writeDescriptor(descriptor)) {
                                        InternalDev.devLog("ComPort_BLE: SPP Char indication subscribed (write started)");
                                        sppIndicationDescriptor = characteristic.getDescriptor( UUID.fromString( DESCRIPTOR_SPP_INDICATE ) );
                                        // Preset to the disable value, so disconnect() can write
                                        // it back without building a new value.
                                        sppIndicationDescriptor.setValue( BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE );
                                        subscribed = true;
                                    }
                                }
                            }

                            // The search returns at the first SPP characteristic, whether or not
                            // setup worked. Services later in the list, including a battery
                            // service, are not examined on this pass.
                            if(writable && subscribed)
                                return true;

                            // On failure both fields are cleared, so run() never sees a
                            // half-configured SPP channel.
                            sppCharacteristic = null;
                            sppIndicationDescriptor = null;

                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                InternalDev.devLog(e);
            }
        }

        return false;
    }
    //endregion Private Methods

    //region Service Methods
    private void onDataReceived(byte[] data)
    {
        // The field is read once, so the null check and the append use the same queue.
        ByteQueue buffer = inBuffer;
        if(buffer != null && data != null)
            buffer.append(data);
    }
    //endregion Service Methods

    //region Constants
    /** Client characteristic configuration descriptor */
    private static final String DESCRIPTOR_SPP_INDICATE = "00002902-0000-1000-8000-00805f9b34fb";

    /** Thread-safe FIFO buffer for the bytes received from the SPP characteristic */
    private static final class ByteQueue
    {
        private final List<Byte> bytes;
        private final Object lock;

        ByteQueue()
        {
            lock = new Object();
            bytes = new ArrayList<>();
        }

        final void append(byte[] receivedBytes)
        {
            // Null or empty arrays are ignored, so append never takes the lock for nothing.
            if(receivedBytes == null || receivedBytes.length <= 0)
                return;

            synchronized (lock)
            {
                for (byte receivedByte : receivedBytes)
                    bytes.add(receivedByte);
            }
        }

        final int size()
        {
            synchronized (lock) {
                return bytes.size();
            }
        }

        /**
         * Removes and returns the oldest byte. Throws IllegalStateException when the queue is
         * empty, so callers check size() first.
         */
        final byte read(){
            synchronized (lock)
            {
                if(bytes.size()>0)
                {
                    Byte data = bytes.get(0);
                    bytes.remove(0);

                    if(data != null) {
                        return data;
                    }
                }
            }

            throw new IllegalStateException();
        }
    }
    //endregion Constants
    //endregion Private-Methods and inner classes
}
