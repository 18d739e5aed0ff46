package de.renrator.service_control;

import java.util.Arrays;

/**
 * The part of a firmware image that is written to the reader's flash.<BR /><BR />
 * 
 * The image (FwUpdateInfo.getFwBytes()) maps the flash from address 0. Its first 128-byte page
 * is the page that marks a valid firmware (0x01, 0xDE, ...); FwUpdateControl writes that marker
 * only after the rest has been written and verified. So the data to write is the image from
 * address 128 on, and it is written at offset 128.
 */
public class FirmwareData
{
	private static final int PAGE_SIZE = 128;
	
	private final byte[] data;
	
	/**
	 * @param fwBytes The firmware image
	 * @param callback The update's callback; splitting the image reports nothing
	 */
	public FirmwareData(byte[] fwBytes, FwUpdateCallback callback)
	{
		data = fwBytes.length > PAGE_SIZE ? Arrays.copyOfRange(fwBytes, PAGE_SIZE, fwBytes.length) : new byte[0];
	}
	
	/**
	 * @return The bytes to write at getOffset()
	 */
	public byte[] getData()
	{
		return data;
	}
	
	/**
	 * @return The flash address of the first data byte
	 */
	public long getOffset()
	{
		return PAGE_SIZE;
	}
}
