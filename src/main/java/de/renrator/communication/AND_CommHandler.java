/*
 * Connects the library's CommunicationInterface to a single Android port, chosen by a numeric port
 * type. The constructor builds that port and passes it a callback. When the port reports a
 * completed connection, a ConnectedThread is created over it, and every send and receive then goes
 * through that thread. Connection and disconnect state live in two volatile flags, which other
 * code updates through setReaderConnected and setDisconnecting. Line signals, baud rate and
 * connecting state pass straight through to the port.
 */
package de.renrator.communication;

import android.annotation.SuppressLint;
import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;

public class AND_CommHandler implements AndroidCommLink, CommunicationInterface {
    /**
     * Fixed at construction; every port call in this class goes to this one object.
     */
    private final ComPortInterface comPort;
    /**
     * Null until the port calls back on a completed connection, and set back to null by
     * disconnect; the I/O methods copy it to a local before using it.
     */
    private ConnectedThread connectedThread;

    /**
     * Readers Connection Status, online or offline
     */
    private volatile boolean readerConnected = false;
    /**
     * True while a disconnect is in progress
     */
    private volatile boolean disconnecting = false;
    /**
     * true, if protocol check must be disabled, otherwise false
     */
    private boolean disableProtocolCheck = false;
    /**
     * receive timeout over sendAndReceive without additional timeout parameter
     */
    private int timeout = 1000;

    /**
     * Field initializers run before the constructor body, so this method reference is already set
     * when the switch below passes it to the port.
     */
    private ComPortInterface.ComPortCallback callback = this::startConnectedThread;

    /**
     * Type 4 builds a USB port, the only kind that also receives this handler. Type 5 builds BLE,
     * type 6 classic Bluetooth, and type 2 the automatic Bluetooth selector. Any other value
     * throws IllegalArgumentException, and getPortType maps these classes back to the same
     * numbers.
     */
    public AND_CommHandler(Context context, int portType) {
        switch (portType) {
            case 4:
                comPort = new UsbComPort(context, this, callback);
                break;
            case 5:
                comPort = new BleComPort(context, callback);
                break;
            case 6:
                comPort = new BluetoothComPort(context, callback);
                break;
            case 2:
                comPort = new ComPort_BtAuto(context, callback);
                break;
            default:
                throw new IllegalArgumentException("Port Type not supported");
        }
    }

    /**
     * Called internally when a connection to a device (USB or Bluetooth) is established
     * This method will initiate a new Thread with the ConnectedThread class and start it.
     * Waiting for incoming bytes is then handled over there.
     */
    private void startConnectedThread() {
        connectedThread = new ConnectedThread(comPort, this);
        connectedThread.start();
    }

    // <editor-fold defaultstate="collapsed" desc="CommunicationInterface Methods">
    @Override
    @SuppressLint("MissingPermission")
    public void connect(String portName) throws MssException {
        // Waits for a pending disconnect to finish by polling every 10 ms. Interrupts are
        // swallowed, and after MAX_WAIT_DISCONNECTING (10000 ms) it gives up with an MssException.
        long safetyTimer = System.currentTimeMillis();
        while (disconnecting) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
            if ((System.currentTimeMillis() - safetyTimer) > GlobalCommParameters.MAX_WAIT_DISCONNECTING)
                throw new MssException("Something went wrong on disconnect");
        }
        // A second connect while connected or still connecting returns without error, so only the
        // first call reaches the port.
        if (readerConnected || comPort.isConnecting())
            return;

