package de.renrator.TELID;

/**
 * The calibration of a TELID sensor transponder, handed to TELIDSensorInfo.setCalibration. It
 * holds the kind that the sensor needs: a T241Calibration or a T243Calibration.
 */
public class TELIDCalibration
{
	private final Object calibration;
	
	public TELIDCalibration(Object calibration)
	{
		this.calibration = calibration;
	}
	
	public Object getCalibration()
	{
		return calibration;
	}
}
