package de.renrator.communication;

/**
 * Stores global communication parameters which are the same for all different types of communication ports.
 */

public class GlobalCommParameters {

    /**
     * Baud Rate, this used target accepts<br/>
     * Default baud rate for the connected target is 57600
     */
    protected static int mBaudrate = 57600;

    /**
     * Maximum wait time in milliseconds for disconnecting.
     */
    protected static final int MAX_WAIT_DISCONNECTING = 10000;

}
