/*
 * Holds the identity and decoded measurements of one TELID transponder. A constructor takes either
 * a raw response or a serial-number string. For a raw response, the second byte selects a text
 * UID, a binary UID or a legacy layout with a 24-bit serial number and four product bytes.
 * setSensorValueBytes then decodes a measurement frame, chosen by its first two bytes, into
 * symbol, value and unit entries kept in three parallel lists. Pressure frames need setCalibration
 * to be called first. The getters, getTELIDDescription and toString read the UID when one is
 * present and the legacy fields otherwise.
 */
package de.renrator.TELID;

import de.renrator.InternalDev;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.utils.DIN15459_UID_QCMICS;
import de.renrator.utils.HelperFunctions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TELIDSensorInfo
{
    /**
     * Held as Object. The pressure branches cast it to TELIDCalibration and its content to
     * T241Calibration or T243Calibration, so a value of another type ends in a ClassCastException
     * there.
     */
    private Object calibration;
	/**
	 * Null marks the legacy layout; every getter that tests this field then falls back to the
	 * legacy fields below.
	 */
	private final DIN15459_UID_QCMICS transponderUid;
	/**
	 * Set only in the legacy layout, from bytes 2 to 4 read big-endian.
	 */
	private int legacySerialNumber;

	/**
	 * These four bytes are set only by the legacy layout. With a UID they keep their default 0,
	 * and that 0 is what the product checks in the pressure branch and the variant checks in case
	 * 5 then see.
	 */
	private byte productCode;
	private byte productVersion;
	private byte measurementType;
	private byte variantCode;
	
	/**
	 * Unsigned 0 to 255, counted in steps of 10 ms as getCalculationTime_ms shows.
	 */
	private final int calculationTimeIndex;

	/**
	 * Index i in each of the three lists belongs to the same entry, because addSensorValue appends
	 * to all three. Nothing clears them, so entries from repeated decodes accumulate.
	 */
	private final List<Double> sensorValues;
	private final List<String> sensorUnits;
	private final List<String> sensorSymbols;

	/**
	 * Needs at least 15 bytes, else IllegalArgumentException. Arrays.copyOfRange pads with zero
	 * bytes past the end, so a 15-byte input still yields 16 bytes for the text UID taken from
	 * bytes 2 to 17.
	 */
	public TELIDSensorInfo(byte[] data)
	{
		if (data.length < 15)
			throw new IllegalArgumentException("Not enough bytes received!");

        if (data[1] == (byte) 0xA0)
            transponderUid = new DIN15459_UID_QCMICS(new String(Arrays.copyOfRange(data, 2, 18)));
        else if (((int) data[1] & 0xFF) >= 0x80 && ((int) data[1] & 0xFF) < 0xA0)
            transponderUid = new DIN15459_UID_QCMICS(Arrays.copyOfRange(data, 2, 13));
		else
		{
			transponderUid = null;

			legacySerialNumber = 0;
			// Example: bytes 0x01, 0x02, 0x03 give 0x010203, which getSerialNumber prints as
			// 66051.
			legacySerialNumber = (((int) data[2] & 0xFF) << 16);
			legacySerialNumber += (((int) data[3] & 0xFF) << 8);
			legacySerialNumber += ((int) data[4] & 0xFF);

			productCode = data[10];
			productVersion = data[11];
			measurementType = data[12];
			variantCode = data[13];
		}

		// The last byte of the frame, whatever the frame's length, is the calculation time index;
		// 0x0A gives 100 ms.
		calculationTimeIndex = (int) data[data.length - 1] & 0xFF;
		sensorValues = new ArrayList<Double>();
		sensorUnits = new ArrayList<String>();
		sensorSymbols = new ArrayList<String>();
	}
	
	/**
	 * The legacy fields keep their defaults here, and the calculation time index is fixed at 10,
	 * which gives 100 ms.
	 */
	public TELIDSensorInfo(String serialNumber)
	{
		transponderUid = new DIN15459_UID_QCMICS(serialNumber);

		calculationTimeIndex = 10;
		sensorValues = new ArrayList<Double>();
		sensorUnits = new ArrayList<String>();
		sensorSymbols = new ArrayList<String>();
	}

	public long getCalculationTime_ms()
	{
		// The long literal makes the product a long; an index of 255 yields the maximum of 2550
		// ms.
		return calculationTimeIndex * 10L;
	}
	
	/**
	 * Must be called before decoding pressure frames (quantity 4, sensor 0x00, 0x80, 0x01 or
	 * 0x02), because those throw WrongParameterException while this is null.
	 */
	public void setCalibration(Object calData)
	{
		calibration = calData;
	}
	
	// Für sensorische Transponder
	public void setSensorValueBytes(byte[] data) throws WrongParameterException
	{
		// Byte 0 selects the physical quantity, byte 1 the sensor variant, and the measurement
		// starts at byte 2. Each branch reads fixed offsets, so the array must reach them or an
		// ArrayIndexOutOfBoundsException follows. Unlisted variants throw WrongParameterException.
		switch (data[0])
		{
			case 0:	// I/O
				if (data[1] != 0)
					throw new WrongParameterException("Wrong Phy. Größe. Should be 0");

				// The I/O state is byte 2 read unsigned, 0 to 255, with no unit.
				addSensorValue("I/O: ", ((int) data[2]) & 255, "");
				break;
			case 1:	// Temperatur
				if (data[1] == (byte) 0x80 || data[1] == 0x00 || data[1] == 0x01)
				{
					long rawTemperatur = ((((int) data[2]) & 0xFF) << 8) + (((int) data[3]) & 0xFF);

					if (data[1] == (byte) 0x80 || data[1] == 0x00)
					{
						// Keeps a 12-bit reading in 1/16 °C steps; when the top bit of byte 2 is
						// set, the low 11 bits minus 2048 give the two's-complement value.
						// Example: 0x19 0x00 gives 0x190 = 400, so 25.0 °C; 0xFF 0x00 gives 0xFF0,
						// then 2032 - 2048 = -16, so -1.0 °C.
						rawTemperatur >>= 4;
						if ((data[2] & 0x80) != 0)
						{
							rawTemperatur &= 0x7ff;
							rawTemperatur -= 2048;
						}
						double Temperatur = rawTemperatur * 0.0625;

						// Multiply, cast and divide cut the value to one decimal by truncation
						// toward zero, not rounding: 23.47 becomes 23.4 and -1.25 becomes -1.2.
						Temperatur *= 10;
						Temperatur = (int) Temperatur;
						Temperatur /= 10;
	
						addSensorValue("T = ", Temperatur, "°C");
					}
					else if (data[1] == 0x01)
					{
						double Temperatur;
						// A negative reading is undone as two's complement: subtract 1, invert,
						// keep 16 bits, then drop the 4 low bits. Example: 0xFFF0 gives 0xFFEF,
						// inverted 0x0010, shifted 1, so -0.125, which is cut to -0.1.
						if ((data[2] & 0x80) != 0)
						{
							rawTemperatur -= 1;
							// Komplement und in Temperatur wandeln
							rawTemperatur = (~rawTemperatur) & 0xffff;
							rawTemperatur >>= 4;
							Temperatur = (-1) * 0.125 * rawTemperatur;
						}
						else
						{
							// Example: 0x0C 0x80 gives 0x0C80 >> 4 = 200, and 200 × 0.125 = 25.0
							// °C.
							rawTemperatur &= 0x7fff;
							Temperatur = 0.125 * (rawTemperatur >> 4);
						}
						
						Temperatur *= 10;
						Temperatur = (int) Temperatur;
						Temperatur /= 10;
	
						addSensorValue("T = ", Temperatur, "°C");
					}
				}
				else
					throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");

				break;
			case 2:	// p
				throw new WrongParameterException("Wrong Phy. Größe. Not supported");
			case 3:	// Feuchte
				if ((data[1] == (byte) 0x80) || data[1] == 0x00)
				{
					if (data[1] == (byte) 0x80)
					{
						// Humidity comes from bytes 4 and 5 and temperature from bytes 2 and 3,
						// each scaled over 2^16. Raw 0x8000 gives RH 50.0 % and T = -45 + 87.5 =
						// 42.5 °C. Humidity is added first, so it sits before temperature in the
						// lists.
						long rawFeucht = 0;
						rawFeucht = ((((int) data[4]) & 0xFF) << 8) + (((int) data[5]) & 0xFF);
						double feucht = 100.0 * (rawFeucht / Math.pow(2, 16));
	
						feucht *= 10;
						feucht = (int) feucht;
						feucht /= 10;
	
						addSensorValue("RH = ", feucht, "%");

						long rawTemperatur = 0;
						rawTemperatur = ((((int) data[2]) & 0xFF) << 8) + (((int) data[3]) & 0xFF);
						double temperatur = -45.0 + 175.0 * (rawTemperatur / Math.pow(2, 16));
						
						temperatur *= 10;
						temperatur = (int) temperatur;
						temperatur /= 10;
	
						addSensorValue("T = ", temperatur, "°C");
					}
					else if (data[1] == 0x00)
					{
						// Both raw values lose their two low bits before scaling. Raw 0x8000 gives
						// RH = -6 + 62.5 = 56.5 %, and T = -46.85 + 87.86 = 41.01, cut to 41.0 °C.
						long rawFeucht = 0;
						rawFeucht = ((((int) data[4]) & 0xFF) << 8) + (((int) data[5]) & 0xFF);
						rawFeucht &= 0xfffc;
						double feucht = -6.0 + 125.0 * (rawFeucht / Math.pow(2, 16));
	
						feucht *= 10;
						feucht = (int) feucht;
						feucht /= 10;
	
						addSensorValue("RH = ", feucht, "%");

						long rawTemperatur = 0;
						rawTemperatur = ((((int) data[2]) & 0xFF) << 8) + (((int) data[3]) & 0xFF);
						rawTemperatur &= 0xfffc;
						double temperatur = -46.85 + 175.72 * (rawTemperatur / Math.pow(2, 16));

						temperatur *= 10;
						temperatur = (int) temperatur;
						temperatur /= 10;
	
						addSensorValue("T = ", temperatur, "°C");
					}
				}
				else
					throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
				break;
			case 4:	// Druck + Temperatur
				if (data[1] == (byte) 0x80 || data[1] == 0 || data[1] == 1 || data[1] == 2)	
				{
					switch (data[1])
					{
					case 0x00:	// Druck + Temp
					{
						// The cast chain needs setCalibration with a TELIDCalibration wrapping a
						// T241Calibration; a null at either level throws WrongParameterException
						// before any data byte is read.
						T241Calibration calData = null;
						if (calibration == null)
							throw new WrongParameterException("Calibration not initialized!");
						else
						{
							TELIDCalibration tmp = (TELIDCalibration) calibration;
							calData = (T241Calibration) tmp.getCalibration();
						}
						
						if (calData == null)
							throw new WrongParameterException("Calibration not initialized!");
						
						// Two 24-bit big-endian values: bytes 2 to 4 feed the pressure formula,
						// and bytes 5 to 7 feed the temperature difference.
						long rawTL = ((((int) data[2]) & 0xFF) << 16);
						rawTL += ((((int) data[3]) & 0xFF) << 8);
						rawTL += ((int) data[4]) & 0xFF;
	
						long rawTH = ((((int) data[5]) & 0xFF) << 16);
						rawTH += ((((int) data[6]) & 0xFF) << 8);
						rawTH += ((int) data[7]) & 0xFF;

						// dT is the second raw value minus C5 × 256, and tempCalc is 2000 plus dT
						// × C6 / 2^23, in hundredths of a degree. Example: dT = 0 gives 2000, that
						// is 20.00 °C.
						int dT = (int) ((long) rawTH - (calData.C5 << 8));
						int tempCalc = (int) (calData.C6 / Math.pow(2, 23) * dT + 2000); // Ergebnis : 0.01°C

						int tempApplied = 0;
						
						long OFF = 0;
						long SENS = 0;
						
						// The formula set is chosen by the legacy productCode and productVersion
						// fields. With a UID those fields are 0, no branch matches, and nothing is
						// added.
						if (productCode == (byte) 0x24 && productVersion == 0x11)
						{
							OFF = (long) calData.C2 * (long) Math.pow(2, 17) + (calData.C4 * (long) dT) / (long) Math.pow(2, 6);
	
							SENS = (long) calData.C1 * (long) Math.pow(2, 16) + (calData.C3 * (long) dT) / (long) Math.pow(2, 7);
	
							long OFF2 = 0;
							long SENS2 = 0;
	
							// tempCalc / 100 is integer division truncating toward zero. So 1999
							// counts as low (19 < 20), and the very-low branch starts at -1600,
							// since -1599 / 100 is -15.
							if (tempCalc / 100 < 20)	// Low Temperature
							{
								long T2 = (int) (Math.pow(dT, 2) / Math.pow(2, 31));
	
								OFF2 = (long) (61 * Math.pow(tempCalc - 2000, 2) / Math.pow(2, 4));
								SENS2 = (long) (2 * Math.pow(tempCalc - 2000, 2));
	
								if (tempCalc / 100 < -15) // very low temperature
								{
									OFF2 += (long) (15 * Math.pow(tempCalc + 1500, 2));
									SENS2 += (long) (8 * Math.pow(tempCalc + 1500, 2));
								}

								tempApplied = (int) (tempCalc - T2);
							}
							else
								tempApplied = tempCalc;
	
							// The second-order terms are subtracted after the branch. Outside the
							// low range OFF2 and SENS2 stay 0, so the first-order values pass
							// unchanged.
							OFF = OFF - OFF2;
							SENS = SENS - SENS2;
	
							// The pressure is cast to int, divided by 10 in integer arithmetic,
							// then by 10.0, leaving one decimal. Example: an intermediate of
							// 101325 becomes 10132 and then 1013.2.
							addSensorValue("p = ", (int) ((SENS * (long) rawTL / Math.pow(2, 21) - OFF) / Math.pow(2, 15)) / 10 / 10.0, "mbar");
							addSensorValue("T = ", tempApplied / 100.0, "°C");
						}
						else if (productCode == (byte) 0x24 && productVersion == 0x15)
						{
							OFF = (long) calData.C2 * (long) Math.pow(2, 16) + (calData.C4 * (long) dT) / (long) Math.pow(2, 7);
	
							SENS = (long) calData.C1 * (long) Math.pow(2, 15) + (calData.C3 * (long) dT) / (long) Math.pow(2, 8);
	
							long OFF2 = 0;
							long SENS2 = 0;
	
							if (tempCalc / 100 < 20)	// low temperature
							{
								long T2 = (int) (Math.pow(dT, 2) / Math.pow(2, 31));
								OFF2 = (long) (3 * Math.pow(tempCalc - 2000, 2));
	
								SENS2 = (long) (2 * Math.pow(tempCalc - 2000, 2) / Math.pow(2, 3));
	
								if (tempCalc / 100 < -15) // very low temperature
									SENS2 += (long) (2 * Math.pow(tempCalc + 1500, 2));
								tempApplied = (int) (tempCalc - T2);
							}
							else if (tempCalc / 100 > 45)	// high temperature
							{
								OFF2 = 0;
	
								SENS2 = -(long) (Math.pow(tempCalc - 4500, 2) / Math.pow(2, 3));
								tempApplied = (int) (tempCalc - 0);
							}
							else
								tempApplied = tempCalc;
	
							OFF = OFF - OFF2;
							SENS = SENS - SENS2;
	
							addSensorValue("p = ", (int) ((SENS * (long) rawTL / Math.pow(2, 21) - OFF) / Math.pow(2, 15)) / 10 / 10.0, "mbar");
							addSensorValue("T = ", tempApplied / 100.0, "°C");
						}
						else if (productCode == (byte) 0x24 && productVersion == 0x22)
						{
							OFF = (long) calData.C2 * (long) Math.pow(2, 16) + (calData.C4 * (long) dT) / (long) Math.pow(2, 7);
						
							SENS = (long) Math.pow(2, 15) * (long) calData.C1 + (calData.C3 * (long) dT) / (long) Math.pow(2, 8);
						
							long OFF2 = 0;
							long SENS2 = 0;
							if (tempCalc / 100 < 20)	// Low Temperature
							{
								long T2 = (int) (3 * Math.pow(dT, 2) / Math.pow(2, 33));
								OFF2 = (long) (3 * Math.pow(tempCalc - 2000, 2) / Math.pow(2, 1));
								SENS2 = (long) (5 * Math.pow(tempCalc - 2000, 2) / Math.pow(2, 3));
								if (tempCalc / 100 < -15)
								{ // VLT
									OFF2 += (long) (7 * Math.pow(tempCalc + 1500, 2));
									SENS2 += (long) (4 * Math.pow(tempCalc + 1500, 2));
								}
								tempApplied = (int) (tempCalc - T2);
							}
							else
							{
								// From 20 °C upward, this version still applies a T2 and an OFF2
								// term.
								long T2 = (int) (7 * Math.pow(dT, 2) / Math.pow(2, 37));
								OFF2 = (long) (1 * Math.pow(tempCalc - 2000, 2) / Math.pow(2, 4));
								tempApplied = (int) (tempCalc - T2);
							}
							OFF = OFF - OFF2;
							SENS = SENS - SENS2;
						
							// Here the int result is divided only by 10.0, so an intermediate of
							// 10132 reads 1013.2; the two versions above drop one more digit
							// first.
							addSensorValue("p = ", (int) ((SENS * (long) rawTL / Math.pow(2, 21) - OFF) / Math.pow(2, 15)) / 10.0, "mbar");
							addSensorValue("T = ", tempApplied / 100.0, "°C");
						}
						break;
					}
					case (byte) 0x80:	// Druck + Temp
					{
						T241Calibration calData = null;
						if (calibration == null)
							throw new WrongParameterException("Calibration not initialized!");
						else
						{
							TELIDCalibration tmp = (TELIDCalibration) calibration;
							calData = (T241Calibration) tmp.getCalibration();
						}
						
						if (calData == null)
							throw new WrongParameterException("Calibration not initialized!");
						
						long rawTL = ((((int) data[2]) & 0xFF) << 16);
						rawTL += ((((int) data[3]) & 0xFF) << 8);
						rawTL += ((int) data[4]) & 0xFF;
	
						long rawTH = ((((int) data[5]) & 0xFF) << 16);
						rawTH += ((((int) data[6]) & 0xFF) << 8);
						rawTH += ((int) data[7]) & 0xFF;

						int dT = (int) ((long) rawTH - (calData.C5 << 8));
						int tempCalc = (int) (calData.C6 / Math.pow(2, 23) * dT + 2000); // Ergebnis : 0.01°C

						int tempApplied = 0;
						
						long OFF = 0;
						long SENS = 0;

						// Formulas are chosen by the UID's product version character, so this
						// needs an instance with a UID. On the legacy layout transponderUid is
						// null and this call throws NullPointerException.
						if (transponderUid.getProductVersion() == (byte) '0')
						{
							OFF = (long) calData.C2 * (long) Math.pow(2, 16) + (calData.C4 * (long) dT) / (long) Math.pow(2, 7);
	
							SENS = (long) calData.C1 * (long) Math.pow(2, 15) + (calData.C3 * (long) dT) / (long) Math.pow(2, 8);
	
							long OFF2 = 0;
							long SENS2 = 0;
							if (tempCalc / 100 < 20)	// Low Temperature
							{
								long T2 = (int) (3 * Math.pow(dT, 2) / Math.pow(2, 33));
								OFF2 = (long) (3 * Math.pow(tempCalc - 2000, 2) / Math.pow(2, 1));
								SENS2 = (long) (5 * Math.pow(tempCalc - 2000, 2) / Math.pow(2, 3));
								if (tempCalc / 100 < -15)
								{ // VLT
									OFF2 += (long) (7 * Math.pow(tempCalc + 1500, 2));
									SENS2 += (long) (4 * Math.pow(tempCalc + 1500, 2));
								}
								tempApplied = (int) (tempCalc - T2);
							}
							else
							{
								long T2 = (int) (2 * Math.pow(dT, 2) / Math.pow(2, 37));
								OFF2 = (long) (1 * Math.pow(tempCalc - 2000, 2) / Math.pow(2, 4));
								tempApplied = (int) (tempCalc - T2);
							}
							OFF = OFF - OFF2;
							SENS = SENS - SENS2;
						
							// This path divides by 2^13 instead of 2^15, and then only by 10.0.
							addSensorValue("p = ", (int) ((SENS * (long) rawTL / Math.pow(2, 21) - OFF) / Math.pow(2, 13)) / 10.0, "mbar");
							addSensorValue("T = ", tempApplied / 100.0, "°C");
						}
						else if (transponderUid.getProductVersion() == (byte) '1')
						{
							OFF = (long) calData.C2 * (long) Math.pow(2, 17) + (calData.C4 * (long) dT) / (long) Math.pow(2, 6);

							SENS = (long) calData.C1 * (long) Math.pow(2, 16) + (calData.C3 * (long) dT) / (long) Math.pow(2, 7);

							long OFF2 = 0;
							long SENS2 = 0;

							// This version has no very-low or high-temperature terms.
							if (tempCalc / 100 < 20)	// low temperature
							{
								long T2 = (int) (11 * Math.pow(dT, 2) / Math.pow(2, 35));

								OFF2 = (long) (31 * Math.pow(tempCalc - 2000, 2)
										/ Math.pow(2, 3));
								SENS2 = (long) (63 * Math.pow(tempCalc - 2000, 2)
										/ Math.pow(2, 5));
								tempApplied = (int) (tempCalc - T2);
							}
							else
								tempApplied = tempCalc;

							OFF = OFF - OFF2;
							SENS = SENS - SENS2;

							addSensorValue("p = ", (int) ((SENS * (long) rawTL / Math.pow(2, 21) - OFF) / Math.pow(2, 15)) / 10 / 10.0, "mbar");
							addSensorValue("T = ", tempApplied / 100.0, "°C");
						}
						break;
					}
					case 0x01:	// Druck + Temp
					case 0x02:	// Druck + Temp
						// Sensors 0x01 and 0x02 share one linear decode. It needs a
						// T243Calibration that supplies the pressure range Pmin to Pmax and the
						// temperature base Tmin.
						T243Calibration rawCal = null;
						if (calibration == null)
							throw new WrongParameterException("Calibration not initialized!");
						else
						{
							TELIDCalibration tmp = (TELIDCalibration) calibration;
							rawCal = (T243Calibration) tmp.getCalibration();
						}
						
						if (rawCal == null)
							throw new WrongParameterException("Calibration not initialized!");

						// The 16-bit count from bytes 2 and 3 is offset by 16384 and spread over
						// 32768 steps: 0x4000 maps to 1000 × Pmin and 0xC000 to 1000 × Pmax. The
						// result is truncated to a whole number when added.
						long rawD = (((data[2] & 0xff) << 8) + (data[3] & 0xff)) - 16384;
						double taufPmbar = 1000.0f * (((float) rawD * (rawCal.Pmax - rawCal.Pmin) / 32768) + rawCal.Pmin);

						long rawT = 0;

						// Bytes 4 and 5 form a 16-bit value whose 4 low bits are dropped. 24 is
						// the zero point and each step is 0.05. Example: 0x0180 gives 24, then 0,
						// then Tmin.
						rawT = (((data[4] & 0xff) << 8) + (data[5] & 0xff));
						rawT = rawT >> 4;
						rawT = rawT - 24; // hier nun auf 0 normieren
						double Temperatur = 0.0;
						Temperatur = rawT * 0.05 + rawCal.Tmin;

						Temperatur *= 10;
						Temperatur = (int) Temperatur;
						Temperatur /= 10;
						
						addSensorValue("p = ", (int) taufPmbar, "mbar");
						addSensorValue("T = ", Temperatur, "°C");
						break;
					default:
						throw new WrongParameterException("Wrong Sensor. Sensor bigger than 1 not implemented");
					}
				}
				else
					throw new WrongParameterException("Wrong Sensor. Sensor not implemented.");
				break;

			case 5: // Spannung / Widerstand / Temperatur
				// The quantity within this case comes from the legacy measurementType and
				// variantCode fields. For a UID instance both are 0, the switch falls to its
				// default, and nothing is added.
				if (data[1] != 0x00)
					throw new WrongParameterException("Wrong Sensor. Sensor bigger than 0 not implemented");

				long rawCount = 0;
				if (variantCode == 0)
				{
					switch (measurementType)
					{
					case 0x01: // Spannungsmessung
					case 0x04:
					case 0x05:
						// Big-endian 32-bit count from bytes 2 to 5; when the top bit of byte 2 is
						// set, 2^32 is subtracted to make it signed.
						rawCount = ((((long) data[2]) & 0xff) << 24) + ((((int) data[3]) & 0xff) << 16)
						               +((((int) data[4]) & 0xff) << 8) + (((int) data[5]) & 0xff);

						double taufVolt = 0;
						if ((data[2] & 0x80) == 0)
							taufVolt = rawCount;
						else
							taufVolt = rawCount - 4294967296L;
					
						// Divided by 10^6, then truncated to two decimals. Example: 0x000F4240 =
						// 1000000 gives 1.0 V, and 0xFFF0BDC0 gives -1000000, so -1.0 V.
						double ergVolt = taufVolt / (Math.pow(10, 6) * 1);

						ergVolt *= 100;
						ergVolt = (int) ergVolt;
						ergVolt /= 100;
						
						addSensorValue("V = ", ergVolt, "V");
						
						break;

					case 0x02: // Widerstandsmessung
					case 0x03:
						rawCount = ((((long) data[2]) & 0xff) << 24) + ((((int) data[3]) & 0xff) << 16)
						               +((((int) data[4]) & 0xff) << 8) + (((int) data[5]) & 0xff);

						float rawR = 0;
						if ((data[2] & 0x80) == 0)
							rawR = rawCount;
						else
							rawR = rawCount - 4294967296L;
						
						// R1 and R2 are two floats read from bytes 2 to 9 in ByteBuffer's default
						// big-endian order. The array must hold at least 10 bytes or
						// System.arraycopy throws.
						byte rawRbytes[] = new byte[8];
						System.arraycopy(data, 2, rawRbytes, 0, 8);
						ByteBuffer rawRbb = ByteBuffer.wrap(rawRbytes);

						float R1 = rawRbb.getFloat();
						float R2 = rawRbb.getFloat();
						
						// R = R2 × count / (R1 × 1000 - count); a count equal to R1 × 1000 divides
						// by zero and gives an infinite or NaN result.
						double tauTemp = (R2 * rawR / (R1 * 1000 - rawR));
						double ergTemp = 0;
						
						// Precision follows magnitude, by truncation: below 10 three decimals
						// (4.56789 becomes 4.567), below 100 two, otherwise one.
						if (tauTemp < 10)	// 3 Stellen
						{
							ergTemp = (tauTemp * 1000);
							ergTemp = (int) ergTemp;
							ergTemp /= 1000;
						}
						else if (tauTemp < 100)	// 2 Stellen
						{
							ergTemp = (tauTemp * 100);
							ergTemp = (int) ergTemp;
							ergTemp /= 100;
						}
						else
						{
							ergTemp = (tauTemp * 10);
							ergTemp = (int) ergTemp;
							ergTemp /= 10;
						}

						addSensorValue("R = ", ergTemp, "Ohm");

						break;

					default:
						break;
					}
				}
				else
				{
					// Temperatur aus Widerstand mit Offset
					byte rawTbytes[] = new byte[12];
					// Any non-zero variantCode takes this path. It reads three big-endian floats,
					// R1, R2 and Roffset, from bytes 2 to 13, so at least 14 bytes are needed.
					System.arraycopy(data, 2, rawTbytes, 0, 12);
					ByteBuffer rawTbb = ByteBuffer.wrap(rawTbytes);

					float R1 = rawTbb.getFloat();
					float R2 = rawTbb.getFloat();
					float Roffset = rawTbb.getFloat();

					rawCount = ((((long) data[2]) & 0xff) << 24) + ((((int) data[3]) & 0xff) << 16)
					               +((((int) data[4]) & 0xff) << 8) + (((int) data[5]) & 0xff);

					float rawR = 0;
					if ((data[2] & 0x80) == 0)
						rawR = rawCount;
					else
						rawR = rawCount - 4294967296L;

					// The resistance from the formula above, minus Roffset and divided by 38.5,
					// gives the temperature, cut to one decimal. Example: a resistance 385 above
					// Roffset gives 10.0 °C.
					double ergTemp = (R2 * rawR / (R1 * 1000 - rawR) - Roffset) / 38.5;

					ergTemp *= 10;
					ergTemp = (int) ergTemp;
					ergTemp /= 10;

					addSensorValue("T = ", ergTemp, "°C");
				}
				break;

			case 8: // Beschleunigung
				if (data[1] != 0x00)
					throw new WrongParameterException("Wrong Sensor. Sensor bigger than 0 not implemented");

				// Three axes, x, y and z in that order, each a 16-bit value stored low byte first
				// at offsets 2, 4 and 6.
				for (int axis = 0; axis < 3; axis++)
				{
					int offset = 2 + axis * 2;
					long rawAxis = ((((int) data[offset + 1]) & 0xFF) << 8) + (((int) data[offset]) & 0xFF);
					long axisValue;
					// If neither bit of 0x3000 is set, the low 11 bits are taken as positive;
					// otherwise 2048 is subtracted. Example: 0xE8 0x03 gives 1000, so 1.0 g; 0x18
					// 0x3C gives 0x3C18, low bits 1048, minus 2048 = -1000, so -1.0 g.
					if ((rawAxis & 0x3000) == 0)
						axisValue = rawAxis & 0x7ff;
					else
						axisValue = (rawAxis & 0x7ff) - 2048;

					switch (axis)
					{
					case 0:
						addSensorValue("x = ", axisValue / 1000.0, "g");
						break;
					case 1:
						addSensorValue("y = ", axisValue / 1000.0, "g");
						break;
					case 2:
						addSensorValue("z = ", axisValue / 1000.0, "g");
						break;
					default:
						break;
					}
				}
				break;

			case (byte) 0xa0:
				// The payload after bytes 0 and 1 starts with a 4-byte header: 'Q', a row count,
				// 'Y' or 'y', and a column count. A malformed header throws
				// IllegalArgumentException, not WrongParameterException.
				byte[] DataQIP = Arrays.copyOfRange(data, 2, data.length);
				if (DataQIP.length < 4)
					throw new IllegalArgumentException("Not enough bytes!");
				if ((char) DataQIP[0] != 'Q')
					throw new IllegalArgumentException("Q not found");
				if (((char) DataQIP[2] != 'Y') && ((char) DataQIP[2] != 'y'))
					throw new IllegalArgumentException("Y/y not found");
				// Both counts are signed bytes, so values of 128 or more turn negative; a column
				// count of 0 or less skips the loop below.
				byte rows = DataQIP[1];
				byte columns = DataQIP[3];
				DataQIP = Arrays.copyOfRange(DataQIP, 4, DataQIP.length);
				// After the header, at least rows × columns × 4 bytes must remain.
				if (DataQIP.length < rows * columns * 4)
					throw new IllegalArgumentException("Not enough bytes!");

				int i = 0;
				// Each entry is 8 bytes: a 4-character type identifier, trimmed, and a 4-byte
				// float passed through HelperFunctions.getInverted before ByteBuffer reads it. The
				// inner loop reads one pass of columns entries, and the outer loop repeats while i
				// is inside the payload.
				while (columns > 0 && i < DataQIP.length)
				{
					for (int j = 0; j < columns; j++)
					{
						try
						{
							String typeIdentifier = new String(Arrays.copyOfRange(DataQIP, i, i+4)).trim();
							byte[] bytes = HelperFunctions.getInverted(Arrays.copyOfRange(DataQIP, i+4, i+8));
							ByteBuffer bb = ByteBuffer.wrap(bytes);
							String phyUnit = UnitStrings.GetUnitString(typeIdentifier);

							// The symbol and the unit are both looked up from the same trimmed
							// type identifier.
							addSensorValue(PhysicalSizesFunctions.getSymbol(PhysicalSizesFunctions.ParseFromTypeIdentifier(typeIdentifier)), bb.getFloat(), phyUnit);
						}
						catch (Exception ex)
						{
							// A failing entry is only logged; i still advances by 8, so decoding
							// goes on with the next entry.
							InternalDev.devLog(ex);
						}

						i += 8;
					}
				}
				break;
			default:
				// Any quantity byte not listed above, such as 6 or 7, throws.
				throw new WrongParameterException("Wrong Phy. Größe. Not supported");
		}
	}

	public String[] getSensorValueStrings()
	{
		// Each entry is formatted as symbol, value, a space and the unit, so "T = ", 25.0 and "°C"
		// give "T = 25.0 °C". The result is empty when nothing has been decoded.
		String[] ret = new String[sensorValues.size()];

		for (int i = 0; i < sensorValues.size(); i++)
			ret[i] = sensorSymbols.get(i) + String.valueOf(sensorValues.get(i)) + " " + sensorUnits.get(i);

		return ret;
	}

	public double[] getSensorValues()
	{
		double[] ret = new double[sensorValues.size()];

		for (int i = 0; i < sensorValues.size(); i++)
			ret[i] = sensorValues.get(i);

		return ret;
	}

	public String[] getSensorUnits()
	{
		String[] ret = new String[sensorUnits.size()];

		for (int i = 0; i < sensorUnits.size(); i++)
			ret[i] = sensorUnits.get(i);

		return ret;
	}

	public String[] getSensorSymbols()
	{
		String[] ret = new String[sensorSymbols.size()];

		for (int i = 0; i < sensorSymbols.size(); i++)
			ret[i] = sensorSymbols.get(i);

		return ret;
	}

	public String getSerialNumber()
	{
		// Legacy instances return the 24-bit serial in decimal; otherwise the UID supplies the
		// serial.
		if (transponderUid == null)
			return Integer.toString(legacySerialNumber);
		else
		    return transponderUid.getSerialNumber();
	}

    public byte getProductGroup()
    {
        // Legacy instances carry no product group and return 0xFF.
        if (transponderUid == null)
            return (byte) 0xff;
        else
            return (byte) transponderUid.getProductGroup();
    }

	public byte getProductCode()
	{
		// Legacy instances return byte 10 of the response; UID instances return the UID's code
		// character cast to byte.
		if (transponderUid == null)
			return productCode;
		else
		    return (byte) transponderUid.getProductCode();
	}
	
	public byte getVersionCode()
	{
		// Legacy instances return byte 11; UID instances return the version character cast to
		// byte.
		if (transponderUid == null)
			return productVersion;
		else
		    return (byte) transponderUid.getProductVersion();
	}

	/**
	 * Appending to all three lists together keeps them the same length, which the array getters
	 * and toString rely on when they index all three by one counter.
	 */
	public void addSensorValue(String sensorSymbol, double sensorValue, String unit)
	{
		sensorSymbols.add(sensorSymbol);
		sensorValues.add(sensorValue);
		sensorUnits.add(unit);
	}

	public String getTELIDDescription()
	{
		if (transponderUid == null)
		{
			// The product code is compared unsigned, but productVersion below is a signed byte, so
			// in the 0x20 case a version of 0x80 or more counts as less than 0x10.
			switch((int) productCode &0x0FF)
			{
			case 0:
				return "";
			case 0x23:
				return "TELID\u00AE 231 - Humidity transponder";
			case 0x27:
				return "TELID\u00AE 271 - Magnetic field transponder";
			case 0x28:
				switch(productVersion)
				{
				case 0x10:
					return "TELID\u00AE 281.3Da - Not supported";
				case 0x11:
				case 0x12:
				case 0x13:
					return "TELID\u00AE 281.i - Inclination transponder";
				default:
					return "TELID\u00AE 281 - Version not supported";
				}
			case 0x20:
				switch(productVersion)
				{
				case 3:
					return "TELID\u00AE 203 - I/O transponder";
				default:
					if (productVersion < 0x10)
						return "TELID\u00AE 211 - Temperature transponder";
					else
						return "TELID\u00AE 211.01 - Temperature transponder";
				}
			case 0x24:	// TELID 241
				// Only version 0x31 is told apart; every other version reports 241.
				if (productVersion == 0x31)
					return "TELID\u00AE 243 - Pressure transponder";
				return "TELID\u00AE 241 - Pressure transponder";

			case 0x25:
				// variantCode 16 is rejected before the measurement type is looked at.
				if (variantCode == 16)
					return "TELID\u00AE 251 - Version not supported";
				switch (measurementType)
				{
				case 0x01: // Spannungsmessung
				case 0x04:
				case 0x05:
					return "TELID\u00AE 251 - Voltage transponder";
				case 0x02: // Widerstandsmessung
				case 0x03:
					return "TELID\u00AE 251 - Resistance transponder";
				default:
					return "TELID\u00AE 251 - Version not supported";
				}
			case 0x50:
			case 0x51:
				return "TELID\u00AE 343.02 - Pressure transponder";
			default:
				return "TELID\u00AE unknown - " + String.format("PC 0x%02X, VC 0x%02X", productCode, productVersion);
			}
		}
		else
		{
		    // UID instances are named from three characters: product group, product code and
		    // product version. Unlisted combinations return a text that quotes all three, for
		    // example "PG: M, PC: Z, PV: 0".
		    switch (transponderUid.getProductGroup())
		    {
		        case 'O':
		        {
		            switch (transponderUid.getProductCode())
                    {
                        case 'B':
                        {
							switch (transponderUid.getProductVersion())
							{
								case '0':
									return "TELID\u00AE 210.m-D14 - Temperature transponder";
								case '1':
									return "TELID\u00AE 210.m-D14sp - Temperature transponder";
								case '2':
									return "TELID\u00AE 210.m-D24 - Temperature transponder";
								case '3':
									return "TELID\u00AE 210.m-Q43 - Temperature transponder";
								case '4':
									return "TELID\u00AE 211.m-D14 - Temperature transponder";
								default:
									return "TELID\u00AE 200 not supported - " + String.format("PG: %c, PC: %c, PV: %c", transponderUid.getProductGroup(), transponderUid.getProductCode(), transponderUid.getProductVersion());
							}
                        }
                        case 'F':
                        {
							if (transponderUid.getProductVersion() == '0')
								return "TELID\u00AE 250.c - Force transponder";
							else
								return "TELID\u00AE 200 not supported - " + String.format("PG: %c, PC: %c, PV: %c", transponderUid.getProductGroup(), transponderUid.getProductCode(), transponderUid.getProductVersion());
						}
                        case 'J':
                        {
							switch (transponderUid.getProductVersion())
							{
								case '0':
									return "TELID\u00AE 290.m-D14 - Humidity and Pressure transponder";
								case '1':
									return "TELID\u00AE 290.m-D14sp - Humidity and Pressure transponder";
								case '2':
									return "TELID\u00AE 290.m-D24 - Humidity and Pressure transponder";
								case '3':
									return "TELID\u00AE 290.m-Q43 - Humidity and Pressure transponder";
								default:
									return "TELID\u00AE 200 not supported - " + String.format("PG: %c, PC: %c, PV: %c", transponderUid.getProductGroup(), transponderUid.getProductCode(), transponderUid.getProductVersion());
							}
						}
                        default:
                            return "TELID\u00AE 200 not supported - " + String.format("PG: %c, PC: %c, PV: %c", transponderUid.getProductGroup(), transponderUid.getProductCode(), transponderUid.getProductVersion());
                    }
		}
            case 'L':
			{
				switch (transponderUid.getProductCode())
				{
					case 'A':
						return "TELID\u00AE 211.03 - Temperature transponder";
					case 'B':
						if (transponderUid.getProductVersion() == '0')
							return "TELID\u00AE 251.03 - Voltage transponder";
						else
							return "TELID\u00AE.nfc not supported - " + String.format("PG: %c, PC: %c, PV: %c", transponderUid.getProductGroup(), transponderUid.getProductCode(), transponderUid.getProductVersion());
					case 'C':
						return "TELID\u00AE 235 - Humidity transponder";
					case 'D':
						return "TELID\u00AE 241.02 - Pressure transponder";
					case 'F':
						return "TELID\u00AE 231.02 - Humidity transponder";
					default:
						return "TELID\u00AE.nfc not supported - " + String.format("PG: %c, PC: %c, PV: %c", transponderUid.getProductGroup(), transponderUid.getProductCode(), transponderUid.getProductVersion());
				}
			}
			case 'M':
			{
			    switch (transponderUid.getProductCode())
                {
                    case 'A':
                        return "TELID\u00AE 402 - I/O transponder";
                    case 'B':
                        return "TELID\u00AE 403 - I/O transponder";
                    case 'C':
                        return "TELID\u00AE 412 - Temperature transponder";
                    case 'D':
                        return "TELID\u00AE 412.HT - Temperature transponder";
                    case 'E':
                        return "TELID\u00AE 472.R1 - Proximity transponder";
                    case 'F':
                        return "TELID\u00AE 473.R1 - Proximity transponder";
                    case 'G':
                        return "TELID\u00AE 412.02r - I/O transponder";
					case 'H':
						return "TELID\u00AE 451 - Voltage transponder";
                    default:
                        return "TELID\u00AE.nfc not supported - " + String.format("PG: %c, PC: %c, PV: %c", transponderUid.getProductGroup(), transponderUid.getProductCode(), transponderUid.getProductVersion());
                }
			}
    	    default:
    	    {
    	        return "TELID\u00AE not supported - " + String.format("PG: %c, PC: %c, PV: %c", transponderUid.getProductGroup(), transponderUid.getProductCode(), transponderUid.getProductVersion());
    	    }
		}
		}
	}
	
	@Override
	public String toString()
	{
		// Builds the description, the serial number and one tab-indented line per entry. Unlike
		// getSensorValueStrings, no space separates value and unit, so an entry reads as a tab
		// followed by "T = 25.0°C".
		String ret = "";

		ret += this.getTELIDDescription() + "\n";

		ret += "Serial Number: " + getSerialNumber() + ".";

		ret += "\n - Sensor values - \n";

		StringBuilder sb = new StringBuilder(ret);

		for (int i = 0; i < sensorValues.size(); i++)
			sb.append("\t").append(sensorSymbols.get(i)).append(sensorValues.get(i)).append(sensorUnits.get(i)).append("\n");

		return sb.toString();
	}
}
