package de.renrator.utils;

/**
 * Kind of RFCOMM socket the classic Bluetooth port opens (GlobalParameters.BtSocketType).
 */
public enum BtSocketTypesEnum
{
    /** Try a secure (authenticated, encrypted) socket first, then an insecure one */
    AUTO
}
