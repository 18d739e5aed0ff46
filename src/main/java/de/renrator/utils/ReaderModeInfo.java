package de.renrator.utils;

/**
 * The mode a reader is in, as read from its EEPROM: the mode byte at 30 (0x1E; non-zero means a
 * script (SPC) is active, see {@link ReaderModesEnum}) and the 16 bytes at 0x1270, which name the
 * script (e.g. "SCANtrig"). LEGIC readers have no modes and give mode 0 with no script data.
 */
public class ReaderModeInfo
{
	private final byte mode;
	private final byte[] scriptData;
	
	public ReaderModeInfo(byte mode, byte[] scriptData)
	{
		this.mode = mode;
		this.scriptData = scriptData;
	}

	public byte getMode()
	{
		return mode;
	}

	public byte[] getScriptData()
	{
		return scriptData;
	}
}
