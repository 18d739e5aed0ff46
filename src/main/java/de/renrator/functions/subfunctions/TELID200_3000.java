package de.renrator.functions.subfunctions;

import de.renrator.TELID.T241Calibration;
import de.renrator.TELID.T243Calibration;
import de.renrator.TELID.TELIDCalibration;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;

import java.util.Arrays;

/**
 * TELID sensor transponders over the 3000 protocol.<BR /><BR />
 * 
 * GetSensor (0xBD) sends the sensor type as its only parameter (0xFC = any TELID). The answer data
 * holds three length-prefixed blocks:
 * <PRE>
 * 	n (1 Byte), transponder info (n Bytes, at least 15): as read by TELIDSensorInfo(byte[])
 * 	m (1 Byte), sensor values (m Bytes): as read by TELIDSensorInfo.setSensorValueBytes(byte[])
 * 	k (1 Byte), calibration (k Bytes): only for pressure sensors (values[0] = 4), else k = 0
 * 		values[1] 0x00 or 0x80: T241Calibration, C1..C6 as 16-bit big-endian words (12 Bytes)
 * 		values[1] 0x01 or 0x02: T243Calibration, Pmin, Pmax, Tmin as big-endian floats (12 Bytes)
 * </PRE>
 * A missing calibration block counts as k = 0.
 */
public class TELID200_3000
{
	/**
	 * @return The sensor info with its values, or null when no sensor tag answers (result 0x24)
	 */
	public static TELIDSensorInfo getSensor(CommunicationInterface ci, byte nSensorType) throws MssException
	{
		byte[] mData1 = new byte[]{nSensorType};
		byte[] mReceivedData = ci.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_GetSensor, null, mData1, null), ci.isBtInterface(), false);
		if(mReceivedData == null)
			throw new CommunicationException();
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) == 0x24)
			return null;
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData) != 0)
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(mReceivedData));
		
		byte[] mData = RFIDFunctions_3000.mProtocol_3000.getDataBytes(mReceivedData);
		int nPos = 0;
		byte[] mInfo = getBlock(mData, nPos);
		nPos += mInfo.length + 1;
		byte[] mValues = getBlock(mData, nPos);
		nPos += mValues.length + 1;
		byte[] mCalibration = nPos < mData.length ? getBlock(mData, nPos) : new byte[0];
		
		TELIDSensorInfo sensorInfo = new TELIDSensorInfo(mInfo);
		if(mCalibration.length > 0)
		{
			if(mCalibration.length < 12)
				throw new CommunicationException();
			if(mValues[1] == 0x01 || mValues[1] == 0x02)
				sensorInfo.setCalibration(new TELIDCalibration(new T243Calibration(mCalibration)));
			else
				sensorInfo.setCalibration(new TELIDCalibration(new T241Calibration(mCalibration)));
		}
		sensorInfo.setSensorValueBytes(mValues);
		return sensorInfo;
	}
	
	// The block at nPos: its length byte, then that many bytes
	private static byte[] getBlock(byte[] mData, int nPos) throws MssException
	{
		if(nPos >= mData.length || nPos + 1 + (mData[nPos] & 0xFF) > mData.length)
			throw new CommunicationException();
		return Arrays.copyOfRange(mData, nPos + 1, nPos + 1 + (mData[nPos] & 0xFF));
	}
}
