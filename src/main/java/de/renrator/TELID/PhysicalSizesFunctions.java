package de.renrator.TELID;

/**
 * Physical quantities of TELID sensor readings, named in the QIP data by 4-character ASCII type
 * identifiers (trimmed): "TEMP", "PRES", "HUMI", "VOLT", "RES".
 */
public class PhysicalSizesFunctions
{
	public enum PhysicalSize
	{
		TEMPERATURE,
		PRESSURE,
		HUMIDITY,
		VOLTAGE,
		RESISTANCE
	}
	
	/**
	 * @exception IllegalArgumentException - If the identifier names no known quantity
	 */
	public static PhysicalSize ParseFromTypeIdentifier(String typeIdentifier)
	{
		switch (typeIdentifier)
		{
			case "TEMP":
				return PhysicalSize.TEMPERATURE;
			case "PRES":
				return PhysicalSize.PRESSURE;
			case "HUMI":
				return PhysicalSize.HUMIDITY;
			case "VOLT":
				return PhysicalSize.VOLTAGE;
			case "RES":
				return PhysicalSize.RESISTANCE;
			default:
				throw new IllegalArgumentException("Unknown type identifier: " + typeIdentifier);
		}
	}
	
	/**
	 * @return The symbol that precedes a value, e.g. "T = "
	 */
	public static String getSymbol(PhysicalSize physicalSize)
	{
		switch (physicalSize)
		{
			case TEMPERATURE:
				return "T = ";
			case PRESSURE:
				return "p = ";
			case HUMIDITY:
				return "RH = ";
			case VOLTAGE:
				return "V = ";
			default:
				return "R = ";
		}
	}
}
