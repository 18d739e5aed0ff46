package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;

/**
 * Raw exchange with a tag through the reader's RF front end (3000 command 0x7D).<BR /><BR />
 * 
 * Request: 8 option bytes, then the tag command.
 * <PRE>
 * 	mode, protocol, tx CRC, rx CRC, reserved, timeout, tx last bits, rx align
 * </PRE>
 * Mode 0x02 sends the tag command and returns the tag's answer (the 0x82 inventory mode is used
 * by ISO15693_3000). The last two bytes are 0 without bit framing. The answer data is the tag's
 * answer without CRC.
 */
public class Transparent_3000
{
	/**
	 * @param ci The communication to the reader
	 * @param mode 0x02 = transceive
	 * @param protocol 0x01 = ISO15693, 0x02 = ISO14443A
	 * @param txCrc CRC appended to the tag command (0 = none)
	 * @param rxCrc CRC checked and removed from the tag's answer (0 = none)
	 * @param reserved Sent as given
	 * @param timeout Answer timeout of the tag
	 * @param bitFraming null, or {tx last bits, rx align}, e.g. {7, 0} for a 7-bit REQA
	 * @param tagCommand The bytes sent to the tag
	 * @return The tag's answer, or null when no tag answered (result 0x24)
	 * @throws MssException
	 */
	public static byte[] execute(CommunicationInterface ci, byte mode, byte protocol, byte txCrc, byte rxCrc, byte reserved, byte timeout, byte[] bitFraming, byte[] tagCommand) throws MssException
	{
		byte[] mOptions = new byte[8];
		mOptions[0] = mode;
		mOptions[1] = protocol;
		mOptions[2] = txCrc;
		mOptions[3] = rxCrc;
		mOptions[4] = reserved;
		mOptions[5] = timeout;
		if(bitFraming != null)
		{
			mOptions[6] = bitFraming[0];
			mOptions[7] = bitFraming[1];
		}
		return Service_3000.sendCommand(ci, CMDGroup_3000.Transparent_RC663, mOptions, tagCommand);
	}
}
