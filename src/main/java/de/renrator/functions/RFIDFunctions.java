package de.renrator.functions;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.communication.AND_CommHandler;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.RFIDFunctionsInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

/**
 * Class to connect with the hardware by calling functions available in the library.
 */
public class RFIDFunctions implements RFIDFunctionsInterface {
    /**
     * Is used to check if you call the initialisation before other methods.
     */
    private boolean initialized = false;
    /**
     * The communication handler with the read-write device.
     */
    private final CommunicationInterface commHandler;

    /**
     * One handler per protocol family, all built on the same commHandler. The stored protocol type
     * decides which handler receives each call.
     */
    private final RFIDFunctions_3000 functions3000;

    private final RFIDFunctions_v4 functionsV4;

    private final RFIDFunctions_LEGIC functionsLegic;

    /**
     * Class constructor, creates the communication handler and the protocol specific functions.
     * @param context The context of the Android application.
     * @param interfaceType The interface type passed to the communication handler.
     */
    public RFIDFunctions(Context context, int interfaceType) {
        super();
        // All three handlers share this single connection, so changing the protocol needs no
        // reconnect.
        this.commHandler = new AND_CommHandler(context, interfaceType);
        functions3000 = new RFIDFunctions_3000(commHandler, context);
        functionsV4 = new RFIDFunctions_v4(commHandler, context);
        functionsLegic = new RFIDFunctions_LEGIC(commHandler, context);
    }

    /**
     * Connects to the device on the port name defined in the {@link GlobalParameters}.
     * @throws MssException When there is a COM issue.
     */
    @Override
    public void initialize() throws MssException {
        // The port name is read at this moment, so setPortName must be called first. If connect
        // throws, initialized stays false.
        commHandler.connect(GlobalParameters.PortName);
        initialized = true;
    }

    /**
     * Disconnects from the device.
     */
    @Override
    public void terminate() {
        commHandler.disconnect();
        initialized = false;
    }

    /**
     * Returns the communication handle for direct communication with the device.
     * @return The CommunicationHandle object.
     */
    @Override
    public CommunicationInterface getCommunicationHandle() {
        return commHandler;
    }

    /**
     * Checks if the port is connected to the device.
     * @return {@code true} if the port is connected, {@code false} otherwise.
     */
    @Override
    public boolean isConnected() {
        boolean connected = false;
        // Before initialize, this reports false without asking commHandler.
        if (initialized) {
            connected = commHandler.isConnected();
        }
        return connected;
    }

    /**
     * Checks if the port is connecting to the device.
     * @return {@code true} if the port is being connected, {@code false} otherwise.
     */
    @Override
    public boolean isConnecting() {
        boolean connecting = false;
        if (initialized) {
            connecting = commHandler.isConnecting();
        }
        return connecting;
    }

    /**
     * Gets the used port type.
     * @return The port type.
     */
    @Override
    public int getPortType() {
        return commHandler.getPortType();
    }

    /**
     * Sets the port name.
     * @param portName The port name.
     */
    @Override
    public void setPortName(String portName) {
        // Writes a process-wide static, which affects every instance. It is used only by the next
        // initialize.
        GlobalParameters.PortName = portName;
    }

    /**
     * Gets the port name.
     * @return The port name.
     */
    @Override
    public String getPortName() {
        return GlobalParameters.PortName;
    }

    /**
     * Gets the functions timeout value.
     * @return The functions timeout value.
     */
    @Override
    public int getTimeout() {
        return GlobalFunctionsParameters.getFunctionsTimeout();
    }

    /**
     * Sets the functions timeout value.
     * @param timeout New value for the functions timeout.
     */
    @Override
    public void setTimeout(int timeout) {
        GlobalFunctionsParameters.setFunctionsTimeout(timeout);
    }

    /**
     * Gets the system mask value.
     * @return The system mask value.
     */
    @Override
    public long getSystemMask() {
        return GlobalFunctionsParameters.getSystemMask();
    }

    /**
     * Sets the system mask value.
     * @param mask New value for the system mask.
     */
    @Override
    public void setSystemMask(long mask) {
        GlobalFunctionsParameters.setSystemMask(mask);
    }

    /**
     * Gets the interface type value.
     * @return The interface type value.
     */
    @Override
    public int getInterfaceType() {
        return GlobalFunctionsParameters.getInterfaceType();
    }

    /**
     * Sets the interface type value.
     * @param type New value for the interface type.
     */
    @Override
    public void setInterfaceType(int type) {
        GlobalFunctionsParameters.setInterfaceType(type);
    }


    /**
     * Gets the current protocol used by the interface.
     * @return The protocol type.
     */
    @Override
    public int getProtocolType() {
        // 4098 and 12290 both select the LEGIC handler, and callers see 4098 for either.
        if (GlobalFunctionsParameters.getProtocolType() == 12290) {
            return 4098;
        }
        return GlobalFunctionsParameters.getProtocolType();
    }