        comPort.connect(portName);
    }

    @Override
    public void disconnect() {
        // With a running thread, the flag is raised and the thread cancelled; without one, the
        // port is disconnected directly. The flag stays true until setDisconnecting(false) is
        // called, and connect waits on it.
        if (connectedThread != null) {
            InternalDev.devLog("ConnectedThread != null");
            disconnecting = true;
            connectedThread.cancel();
            connectedThread = null;
        } else {
            comPort.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return readerConnected;
    }

    @Override
    public boolean isConnecting() {
        return comPort.isConnecting();
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public boolean isDTR() {
        return comPort.isDTR();
    }

    @Override
    public void setReaderConnected(boolean readerConnected) {
        this.readerConnected = readerConnected;
    }

    @Override
    public void setDTR() {
        comPort.setDTR();
    }

    @Override
    public boolean getIsDisconnecting() {
        return disconnecting;
    }

    @Override
    public void clearDTR() {
        comPort.clearDTR();
    }

    @Override
    public boolean getIsReaderConnected() {
        return readerConnected;
    }

    @Override
    public void setDisconnecting(boolean disconnecting) {
        this.disconnecting = disconnecting;
    }

    @Override
    public boolean getDisableProtocolCheck() {
        return disableProtocolCheck;
    }

    @Override
    public boolean isRTS() {
        return comPort.isRTS();
    }

    @Override
    public void setRTS() {
        comPort.setRTS();
    }

    @Override
    public void clearRTS() {
        comPort.clearRTS();
    }

    @Override
    public int getBaudrate() {
        return comPort.getBaudrate();
    }

    @Override
    public void setBaudrate(int baudrate) {
        comPort.setBaudrate(baudrate);
    }

    @Override
    public void setDisableProtocolCheck(boolean disableProtocolCheck) {
        this.disableProtocolCheck = disableProtocolCheck;
    }

    @Override
    public byte[] sendAndReceive(byte[] outputData, boolean isBtInterface, boolean clearInput, int timeoutMilliseconds) throws CommunicationPortBusyException {
        byte[] receiveData = null;

        if (readerConnected) {
            // The local copy keeps the null check and the call on the same object even if
            // disconnect clears the field meanwhile. When not connected or without a thread, the
            // result is null.
            ConnectedThread thread = connectedThread;
            if (thread != null) {
                // The timeout passed here replaces the default: 300 passed gives 300, 5000 gives 5000.
                receiveData = thread.sendAndReceive(outputData, isBtInterface, clearInput, timeoutMilliseconds);
            }
        }

        return receiveData;
    }

    @Override
    public byte[] sendAndReceive(byte[] outputData, boolean isBtInterface, boolean clearInput) throws CommunicationPortBusyException {
        byte[] receiveData = null;

        if (readerConnected) {
            ConnectedThread thread = connectedThread;
            if (thread != null) {
                // Uses the timeout field, which is 1000 ms unless setTimeout changed it.
                receiveData = thread.sendAndReceive(outputData, isBtInterface, clearInput, timeout);
            }
        }

        return receiveData;
    }

    @Override
    public void sendOnly(byte[] outputData, boolean isBtInterface) throws CommunicationPortBusyException {
        // When not connected or without a thread, the data is dropped with no exception.
        if (readerConnected) {
            ConnectedThread thread = connectedThread;
            if (thread != null) {
                thread.sendOnly(outputData, isBtInterface);
            }
        }
    }

    @Override
    public byte[] receiveOnly(boolean clearInput) throws CommunicationPortBusyException {
        byte[] receiveData = null;

        if (readerConnected) {
            ConnectedThread thread = connectedThread;
            if (thread != null) {
                // Waits up to the timeout field, the same default the three-argument
                // sendAndReceive uses.
                receiveData = thread.receiveOnly(timeout, clearInput);
            }
        }

        return receiveData;
    }

    @Override
    public boolean isBtInterface() {
        return comPort.isBtInterface();
    }

    // </editor-fold>

    @Override
    public int getPortType() {
        // Compares exact classes, so a subclass of any port gives -1. For example, a handler built
        // with type 5 holds a BleComPort and returns 5.
        Class<?> type = comPort.getClass();
        if (type == UsbComPort.class) {
            return 4;
        } else if (type == BleComPort.class) {
            return 5;
        } else if (type == BluetoothComPort.class) {
            return 6;
        } else if (type == ComPort_BtAuto.class) {
            return 2;
        } else {
            return -1;
        }
    }
}
