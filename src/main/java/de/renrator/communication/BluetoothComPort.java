package de.renrator.communication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.utils.BtSocketTypesEnum;
import de.renrator.utils.GlobalParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * COM interface implementation over classic Bluetooth: an RFCOMM socket to the serial port
 * profile (SPP) of a bonded device.
 */
@SuppressLint("MissingPermission")
class BluetoothComPort implements ComPortInterface {

    /** Serial port profile */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //region Member-variables
    /** Received bytes, filled by the input pump thread */
    private final LinkedBlockingQueue<Byte> inBuffer = new LinkedBlockingQueue<>();

    /** Notified when the connection has been completed */
    private final ComPortInterface.ComPortCallback callback;

    /** Default Bluetooth adapter, null if the device has none */
    private final BluetoothAdapter bluetoothAdapter;

    /** Context used for permission checks */
    private final Context context;

    /** Set to TRUE when "connect" is called, reset when the connect process ends */
    private volatile boolean connecting = false;

    /** Stops a running connect process from completing after "disconnect" was called */
    private volatile boolean disconnecting = false;

    /** Socket and output stream of the open connection, null while not connected */
    private volatile BluetoothSocket socket = null;
    private volatile OutputStream outputStream = null;
    //endregion Member-variables

    /** Creates the port using the default Bluetooth adapter */
    public BluetoothComPort(Context context, ComPortCallback callback) {
        this.context = context;
        this.callback = callback;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    //region ComPortInterface × Properties
    @Override
    public boolean isBtInterface() {
        return true;
    }

    @Override
    public boolean isDTR() {
        // The SPP link has no DTR or RTS lines. Both always read false, and their setters do nothing.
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

    @Override
    public boolean isConnecting() {
        return connecting;
    }
    //endregion ComPortInterface × Properties

    //region ComPortInterface × Connection
    /**
     * Checks the preconditions, looks up the bonded device by MAC address (contains ':') or by
     * a part of its name, and starts the thread that opens the socket. The result arrives through
     * callback.connectCompleted().
     */
    @Override
    public void connect(String mac) throws MssException {
        if (mac == null)
            throw new IllegalArgumentException("Device Type or MAC is null");
        else if (mac.isEmpty())
            throw new IllegalArgumentException("Device Type or MAC is empty");

        if (bluetoothAdapter == null)
            throw new MssException("Bluetooth Adapter is missing or disabled");
        else if (!bluetoothAdapter.isEnabled())
            throw new MssException("Bluetooth is not enabled. " +
                    "Please enable it before trying to connect");

        // From Android 12 (API S), bonded devices and sockets need BLUETOOTH_CONNECT at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            InternalDev.devLog("ComPort_BT: Permission BLUETOOTH_CONNECT missing");

            throw new MssException("BLUETOOTH_CONNECT permission is needed.\n" +
                    "Use \"requestPermissions\" with \"Manifest.permission.BLUETOOTH_CONNECT\"");
        }

        BluetoothDevice targetDevice = null;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                InternalDev.devLog("ComPort_BT. PairedDevice: " + device.getAddress() + " " + device.getName());
                // Text containing ':' is matched as an address, ignoring case; anything else as
                // a case-insensitive part of the name.
                if (mac.contains(":") ? mac.equalsIgnoreCase(device.getAddress())
                        : device.getName() != null && device.getName().toLowerCase().contains(mac.toLowerCase())) {
                    targetDevice = device;
                    break;
                }
            }
        }
        if (targetDevice == null)
            throw new MssException("Bluetooth device \"" + mac + "\" is not paired");

