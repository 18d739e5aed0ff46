package de.renrator.TELID;

/**
 * Units of TELID sensor readings by their QIP type identifier (see PhysicalSizesFunctions).
 */
public class UnitStrings
{
	/**
	 * @return The unit, e.g. "°C" for "TEMP", or an empty string for an unknown identifier
	 */
	public static String GetUnitString(String typeIdentifier)
	{
		switch (typeIdentifier)
		{
			case "TEMP":
				return "°C";
			case "PRES":
				return "mbar";
			case "HUMI":
				return "%";
			case "VOLT":
				return "V";
			case "RES":
				return "Ohm";
			default:
				return "";
		}
	}
}
