package de.renrator.utils;

import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Transparent_3000;
import de.renrator.interfaces.CommunicationInterface;

/**
 * UID and SAK of an ISO 14443A tag, as returned by anticollision and select. The UID holds 4, 7 or
 * 10 bytes without cascade tags.
 */
public class ISO14443A_UidSak
{
	private final byte[] uid;
	private final byte sak;
	
	public ISO14443A_UidSak(byte[] uid, byte sak)
	{
		this.uid = uid;
		this.sak = sak;
	}
	
	public byte[] getUid()
	{
		return uid;
	}
	
	/**
	 * Derives the TagParameters code from the SAK: 0x08 Classic 1K, 0x18 Classic 4K, 0x09 Mini,
	 * 0x10 Plus 2K, 0x11 Plus 4K, anything else the generic ISO14443A code 0xF7. SAK 0x00 (the
	 * Ultralight family) is told apart by the tag's GET_VERSION answer (command 0x60, 8 bytes:
	 * header, vendor, type, subtype, major, minor, storage size, protocol); a tag that gives no
	 * such answer is a plain Ultralight.
	 * 
	 * @param ci The communication to the reader that selected the tag
	 * @return The tag type code
	 * @throws MssException
	 */
	public int getTagType(CommunicationInterface ci) throws MssException
	{
		switch (sak)
		{
			case 0x08:
				return 0xC4;
			case 0x18:
				return 0xC5;
			case 0x09:
				return 0xC6;
			case 0x10:
				return 0xC7;
			case 0x11:
				return 0xC8;
			case 0x00:
				break;
			default:
				return 0xF7;
		}
		byte[] version = Transparent_3000.execute(ci, (byte)2, (byte)2, (byte)2, (byte)2, (byte)0, (byte)0x0A, null, new byte[]{(byte)0x60});
		// Only NTAG (type 0x04) answers are told apart further; Ultralight EV1 (type 0x03) and
		// tags without GET_VERSION stay Ultralight.
		if (version == null || version.length < 8 || version[2] != 0x04)
			return 0xC0;
		if (version[3] == 0x05)	// NTAG I2C
			return version[6] == 0x15 ? 0xB5 : 0xB4;
		boolean withField = version[3] == 0x04;	// NTAG 21xF
		switch (version[6])
		{
			case 0x0B:
				return 0xB6;
			case 0x0E:
				return 0xB7;
			case 0x0F:
				return withField ? 0xB8 : 0xB1;
			case 0x11:
				return 0xB2;
			case 0x13:
				return withField ? 0xB9 : 0xB3;
			default:
				return 0xF7;
		}
	}
}