    /**
     * Change the current protocol used by the interface.
     * @param protocolType The new protocol to configure the reader with.
     */
    @Override
    public void setProtocolType(int protocolType) {
        // The type is stored first, because the checks below read it back. Any value other than 3,
        // 4, 4098 or 12290 is still stored, and the dispatch methods then return their defaults.
        GlobalFunctionsParameters.setProtocolType(protocolType);
        if (GlobalFunctionsParameters.getProtocolType() == 4098
                || GlobalFunctionsParameters.getProtocolType() == 12290) {
            // 4098 and 12290 use 115200 baud, and every other type uses 57600.
            commHandler.setBaudrate(115200);
            // Only the LEGIC handler receives the exact type, so it can tell 4098 and 12290 apart.
            functionsLegic.setProtocolType(GlobalFunctionsParameters.getProtocolType());
        } else {
            commHandler.setBaudrate(57600);
        }
    }

    /**
     * Set auto off parameter. Time before reader turns off automatically.
     * @param autoOff The auto off value.
     * @return True if success, False otherwise.
     */
    @Override
    public boolean setAutoOff(int autoOff) {
        // Each method below follows this pattern. It dispatches on the stored protocol type, and
        // an unlisted type returns false, null or 0 without contacting the reader.
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.setAutoOff(autoOff);
            case 4: return functionsV4.setAutoOff(autoOff);
            case 4098:
            case 12290: return functionsLegic.setAutoOff(autoOff);
        }
        return false;
    }

    /**
     * Function that sets the actual page for read/write operations.
     * @param page The page to select.
     */
    @Override
    public void setPage(int page) {
        GlobalFunctionsParameters.setPage(page);
    }

    /**
     * Function that gets the currently selected page for read/write operations.
     * @return The page currently selected.
     */
    @Override
    public int getPage() {
        return GlobalFunctionsParameters.getPage();
    }

    /**
     * Get Tag Parameters in a string.
     * @return Tag parameters.
     */
    @Override
    public String getTagParameters() {
        // Returns null for an unlisted protocol type.
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.getTagParameters();
            case 4: return functionsV4.getTagParameters();
            case 4098:
            case 12290: return functionsLegic.getTagParameters();
        }
        return null;
    }

    /**
     * Get Tag maximum length in Bytes.
     * @return Maximum length.
     */
    @Override
    public int getTagMaxLength() {
        // Returns 0 for an unlisted protocol type.
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.getTagMaxLength();
            case 4: return functionsV4.getTagMaxLength();
            case 4098:
            case 12290: return functionsLegic.getTagMaxLength();
        }
        return 0;
    }

    /**
     * Returns null for an unlisted protocol type.
     */
    @Override
    public ReaderIDInfo readReaderID() {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.readReaderID();
            case 4: return functionsV4.readReaderID();
            case 4098:
            case 12290: return functionsLegic.readReaderID();
        }
        return null;
    }

    /**
     * Function for identification without reading any data.
     * @return UID if success, null otherwise.
     * @throws MssException When there is a communication error.
     */
    @Override
    public byte[] identify() throws MssException {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.identify();
            case 4: return functionsV4.identify();
            case 4098:
            case 12290: return functionsLegic.identify();
        }
        return null;
    }

    /**
     * The arguments go unchanged to the selected handler. Returns null for an unlisted protocol
     * type.
     */
    @Override
    public byte[] readBytes(byte[] tagUid, int address, int length) throws MssException {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.readBytes(tagUid, address, length);
            case 4: return functionsV4.readBytes(tagUid, address, length);
            case 4098:
            case 12290: return functionsLegic.readBytes(tagUid, address, length);
        }
        return null;
    }

    /**
     * checkAfterWrite is forwarded unchanged. Returns false for an unlisted protocol type.
     */
    @Override
    public boolean writeBytes(byte[] tagUid, int address, byte[] dataToWrite, boolean checkAfterWrite) throws MssException {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3:
                return functions3000.writeBytes(tagUid, address, dataToWrite, checkAfterWrite);
            case 4:
                return functionsV4.writeBytes(tagUid, address, dataToWrite, checkAfterWrite);
            case 4098:
            case 12290:
                return functionsLegic.writeBytes(tagUid, address, dataToWrite, checkAfterWrite);
        }
        return false;
    }

    /**
     * sensorType is forwarded unchanged. Returns null for an unlisted protocol type.
     */
    @Override
    public TELIDSensorInfo getSensorData(int sensorType) throws MssException {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.getSensorData(sensorType);
            case 4: return functionsV4.getSensorData(sensorType);
            case 4098:
            case 12290: return functionsLegic.getSensorData(sensorType);
        }
        return null;
    }

    @Override
    public ReaderModeInfo getReaderMode() throws MssException {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.getReaderMode();
            case 4: return functionsV4.getReaderMode();
            case 4098:
            case 12290: return functionsLegic.getReaderMode();
        }
        return null;
    }

    /**
     * Returns false for an unlisted protocol type.
     */
    @Override
    public boolean setReaderMode(ReaderModesEnum readerMode) throws MssException {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.setReaderMode(readerMode);
            case 4: return functionsV4.setReaderMode(readerMode);
            case 4098:
            case 12290: return functionsLegic.setReaderMode(readerMode);
        }
        return false;
    }

    /**
     * Function to get the received data via script.
     * @return The data received from the tag. The byte array is null if there is no data to read.
     */
    @Override
    public byte[] receiveOutputData() {
        // Same as receiveOutputData(true). The parser is chosen from the reply's first byte, not
        // from the stored protocol type: 2 selects the v4 parser, 1 the 3000 parser, and any other
        // value the LEGIC parser.
        byte[] unknownReceivedData = null;
        byte[] result = null;
        try {
            unknownReceivedData = commHandler.receiveOnly(true);
            if(unknownReceivedData != null) {
                // first byte selects the protocol of the answer
                switch (unknownReceivedData[0]) {
                    case 2:
                        // Data is returned only when the result byte is 0. Otherwise the result
                        // stays null.
                        if (RFIDFunctions_v4.mProtocol_v4.getResultByte(unknownReceivedData) == 0) {
                            result = RFIDFunctions_v4.mProtocol_v4.getDataBytes(unknownReceivedData);
                        }
                        break;

                    case 1:
                        if (RFIDFunctions_3000.mProtocol_3000.getResultByte(unknownReceivedData) == 0) {
                            result = RFIDFunctions_3000.mProtocol_3000.getDataBytes(unknownReceivedData);
                        }
                        break;
                    default:
                        if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(unknownReceivedData) == 0) {
                            result = RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(unknownReceivedData); // extract data if any
                        }
                }
            }
        } catch (CommunicationPortBusyException e) {
            // A busy port is logged and gives null, the same result as no data.
            InternalDev.devLog(e);
        }
        return result;
    }

    /**
     * Function to get the received data via script.
     * @return The data received from the tag. The byte array is null if there is no data to read.
     */
    @Override
    public byte[] receiveOutputData(boolean activateRXHandler) {
        // Lets the caller choose activateRXHandler. Parsing and the null cases match the
        // no-argument version.
        byte[] unknownReceivedData = null;
        byte[] result = null;
        try {
            unknownReceivedData = commHandler.receiveOnly(activateRXHandler);
            if(unknownReceivedData != null) {
                // first byte selects the protocol of the answer
                switch (unknownReceivedData[0]) {
                    case 2:
                        if (RFIDFunctions_v4.mProtocol_v4.getResultByte(unknownReceivedData) == 0) {
                            result = RFIDFunctions_v4.mProtocol_v4.getDataBytes(unknownReceivedData);
                        }
                        break;

                    case 1:
                        if (RFIDFunctions_3000.mProtocol_3000.getResultByte(unknownReceivedData) == 0) {
                            result = RFIDFunctions_3000.mProtocol_3000.getDataBytes(unknownReceivedData);
                        }
                        break;
                    default:
                        if (RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(unknownReceivedData) == 0) {
                            result = RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(unknownReceivedData); // extract data if any
                        }
                }
            }
        } catch (CommunicationPortBusyException e) {
            InternalDev.devLog(e);
        }
        return result;
    }


    /**
     * The script goes to the handler for the stored protocol type. Returns false for an unlisted
     * type.
     */
    @Override
    public boolean sendScriptData(byte[] script, boolean activateRXHandler) throws MssException {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3:  return functions3000.sendScriptData(script, activateRXHandler);
            case 4:  return functionsV4.sendScriptData(script, activateRXHandler);
            case 4098:
            case 12290: return functionsLegic.sendScriptData(script, activateRXHandler);
        }
        return false;
    }

    @Override
    public byte[] readCustomUserMemory() throws MssException {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.readCustomUserMemory();
            case 4: return functionsV4.readCustomUserMemory();
            case 4098:
            case 12290: return functionsLegic.readCustomUserMemory();
        }
        return null;
    }

    /**
     * Returns false for an unlisted protocol type.
     */
    @Override
    public boolean programCustomUserMemory(byte[] dataToWrite) throws MssException {
        switch (GlobalFunctionsParameters.getProtocolType()) {
            case 3: return functions3000.programCustomUserMemory(dataToWrite);
            case 4: return functionsV4.programCustomUserMemory(dataToWrite);
            case 4098:
            case 12290: return functionsLegic.programCustomUserMemory(dataToWrite);
        }
        return false;
    }

    /**
     * Direct access to one protocol handler. It shares this object's commHandler, and calls made
     * on it skip the dispatch on the stored protocol type.
     */
    public RFIDFunctions_3000 getSubFunctions_3000() {
        return functions3000;
    }

    public RFIDFunctions_v4 getSubFunctions_v4() {
        return functionsV4;
    }

    public RFIDFunctions_LEGIC getSubFunctions_LEGIC() {
        return functionsLegic;
    }

}
