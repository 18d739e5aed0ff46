package de.renrator.communication;

import de.renrator.exceptions.MssException;

/**
 * Common surface of the USB, BLE, classic Bluetooth and auto-select ports; AND_CommHandler
 * forwards connect, disconnect, control lines, baud rate and buffer access through it.
 */
interface ComPortInterface {
    boolean isConnecting();

    boolean isBtInterface();

    /**
     * Tells if Data Terminal Ready is set or not
     *
     * @return <tt>true</tt>, if the DTR signal is set, <tt>false</tt> if not
     */
    boolean isDTR();

    /**
     * Tells if Request To Send is set or not.
     *
     * @return <tt>true</tt>, if the RTS signal is set, <tt>false</tt> if not
     */
    boolean isRTS();

    /**
     * Sets the Data Terminal Ready signal
     */
    void setDTR();

    /**
     * Sets the Request To Send signal
     */
    void setRTS();

    /**
     * Resets the Data Terminal Ready signal
     */
    void clearDTR();

    /**
     * Resets the Request To Send signal
     */
    void clearRTS();

    /**
     * Gets the baud rate, this used target accepts
     *
     * @return The baud rate set between reader (or connected device) and the controlling device.
     */
    int getBaudrate();

    /**
     * Sets the baud rate, this used target accepts
     *
     * @param baudrate The baud rate to set
     */
    void setBaudrate(int baudrate);

    /**
     * Returns the count of bytes that are available to
     * be read from receive buffer right now
     *
     * @return the number of bytes that can be read from receive buffer right now
     */
    int getAvailable();

    /**
     * Clears the receive buffer of the port
     */
    void clearInBuffer();

    /**
     * Gets available receive data
     *
     * @param size Maximum number of bytes, that should be read from Rx buffer,
     *             if less are available, only the available ones are retured
     * @return Read data as byte array
     */
    byte[] readInBuffer(int size, int timeout);

    /**
     * Sends byte array via comm interface
     *
     * @param data data that should be sent
     * @return true, if data was sent, false if something went wrong
     */
    boolean writeOutBuffer(byte[] data);

    /**
     * Connects to a comm interface by name
     *
     * @param deviceId Identification for Device to connect to.("DeviceName" for Usb, "UUID/Name" for Bluetooth)
     * @throws MssException
     */
    void connect(String deviceId) throws MssException;

    /**
     * Disconnects the comm interface
     */
    void disconnect();


    /**
     * Called by a port once its connection is established; AND_CommHandler starts its
     * ConnectedThread from here, so calling it twice starts a second thread.
     */
    interface ComPortCallback {
        void connectCompleted();
    }
}