        connecting = true;
        disconnecting = false;
        new ConnectThread(targetDevice).start();
    }

    /**
     * Closes the streams and the socket, which also ends the input pump. May be called repeatedly.
     */
    @Override
    public void disconnect() {
        InternalDev.devLog("ComPortBT -> Disconnect");
        disconnecting = true;

        BluetoothSocket oldSocket = socket;
        socket = null;
        outputStream = null;
        if (oldSocket != null) {
            try {
                oldSocket.close();
                InternalDev.devLog("ComPort_BT. Socket closed");
            } catch (IOException e) {
                InternalDev.devLog(e);
            }
        }
    }
    //endregion ComPortInterface × Connection

    //region ComPortInterface × Access Methods and Properties
    @Override
    public int getBaudrate() {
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
        inBuffer.clear();
    }

    /**
     * Returns min(numBytes, available) bytes without waiting; an empty array if nothing is
     * buffered.
     */
    @Override
    public byte[] readInBuffer(int numBytes, int timeout) {
        int count = Math.max(0, Math.min(numBytes, inBuffer.size()));
        byte[] readBuffer = new byte[count];
        for (int i = 0; i < count; i++) {
            Byte b = inBuffer.poll();
            if (b == null)
                return Arrays.copyOf(readBuffer, i);
            readBuffer[i] = b;
        }
        return readBuffer;
    }

    /**
     * Throws NullPointerException while no connection is open, as BleComPort does, which ends the
     * ConnectedThread of a lost connection. Null or empty data returns false.
     */
    @Override
    public boolean writeOutBuffer(byte[] data) {
        OutputStream out = outputStream;
        Objects.requireNonNull(out);

        if (data != null && data.length > 0) {
            try {
                out.write(data);
                out.flush();
                return true;
            } catch (IOException e) {
                InternalDev.devLog(e);
            }
        }
        return false;
    }
    //endregion ComPortInterface × Access Methods and Properties

    //region Inner classes
    /**
     * Opens the RFCOMM socket with GlobalParameters.BtSocketType, trying up to
     * 1 + GlobalParameters.BtConnectRetries times, then starts the input pump and calls the callback.
     */
    private final class ConnectThread extends Thread {
        private final BluetoothDevice device;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                // A running discovery slows the connection down.
                bluetoothAdapter.cancelDiscovery();
            } catch (Exception e) {
                InternalDev.devLog(e);
            }

            BluetoothSocket newSocket = null;
            for (int attempt = 0; attempt <= Math.max(0, GlobalParameters.BtConnectRetries) && newSocket == null && !disconnecting; attempt++) {
                // BtSocketTypesEnum.AUTO: a secure socket first, then an insecure one
                newSocket = openSocket(true);
                if (newSocket == null && GlobalParameters.BtSocketType == BtSocketTypesEnum.AUTO)
                    newSocket = openSocket(false);
                if (newSocket == null) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        InternalDev.devLog(e);
                    }
                }
            }

            if (newSocket != null) {
                try {
                    if (disconnecting)
                        throw new IOException("Disconnected while connecting");
                    InputStream in = newSocket.getInputStream();
                    outputStream = newSocket.getOutputStream();
                    socket = newSocket;
                    inBuffer.clear();
                    new InputPump(newSocket, in).start();

                    if (callback != null)
                        callback.connectCompleted();
                    InternalDev.devLog("ConnectThread. Callback called");
                } catch (IOException e) {
                    InternalDev.devLog(e);
                    outputStream = null;
                    socket = null;
                    try {
                        newSocket.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            connecting = false;
            InternalDev.devLog("ConnectThread. COMPLETED");
        }

        /** Returns a connected socket, or null if it could not be opened */
        private BluetoothSocket openSocket(boolean secure) {
            BluetoothSocket s = null;
            try {
                s = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                return s;
            } catch (Exception e) {
                InternalDev.devLog("ConnectThread. " + (secure ? "Secure" : "Insecure") + " socket failed");
                InternalDev.devLog(e);
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
                return null;
            }
        }
    }

    /**
     * Moves every byte the socket receives into inBuffer until the stream ends. A lost connection
     * closes the port, so the next write fails.
     */
    private final class InputPump extends Thread {
        private final BluetoothSocket pumpSocket;
        private final InputStream in;

        InputPump(BluetoothSocket pumpSocket, InputStream in) {
            this.pumpSocket = pumpSocket;
            this.in = in;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    for (int i = 0; i < n; i++)
                        inBuffer.add(buffer[i]);
                }
            } catch (IOException e) {
                InternalDev.devLog(e);
            }
            InternalDev.devLog("ComPort_BT. Input stream ended");
            // Only the pump of the current socket closes the port.
            if (socket == pumpSocket)
                disconnect();
        }
    }
    //endregion Inner classes
}
