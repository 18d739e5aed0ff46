package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.TagParameters;

/**
 * <p>
 * Class: ISO14443B_3000<br>
 * Purpose : This class provides Methods for using with ISO14443B Transponders on
 * readers using the 3000 protocol.
 * </p>
 */

public class ISO14443B_3000 {

	/**
	 * activate ISO14443B tags
	 * 
	 * @param device
	 *            initialized CommunicationInterface
	 *            Interface
	 * @return true if tag has been found
	 * @throws MssException
	 */
	public static boolean activate(CommunicationInterface device) throws MssException {
		// Sends command 204 with no data. Result 0x00 means a tag answered, 0x24 is reported as
		// false, and any other result code is thrown as a ReaderErrorException.
		byte[] wrb = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_Activate, null, null, null);
		byte[] read = device.sendAndReceive(wrb, device.isBtInterface(), false);
		if (read == null)
			throw new CommunicationException();
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x00) {// ok
			return true;
		} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x24) {
			return false;// Error
		} else {
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(read));
		}
	}

	/**
	 * set Active zone to address and make shure the next Commands are sent to this Tag
	 * 
	 * @param device
	 *            initialized CommunicationInterface
	 *            Interface
	 * @param zone
	 *            zone address
	 * @return true if ok
	 * @throws MssException
	 */
	public static boolean setActiveZone(CommunicationInterface device, int zone) throws MssException {
		// Only the low byte of zone is sent, so zones above 255 wrap around.
		byte[] data0 = new byte[1];
		data0[0] = (byte) zone;
		byte[] wrb = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_SetActiveZone, null, data0, null);
		byte[] read = device.sendAndReceive(wrb, device.isBtInterface(), false);
		if (read == null)
			throw new CommunicationException();
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x00) {// ok
			return true;
		} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x24) {
			return false;// Error
		} else {
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(read));
		}
	}

	/**
	 * read UID of ISO144443B tag
	 * 
	 * @param device
	 *            initialized CommunicationInterface
	 *            Interface
	 * @return uid if tag has been found and created its UID, otherwise NULL
	 * @throws MssException
	 */
	public static byte[] readUID(CommunicationInterface device) throws MssException {
		byte[] appendix = new byte[1];
		appendix[0] = 0;
		// Command 203 carries a single zero data byte.
		byte[] wrb = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_ReadUID, null, appendix, null);
		byte[] read = device.sendAndReceive(wrb, device.isBtInterface(), false);
		if (read == null)
			throw new CommunicationException();
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x00) {// ok
			// Records tag type 250 globally. readBytes and writeBytes build their TagParameters
			// from this value, so readUID must succeed before that happens.
			GlobalFunctionsParameters.TagType = 250;
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(read);
		} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x24) {
			return null;// Error
		} else {
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(read));
		}
	}

	/**
	 * read a block of ISO14443B tag
	 * 
	 * @param device
	 *            initialized CommunicationInterface
	 *            Interface
	 * @param Blocknumber
	 *            block address of tag
	 * @return block contents if ok, otherwise NULL (if error, e.g. ISO144443B
	 *         Tag is out of Range
	 * @throws MssException
	 */
	public static byte[] readBlock32(CommunicationInterface device, int zone, int Blocknumber, int Options, int Type,
			byte pwid, byte[] password) throws MssException {
		// Each Options bit that is clear runs the matching setup step: bit 0 auto off, bit 1
		// activation, bit 2 zone selection. 0xff skips all three.
		if ((Options & 0x01) == 0x00) {
			Reader_3000.setAutoOff(device, (byte) 0x25);
		}
		if ((Options & 0x02) == 0x00) {
			// The activation result is ignored. Only a failed zone selection aborts the read.
			activate(device);
		}
		if ((Options & 0x04) == 0x00) {
			if (!setActiveZone(device, zone))
				return null;
		}
		// try to read Tag
		byte[] data0 = new byte[7];
		// Password bytes 2 to 4 are always sent as zero, so the password argument never reaches
		// the reader.
		data0[0] = (byte) Type;// Typ
		data0[1] = pwid;// Passwort-ID
		data0[2] = 0;
		data0[3] = 0;
		data0[4] = 0;// Passwort
		// The zone is also sent inside the command, so it still applies when zone selection is
		// skipped.
		data0[5] = (byte) zone;
		data0[6] = (byte) Blocknumber;
		byte[] wrb = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_ReadBlock32, null, data0, null);
		byte[] read = device.sendAndReceive(wrb, device.isBtInterface(), false);
		if (read == null)
			throw new CommunicationException();
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x00) {// ok
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(read);
		} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x24) {
			return null;// Error
		} else {
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(read));
		}
	}

	/**
	 * write a block of ISO14443B tag
	 * @param device initialized CommunicationInterface
	 *            Interface
	 * @param zone
	 *            zone address
	 * @param Blocknumber
	 *            block address of tag
	 * @param Options
	 *            bit 0: skip auto off, bit 1: skip activation, bit 2: skip zone selection
	 * @param Type
	 *            type byte of the command
	 * @param writebuffer
	 *            data to write
	 * @param pwid
	 *            password id
	 * @param password
	 *            not used
	 * @return true, if ok
	 */
	public static boolean writeBlock32(CommunicationInterface device, int zone, int Blocknumber, int Options, int Type,
			byte[] writebuffer, byte pwid, byte[] password) throws MssException {
		// Same Options bit meaning as readBlock32.
		if ((Options & 0x01) == 0x00) {
			Reader_3000.setAutoOff(device, (byte) 0x25);
		}
		if ((Options & 0x02) == 0x00) {
			activate(device);
		}
		if ((Options & 0x04) == 0x00) {
			if (!setActiveZone(device, zone))
				return false;
		}
		// Same seven-byte layout as readBlock32. Password bytes stay zero, and writebuffer goes as
		// the trailing data.
		byte[] data0 = new byte[7];
		data0[0] = (byte) Type;// Typ
		data0[1] = pwid;// Passwort-ID
		data0[2] = 0;
		data0[3] = 0;
		data0[4] = 0;// Passwort
		data0[5] = (byte) zone;
		data0[6] = (byte) Blocknumber;
		byte[] wrb = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_WriteBlock32, null, data0, writebuffer);
		byte[] read = device.sendAndReceive(wrb, device.isBtInterface(), false);
		if (read == null)
			throw new CommunicationException();
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x00) {// ok
			return true;
		} else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(read) == 0x24) {
			return false;// Error
		} else {
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(read));
		}
	}

	/**
	 * Read linear Memory Adresses of ISO/ISO14443B Transponders
	 * 
	 * @param device
	 *            initialized CommunicationInterface
	 *            Interface
	 * @param Blocknumber
	 *            linear Block address of tag
	 * @param Options
	 *            see readBlock32
	 * @param Type
	 *            see readBlock32
	 * @param pwid
	 *            see readBlock32
	 * @param password
	 *            see readBlock32
	 * @return data if ok or NULL
	 */
	public static byte[] readLinear(CommunicationInterface device, int Blocknumber, int Options, int Type, byte pwid,
			byte[] password) throws MssException {
		// Same as Blocknumber / 15 for non-negative values: there are 15 blocks per zone. Example:
		// linear block 37 gives 1184 / 480 = zone 2 and block 37 % 15 = 7.
		int zone = (Blocknumber << 5) / 480;
		int blocknumber = Blocknumber % 15;
		return readBlock32(device, zone, blocknumber, Options, Type, pwid, password);
	}

	/**
	 * write linear Memory Adresses of ISO/ISO14443B Transponders
	 * 
	 * @param device
	 *            initialized CommunicationInterface
	 *            Interface
	 * @param Blocknumber
	 *            linear Block address of tag
	 * @param Options
	 *            see writeBlock32
	 * @param Type
	 *            see writeBlock32
	 * @param Writebuffer
	 *            data to write to Transponder
	 * @param pwid
	 *            see writeBlock32
	 * @param password
	 *            see writeBlock32
	 * @return true, if ok
	 */
	public static boolean writeLinear(CommunicationInterface device, int Blocknumber, int Options, int Type,
			byte[] Writebuffer, byte pwid, byte[] password) throws MssException {
		// Same zone and block split as readLinear.
		int zone = (Blocknumber << 5) / 480;
		int blocknumber = Blocknumber % 15;
		return writeBlock32(device, zone, blocknumber, Options, Type, Writebuffer, pwid, password);
	}

	/**
	 * read bytes from a linear address of ISO/ISO14443B Transponders
	 * 
	 * @param device initialized CommunicationInterface
	 *            Interface
	 * @param UID
	 *            UID of the Tag
	 * @param offset
	 *            linear startposition
	 * @param length
	 *            number of Bytes to read from Tag
	 * @return data read from Tag, or null if error (Tag out of range or wrong
	 *         UID)
	 */
	public static byte[] readBytes(CommunicationInterface device, byte[] UID, int offset, int length)
			throws MssException {
		byte[] retvalue = new byte[length];
		// make shure UID is correct
		byte[] serialnumber = readUID(device);
		if (serialnumber == null) {
			return null;
		}
		// A UID mismatch throws. No tag found returns null instead.
		if (UID.length != serialnumber.length)
			throw new WrongParameterException("Wrong UID");
		for (int counter = 0; counter < UID.length; counter++) {
			if (UID[counter] != serialnumber[counter])
				throw new WrongParameterException("Wrong UID");
		}
		TagParameters tagspecs = new TagParameters(GlobalFunctionsParameters.TagType);
		// Example with a block length of 4: offset 10 starts at block 2 plus _offset and skips the
		// first 2 bytes of that block.
		int startblock = offset / tagspecs._iblocklength + tagspecs._offset;
		int startaddresspos = 0;
		if (offset % tagspecs._iblocklength != 0) {
			startaddresspos = offset % tagspecs._iblocklength;
		}
		int currentaddress = 0;
		byte[] reply = null;
		while (true) {
			// 0xff skips auto off, activation and zone selection for every block. The zone goes
			// inside each command.
			reply = readLinear(device, startblock, 0xff, 0x00, (byte) 0x00, null);
			if (reply == null) {
				// smth went wrong
				return null;
			}
			for (byte tempdata : reply) {
				if (startaddresspos > 0) {
					startaddresspos--;
				} else {
					// Bytes past the requested length in the last block are discarded.
					if (currentaddress < retvalue.length) {
						retvalue[currentaddress] = tempdata;
					}
					currentaddress++;
				}
			}
			startblock++;
			// The loop ends once length bytes are collected. A length of 0 still reads one block.
			if (currentaddress >= retvalue.length) {
				break;
			}
		}
		return retvalue;
	}

	/**
	 * write data to Tag at an linear address
	 * 
	 * @param device
	 *            initialized CommunicationInterface
	 *            Interface
	 * @param UID
	 *            UID of the Tag
	 * @param offset
	 *            linear Adresse to start writing with
	 * @param data
	 *            data which will be written to Tag
	 * @param useVerify
	 *            not used
	 * @return true, if all data has been written
	 */
	public static boolean writeBytes(CommunicationInterface device, byte[] UID, int offset, byte[] data,
			boolean useVerify) throws MssException {
		// move offset to block border
		// move data to block border
		int newlength = data.length;
		// make shure UID is correct
		byte[] serialnumber = readUID(device);
		if (serialnumber == null) {
			return false;
		}
		if (UID.length != serialnumber.length)
			throw new WrongParameterException("Wrong UID");
		for (int counter = 0; counter < UID.length; counter++) {
			if (UID[counter] != serialnumber[counter])
				throw new WrongParameterException("Wrong UID");
		}
		TagParameters tagspecs = new TagParameters(GlobalFunctionsParameters.TagType);
		// An unaligned start is widened back to the block border by reading the leading bytes, so
		// they are written back unchanged. Example with a block length of 4: offset 6 and 5 data
		// bytes gives a start of 4, 2 leading bytes, and a new length of 7.
		if (offset % tagspecs._iblocklength != 0) {
			int newstartposition = (offset / tagspecs._iblocklength) * tagspecs._iblocklength;
			// This nested readBytes reads and checks the UID again.
			byte[] bytesbefore = readBytes(device, UID, newstartposition, offset - newstartposition);
			if (bytesbefore == null)
				return false;
			newlength = bytesbefore.length + data.length;
			byte[] temparray = new byte[newlength];
			System.arraycopy(bytesbefore, 0, temparray, 0, bytesbefore.length);
			System.arraycopy(data, 0, temparray, bytesbefore.length, data.length);
			data = temparray;
			offset = newstartposition;
		}
		if (newlength % tagspecs._iblocklength != 0) {
			// This is a byte count rounded up to whole blocks, not a block count. Continuing the
			// example: a length of 7 becomes 8, so 1 trailing byte is read from address 11.
			int blocksneeded = (newlength / tagspecs._iblocklength + 1) * tagspecs._iblocklength;
			byte[] bytesafter = readBytes(device, UID, newlength + offset, blocksneeded - newlength);
			if (bytesafter == null)
				return false;
			byte[] temparray = new byte[blocksneeded];
			System.arraycopy(data, 0, temparray, 0, data.length);
			// At this point data.length equals newlength, so the trailing bytes follow directly.
			System.arraycopy(bytesafter, 0, temparray, data.length, bytesafter.length);
			data = temparray;
			newlength = blocksneeded;
		}
		int startposition = offset / tagspecs._iblocklength + tagspecs._offset;
		int globalcounter = 0;
		// The same buffer is refilled and passed for every block.
		byte[] tempbuff = new byte[tagspecs._iblocklength];
		while (true) {
			for (int counter = 0; counter < tagspecs._iblocklength; counter++) {
				if (globalcounter < data.length) {
					tempbuff[counter] = data[globalcounter];
				} else {
					tempbuff[counter] = 0;
				}
				globalcounter++;
			}
			// Stops at the first failed block. Blocks written before it are not rolled back.
			if (writeLinear(device, startposition, 0xff, 0, tempbuff, (byte) 0, null) == false)
				return false;
			startposition++;
			if (globalcounter >= newlength)
				break;
		}
		return true;
	}
}
