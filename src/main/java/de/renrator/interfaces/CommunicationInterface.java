/*
 * Declares the transport to a reader over one named port: connecting and disconnecting, DTR and
 * RTS line control, baud rate and timeout settings, and the exchange of byte frames. Higher layers
 * build complete frames and hand them to the sendAndReceive, sendOnly or receiveOnly calls.
 */
package de.renrator.interfaces;

import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;

/** A link to a reader over one port; the command classes send their frames through it. */
public interface CommunicationInterface
{
    void connect(String portName) throws MssException;
    void disconnect();
    boolean isConnected();
    boolean isConnecting();
    int getTimeout();
    void setTimeout(int timeout);
    boolean isDTR();
    void setDTR();
    void clearDTR();
    boolean isRTS();
    void setRTS();
    void clearRTS();
    int getBaudrate();
    void setBaudrate(int baudrate);
    boolean getDisableProtocolCheck();
    void setDisableProtocolCheck(boolean disableProtocolCheck);
    byte[] sendAndReceive(byte[] outputData, boolean isBtInterface, boolean clearInput, int timeoutMilliseconds) throws CommunicationPortBusyException;
    /**
     * Protocol_LEGIC passes this link's own isBtInterface() and clearInput false, and throws
     * CommunicationException when the answer is null.
     */
    byte[] sendAndReceive(byte[] outputData, boolean isBtInterface, boolean clearInput) throws CommunicationPortBusyException;
    void sendOnly(byte[] outputData, boolean isBtInterface) throws CommunicationPortBusyException;
    byte[] receiveOnly(boolean clearInput) throws CommunicationPortBusyException;
    boolean isBtInterface();
    int getPortType();
}
