package de.renrator.utils;

/**
 * One ASIC entry of the hardware information: the bytes after its length byte. Their meaning
 * depends on the ASIC, so they are shown as hex.
 */
public class ASICInfo
{
	private final byte[] infoBytes;
	
	public ASICInfo(byte[] asicInfoBytes)
	{
		this.infoBytes = asicInfoBytes;
	}
	
	/**
	 * @return The entry as one line of hex bytes, indented like the protocol lines of
	 *         HardwareInfo.toString()
	 */
	@Override
	public String toString()
	{
		return "   " + HelperFunctions.bytesToHexStr(infoBytes);
	}
}
