package de.renrator.TELID;

import java.nio.ByteBuffer;

/**
 * Calibration of TELID 243 pressure transponders: pressure range Pmin..Pmax in bar and the
 * temperature Tmin in °C. Built from 12 bytes: Pmin, Pmax, Tmin, each a big-endian float.
 */
public class T243Calibration
{
	public final float Pmin;
	public final float Pmax;
	public final float Tmin;
	
	public T243Calibration(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		Pmin = bb.getFloat();
		Pmax = bb.getFloat();
		Tmin = bb.getFloat();
	}
}
