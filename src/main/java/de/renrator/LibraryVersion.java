package de.renrator;

/**
 * Class to keep track of the library version
 */

@SuppressWarnings({"WeakerAccess"})
public class LibraryVersion 
{
    /**
     * Gets the current library version number
     * e.g. 6.2
     *
     * @return the version number
     */
    public static String getVersionNumber()
    {
        // Minor part is 15, so 6.15 is newer than 6.2; don't compare as decimals.
        return "6.15";
    }
}
