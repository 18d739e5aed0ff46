/*
 * Finds a paired Bluetooth device by name, creates a BLE or classic Bluetooth port for it, and
 * then forwards every port call to that port. Before searching the bonded devices, connect checks
 * that the adapter exists and is enabled, and on API level S and above that BLUETOOTH_CONNECT is
 * granted. Until a device has been matched, each forwarding method returns a neutral answer:
 * false, 0, an empty array, or the shared baud rate in GlobalCommParameters.
 */
package de.renrator.communication;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.util.Set;

public class ComPort_BtAuto implements ComPortInterface {

    private final BluetoothAdapter bluetoothAdapter;
    private final Context context;
    private final ComPortCallback callback;
    /**
     * Null until connect matches a paired device; each later successful match replaces it.
     */
    private ComPortInterface activePort;

    public ComPort_BtAuto(Context context, ComPortCallback callback) {
        this.context = context;
        this.callback = callback;
        // getDefaultAdapter returns null on hardware without Bluetooth, and connect turns that
        // into an MssException.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void connect(String identifier) throws MssException {
        if (identifier == null) {
            throw new IllegalArgumentException("Device Type or MAC is null");
        }
        if (identifier.isEmpty()) {
            throw new IllegalArgumentException("Device Type or MAC is empty");
        }
        if (bluetoothAdapter == null) {
            throw new MssException("Bluetooth Adapter is missing or disabled");
        }
        if (!bluetoothAdapter.isEnabled()) {
            throw new MssException("Bluetooth is not enabled. Please enable it before trying to connect");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                InternalDev.devLog("ComPort_BT: Permission BLUETOOTH_CONNECT missing");
                throw new MssException("BLUETOOTH_CONNECT permission is needed.\nUse \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_CONNECT\"");
            }
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (!pairedDevices.isEmpty()) {
            for (BluetoothDevice device : pairedDevices) {
                // Builds a log line that leaves out a null address or a null name.
                String log = "PairedDevice:";

                if (device.getAddress() != null) {
                    log = log + " " + device.getAddress();
                }
                if (device.getName() != null) {
                    log = log + " " + device.getName();
                }
                InternalDev.devLog(log);
                // This test sits inside the loop, so a MAC address is rejected here only when at
                // least one paired device exists. With no paired devices, it ends in the
                // not-paired exception below.
                if (identifier.contains(":")) {
                    throw new MssException("MAC-Address not supported with \"PortTypeEnum.Bluetooth\". Use either \"PortTypeEnum.BluetoothLE\" or \"PortTypeEnum.BluetoothClassic\"");
                }
                // Matches a case-insensitive substring: identifier "reader" matches a device named
                // "My Reader 2". The first match in the set's iteration order wins and ends the
                // search.
                if (device.getName() != null && device.getName().toLowerCase().contains(identifier.toLowerCase())) {
                    // Names matching either pattern become BLE ports and every other match a
                    // classic port. Both receive the same callback, so their completed connection
                    // reaches the handler.
                    if (device.getName().matches("iID .+ PRO [0-9]{4}") || device.getName().matches("iID [wW]earable [0-9]{7}")) {
                        activePort = new BleComPort(context, callback);
                    } else {
                        activePort = new BluetoothComPort(context, callback);
                    }
                    // Connects by the reported address when there is one, otherwise by the device
                    // name.
                    if (device.getAddress() != null) {
                        activePort.connect(device.getAddress());
                    } else {
                        activePort.connect(device.getName());
                    }
                    return;
                }
            }
        }
        // With no matching name nothing connects, as BluetoothComPort reports it.
        throw new MssException("Bluetooth device \"" + identifier + "\" is not paired");
    }

    @Override
    public void disconnect() {
        if (activePort != null) {
            activePort.disconnect();
        }
    }

    @Override
    public boolean isConnecting() {
        if (activePort != null) {
            return activePort.isConnecting();
        }
        return false;
    }

    @Override
    public boolean isDTR() {
        if (activePort != null) {
            return activePort.isDTR();
        }
        return false;
    }

    @Override
    public void setDTR() {
        if (activePort != null) {
            activePort.setDTR();
        }
    }

    @Override
    public void clearDTR() {
        if (activePort != null) {
            activePort.clearDTR();
        }
    }

    @Override
    public boolean isRTS() {
        if (activePort != null) {
            return activePort.isRTS();
        }
        return false;
    }

    @Override
    public void setRTS() {
        if (activePort != null) {
            activePort.setRTS();
        }
    }

    @Override
    public void clearRTS() {
        if (activePort != null) {
            activePort.clearRTS();
        }
    }

    @Override
    public int getBaudrate() {
        if (activePort != null) {
            return activePort.getBaudrate();
        }
        // Without an active port, baud rate reads and writes use the shared static value, which is
        // 57600 unless changed.
        return GlobalCommParameters.mBaudrate;
    }

    @Override
    public void setBaudrate(int baudrate) {
        if (activePort != null) {
            activePort.setBaudrate(baudrate);
        } else {
            GlobalCommParameters.mBaudrate = baudrate;
        }
    }

    @Override
    public int getAvailable() {
        if (activePort != null) {
            return activePort.getAvailable();
        }
        return 0;
    }

    @Override
    public void clearInBuffer() {
        if (activePort != null) {
            activePort.clearInBuffer();
        }
    }

    @Override
    public byte[] readInBuffer(int size, int timeout) {
        if (activePort != null) {
            return activePort.readInBuffer(size, timeout);
        }
        // Returns an empty array, not null, when no port has been chosen.
        return new byte[]{};
    }

    @Override
    public boolean writeOutBuffer(byte[] data) {
        if (activePort != null) {
            return activePort.writeOutBuffer(data);
        }
        return false;
    }

    @Override
    public boolean isBtInterface() {
        // Reports true even before any port has been chosen.
        return true;
    }
}
