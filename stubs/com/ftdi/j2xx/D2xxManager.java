// Stand-in for the FTDI D2xx library's manager (outside code that no package registry serves), written
// from UsbComPort's calls alone: it keeps the USB devices the library may open and opens them as
// FT_Device, which carries the bytes to the stand-in reader plugged at the device's name.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class D2xxManager {

	/** The manager could not be had. */
	public static class D2xxException extends Exception {
		public D2xxException(String message) {
			super(message);
		}
	}

	/** Description of one device. */
	public static class FtDeviceInfoListNode {
		public String description;
	}

	private static D2xxManager instance;

	private final Set<Integer> vidPids = new HashSet<>();
	private final List<UsbDevice> devices = new ArrayList<>();

	private D2xxManager() {
	}

	public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
		if (context == null)
			throw new D2xxException("no context");
		if (instance == null)
			instance = new D2xxManager();
		return instance;
	}

	/** Counts vendor/product pairs besides FTDI's vendor 0x0403 as FTDI devices. */
	public synchronized boolean setVIDPID(int vid, int pid) {
		vidPids.add((vid << 16) | (pid & 0xFFFF));
		return true;
	}

	/** The stand-in never asks for USB permission itself. */
	public void setRequestPermission(boolean request) {
	}

	/** The stand-in registers no attach/detach receiver of its own. */
	public void setUsbRegisterBroadcast(boolean register) {
	}

	public synchronized boolean isFtDevice(UsbDevice device) {
		return device.getVendorId() == 0x0403 || vidPids.contains((device.getVendorId() << 16) | (device.getProductId() & 0xFFFF));
	}

	/** Starts a new list of openable devices; returns how many FTDI devices are attached. */
	public synchronized int createDeviceInfoList(Context context) {
		devices.clear();
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		int count = 0;
		for (UsbDevice device : manager.getDeviceList().values())
			if (isFtDevice(device))
				count++;
		return count;
	}

	/** Makes the device openable by openByIndex, at the next index; returns 1 if added, 0 if already there. */
	public synchronized int addUsbDevice(UsbDevice device) {
		for (UsbDevice known : devices)
			if (known.getDeviceName().equals(device.getDeviceName()))
				return 0;
		devices.add(device);
		return 1;
	}

	/** Opens the device added at the index, or returns null if there is none. */
	public synchronized FT_Device openByIndex(Context context, int index) {
		if (index < 0 || index >= devices.size())
			return null;
		UsbDevice device = devices.get(index);
		FT_Device ftDevice = new FT_Device(context, (UsbManager) context.getSystemService(Context.USB_SERVICE), device,
				device.getInterfaceCount() > 0 ? device.getInterface(0) : null);
		ftDevice.open();
		return ftDevice;
	}
}
