package de.renrator.utils;

/**
 * Static class providing global settings of the library.
 */
public class GlobalParameters
{
    /** The default port name */
    public static String PortName = "PEN";
    
    /** The default Bluetooth socket type */
    public static BtSocketTypesEnum BtSocketType = BtSocketTypesEnum.AUTO;
    
    /** Sort UHF scan results based on the RSSI */
    public static boolean AutoSortUhfScanUsingRSSI = false;
    
    /** The default amount of retries used for establishing a BT connection */
    public static int BtConnectRetries = 3;
    
    /** Custom mode setting for MyD devices */
    public static boolean MyD_CustomMode = false;
    
    /**
     * Bluetooth LE battery state helper
     */
    public static BleBatStateHelper BleBatStateHelper = new BleBatStateHelper(null, null);
}
