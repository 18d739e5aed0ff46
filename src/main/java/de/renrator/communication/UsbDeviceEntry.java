package de.renrator.communication;

import android.hardware.usb.UsbDevice;

/**
 * A USB device found by UsbComPort's ConnectThread as a candidate to open.
 */
class UsbDeviceEntry {
    private final UsbDevice device;

    UsbDeviceEntry(UsbDevice device) {
        this.device = device;
    }

    UsbDevice getDevice() {
        return device;
    }
}
