/*
 * Declares the operations a protocol's functions class offers. These cover its lifecycle through
 * initialize and terminate, port, timeout and system-mask settings, interface and protocol
 * selection, tag identification with byte-level reads and writes, sensor data, reader modes,
 * script transfer and custom user memory.
 */
package de.renrator.interfaces;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

/** The calls every protocol's functions class offers (RFIDFunctions and its per-protocol workers). */
public interface RFIDFunctionsInterface
{
    void initialize() throws MssException;
    void terminate();
    CommunicationInterface getCommunicationHandle();
    boolean isConnected();
    boolean isConnecting();
    int getPortType();
    void setPortName(String portName);
    String getPortName();
    int getTimeout();
    void setTimeout(int timeout);
    long getSystemMask();
    void setSystemMask(long mask);
    int getInterfaceType();
    void setInterfaceType(int type);
    int getProtocolType();
    void setProtocolType(int protocolType);
    boolean setAutoOff(int autoOff);
    void setPage(int page);
    int getPage();
    String getTagParameters();
    int getTagMaxLength();
    /**
     * The returned ReaderIDInfo holds the 8 ID bytes: reader ID little-endian in bytes 0-2, HW
     * config and index in 3-4, and FW major, minor and build in 5-7. Its setHwInfo can later
     * overwrite bytes 3-7.
     */
    ReaderIDInfo readReaderID();
    byte[] identify() throws MssException;
    byte[] readBytes(byte[] tagUid, int address, int length) throws MssException;
    boolean writeBytes(byte[] tagUid, int address, byte[] dataToWrite, boolean checkAfterWrite) throws MssException;
    TELIDSensorInfo getSensorData(int sensorType) throws MssException;
    ReaderModeInfo getReaderMode() throws MssException;
    boolean setReaderMode(ReaderModesEnum readerMode) throws MssException;
    byte[] receiveOutputData();
    byte[] receiveOutputData(boolean activateRXHandler);
    boolean sendScriptData(byte[] script, boolean activateRXHandler) throws MssException;
    byte[] readCustomUserMemory() throws MssException;
    boolean programCustomUserMemory(byte[] dataToWrite) throws MssException;
}
