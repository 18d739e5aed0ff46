package de.renrator.TELID;

/**
 * Calibration coefficients C1..C6 of the pressure sensor of TELID 241 transponders.
 * Built from 12 bytes: C1..C6, each an unsigned 16-bit big-endian word.
 */
public class T241Calibration
{
	public final int C1;
	public final int C2;
	public final int C3;
	public final int C4;
	public final int C5;
	public final int C6;
	
	public T241Calibration(byte[] data)
	{
		C1 = getWord(data, 0);
		C2 = getWord(data, 1);
		C3 = getWord(data, 2);
		C4 = getWord(data, 3);
		C5 = getWord(data, 4);
		C6 = getWord(data, 5);
	}
	
	private static int getWord(byte[] data, int index)
	{
		return ((data[2 * index] & 0xFF) << 8) + (data[2 * index + 1] & 0xFF);
	}
}
