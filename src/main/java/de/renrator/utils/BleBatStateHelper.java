/*
 * Reads a BLE battery characteristic synchronously. getBatPercentage starts a read, then polls for
 * up to 250 ms until setAvailable is called from another thread once the read has completed. On
 * success the first byte becomes the cached percentage; otherwise the cached value is returned,
 * and it falls back to -1 only after a long gap without a successful read. A helper without a
 * characteristic does no I/O and returns -1.
 */
package de.renrator.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import de.renrator.InternalDev;

import java.util.Calendar;

public class BleBatStateHelper
{
    private final BluetoothGatt gatt;
    /**
     * Volatile because setAvailable writes it from another thread while getBatPercentage polls it.
     */
    private volatile boolean valueAvailable = false;
    /**
     * -1 means no value has been read yet, or the last one has expired.
     */
    private int batPercentage = -1;
    /**
     * Null until the first successful read, so the age-based reset cannot happen before then.
     */
    private Calendar lastReadTime;
    private final BluetoothGattCharacteristic batCharacteristic;
    public boolean isInitialized()
    {
        return batCharacteristic != null;
    }
    /**
     * Returns the cached value on timeout, so a result does not prove that a fresh read succeeded.
     */
    public int getBatPercentage()
    {
        if (isInitialized())
        {
            InternalDev.devLog("BleBatStateHelper, trigger READ ");
            valueAvailable = false; // a late answer to an earlier read is no answer to this one
            gatt.readCharacteristic(this.batCharacteristic); // trigger read
            long startTime = Calendar.getInstance().getTimeInMillis();
            while (Calendar.getInstance().getTimeInMillis() - startTime < 250 && !valueAvailable) // wait max 250ms for value (leave if value available)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt(); // keep the caller's interrupt
                    break;
                }
            }
            if (valueAvailable)
            {
                try
                {
                    byte[] batValue = this.batCharacteristic.getValue();
                    if (batValue != null)
                    {
                        InternalDev.devLog("BleBatStateHelper, value: " + HelperFunctions.bytesToHexStr(batValue));
                    }
                    else
                    {
                        InternalDev.devLog("BleBatStateHelper, value: NULL");
                    }
                    // Read as one unsigned byte at offset 0, giving 0 to 255.
                    batPercentage = this.batCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    lastReadTime = Calendar.getInstance();
                }
                catch (Exception e)
                {
                    InternalDev.devLog(e);
                }
                finally
                {
                    valueAvailable = false; // always reset
                }
            }
            else
            {
                InternalDev.devLog("BleBatStateHelper, not available");
                if (lastReadTime != null && Calendar.getInstance().getTimeInMillis() - lastReadTime.getTimeInMillis() > 5_000_000L*60*60) // if no valid value for > 5000 hours (resolve int-overflow)
                {
                    batPercentage = -1; // reset to < 0 if last valid value is  5000h old
                }
            }
        }
        return batPercentage;
    }
    /**
     * Ends the wait in getBatPercentage. A call made with no read pending is undone by the reset
     * at the start of the next read.
     */
    public void setAvailable()
    {
        valueAvailable = true;
    }
    /**
     * A null characteristic makes isInitialized false.
     */
    public BleBatStateHelper(BluetoothGatt gatt, BluetoothGattCharacteristic batCharacteristic)
    {
        this.gatt = gatt;
        this.batCharacteristic = batCharacteristic;
        InternalDev.devLog("BleBatStateHelper constructor " + (batCharacteristic != null));
    }
}
