// Stand-in for the FTDI D2xx library's device (outside code that no package registry serves), written
// from UsbComPort's calls alone. An open device carries the bytes written to it to the stand-in reader
// plugged at the USB device's name (standin.reader.StandInReader.at) and queues the reader's answers
// for read(). Line settings and DTR/RTS are only kept as flags.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayDeque;

import standin.reader.StandInReader;

public class FT_Device {

	private final UsbDevice device;
	private final ArrayDeque<Byte> rx = new ArrayDeque<>();
	private StandInReader reader;
	private boolean dtr, rts;

	public FT_Device(Context context, UsbManager manager, UsbDevice device, UsbInterface usbInterface) {
		this.device = device;
	}

	/** Connects to the stand-in reader plugged at the device's name; stays closed if there is none. */
	synchronized void open() {
		reader = StandInReader.at(device.getDeviceName());
		if (reader != null)
			reader.setOutput(this::queue);
	}

	private void queue(byte[] bytes) {
		synchronized (rx) {
			for (byte b : bytes)
				rx.add(b);
			rx.notifyAll();
		}
	}

	/** The description is the USB product name. */
	public D2xxManager.FtDeviceInfoListNode getDeviceInfo() {
		D2xxManager.FtDeviceInfoListNode node = new D2xxManager.FtDeviceInfoListNode();
		String name = device.getProductName();
		node.description = name != null ? name : "";
		return node;
	}

	public synchronized boolean isOpen() {
		return reader != null;
	}

	public synchronized void close() {
		if (reader != null)
			reader.setOutput(b -> { });
		reader = null;
		synchronized (rx) {
			rx.clear();
		}
	}

	public boolean setBaudRate(int baudRate) {
		return isOpen();
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return isOpen();
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return isOpen();
	}

	/** Number of received bytes waiting to be read. */
	public int getQueueStatus() {
		synchronized (rx) {
			return rx.size();
		}
	}

	/** Waits up to waitMs for length bytes, then reads as many as are there (at most length); returns the count. */
	public int read(byte[] buffer, int length, long waitMs) {
		long end = System.currentTimeMillis() + waitMs;
		synchronized (rx) {
			long left = waitMs;
			while (rx.size() < length && left > 0) {
				try {
					rx.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				left = end - System.currentTimeMillis();
			}
			int count = Math.min(Math.min(length, buffer.length), rx.size());
			for (int i = 0; i < count; i++)
				buffer[i] = rx.poll();
			return count;
		}
	}

	/** Hands the bytes to the reader; returns the count written, -1 if the device is not open. */
	public int write(byte[] data) {
		StandInReader r;
		synchronized (this) {
			r = reader;
		}
		if (r == null)
			return -1;
		r.receive(data.clone());
		return data.length;
	}

	public synchronized boolean setDtr() {
		dtr = true;
		return reader != null;
	}

	public synchronized boolean clrDtr() {
		dtr = false;
		return reader != null;
	}

	public synchronized boolean setRts() {
		rts = true;
		return reader != null;
	}

	public synchronized boolean clrRts() {
		rts = false;
		return reader != null;
	}
}
