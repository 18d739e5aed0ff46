package de.renrator.functions;

/**
 * Stores some globals parameters for the AND-Functions classes.
 */
public class GlobalFunctionsParameters {

    /**
     * Every member is static, so all RFIDFunctions instances in the process share these values,
     * with no synchronization. The defaults hold until a setter runs. For example, protocol 3
     * sends calls to RFIDFunctions_3000.
     */
    public static int TagType;

    /**
     * Holds the value of the physical interface type.
     */
    private static int interfaceType = 1356;
    /**
     * Holds the system mask.
     */
    private static long systemMask = 3567;
    /**
     * Holds the current memory page.
     */
    private static int page = 3;
    /**
     * Holds the timeout value for the reading/writing functions.
     */
    private static int functionsTimeout = 500;
    /**
     * The current protocol type.
     */
    private static int protocolType = 3;

    /**
     * Sets the interface type value.
     * @param interfaceType New value for the interface type.
     */
    public static void setInterfaceType(int interfaceType) {
        GlobalFunctionsParameters.interfaceType = interfaceType;
    }

    /**
     * Gets the interface type value.
     * @return The interface type value.
     */
    public static int getInterfaceType() {
        return interfaceType;
    }

    /**
     * Sets the system mask value.
     * @param systemMask New value for the system mask.
     */
    public static void setSystemMask(long systemMask) {
        GlobalFunctionsParameters.systemMask = systemMask;
    }

    /**
     * Gets the system mask value.
     * @return The system mask value.
     */
    public static long getSystemMask() {
        return systemMask;
    }

    /**
     * Sets the page value.
     * @param page New value for the page.
     */
    public static void setPage(int page) {
        GlobalFunctionsParameters.page = page;
    }

    /**
     * Gets the page value.
     * @return The page value.
     */
    public static int getPage() {
        return page;
    }

    /**
     * Sets the functions timeout value.
     * @param timeout New value for the functions timeout.
     */
    public static void setFunctionsTimeout(int timeout) {
        // Stored as given, with no range check.
        GlobalFunctionsParameters.functionsTimeout = timeout;
    }

    /**
     * Gets the functions timeout value.
     * @return The functions timeout value.
     */
    public static int getFunctionsTimeout() {
        return functionsTimeout;
    }

    /**
     * Protected, so only this package and subclasses can call it. RFIDFunctions.setProtocolType
     * also sets the baud rate when it stores the type.
     */
    protected static void setProtocolType(int protocolType) {
        GlobalFunctionsParameters.protocolType = protocolType;
    }

    /**
     * Gets the current protocol used by the interface.
     * @return The protocol type.
     */
    public static int getProtocolType() {
        // Returns the raw stored value. RFIDFunctions.getProtocolType reports 12290 as 4098.
        return protocolType;
    }

}
