/*
 * Reads and writes byte ranges on tags held by a reader, by sending raw command envelopes through
 * LEGIC_DIRECT_OS40. listTagIds parses the tag list returned by searchTags. readMemory and
 * writeMemory use that list to turn a UID into a selection index, select the tag, and map a byte
 * address onto blocks sized by TagParameters. Block size, envelope layout and the accepted tag
 * types all depend on the shared static GlobalFunctionsParameters.TagType, which must be set
 * before reading or writing. After a selection, exits other than a successful write reset the
 * reader with Reader_LEGIC.setApplState(ci, 0x02).
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;
import java.util.List;

final class LegicMemory {
	/**
	 * Parses the searchTags answer: byte 0 is the tag count, then each tag is a length byte
	 * followed by that many ID bytes. Example: {2, 4, a,b,c,d, 4, e,f,g,h} yields two IDs, with
	 * pos moving 1 → 6. Each ID is passed through HelperFunctions.getInverted. An empty list is
	 * returned when no tag answers.
	 */
	public static List<byte[]> listTagIds(CommunicationInterface ci) throws MssException {
		List<byte[]> list = new ArrayList<byte[]>();
		int pos = 1;


		byte[] ids = searchTags(ci);
		if (ids != null) {
			byte tagscount = ids[0];

			for (int i = 0; i < tagscount; i++) {
				// Truncated data or a negative length byte throws here. The error is logged and
				// the loop stops, so only the IDs parsed so far are returned.
				try {
					byte idlength = ids[pos];

					byte[] id = new byte[idlength];

					for (int a = 0; a < id.length; a++) {
						id[a] = ids[a + pos + 1];
					}


					list.add(HelperFunctions.getInverted(id));

					// Moves past the length byte and its ID bytes to the next tag's length byte.
					pos = pos + ids[pos] + 1;

				} catch (Exception e) {
					InternalDev.devLog(e);
					break;
				}
			}
			return list;
		}
		return list;
	}

	/**
	 * Returns the raw answer, count byte included, only when the command succeeds and reports at
	 * least one tag. Otherwise it returns null.
	 */
	public static byte[] searchTags(CommunicationInterface ci) throws MssException {


		CommandAnswerInfo answer = LEGIC_DIRECT_OS40.searchTxp(ci, ci.isBtInterface(), (byte) 0x01);
		if (answer.getResult() == 0x00) {
			if (answer.getData()[0] == (byte) 0x00) {
				return null;
			} else {
				return answer.getData();
			}
		}

		return null;
	}

	/**
	 * Builds a read envelope for the current tag type, and reserves its last two bytes for
	 * appendCrc. Type 245 carries the first 8 UID bytes at offsets 2–9 and the block number at 10.
	 * Types 5 and 249 build nothing and end in WrongParameterException.
	 */
	public static byte[] readBlock(CommunicationInterface ci, byte block, byte[] uid) throws MssException {
		byte[] envelope = null;
		switch (GlobalFunctionsParameters.TagType) {

			case 22:
				// Read Segment Absolute
				envelope = new byte[6];
				envelope[0] = (byte) 0x03;
				envelope[1] = (byte) 0x23;
				envelope[2] = block;
				envelope[3] = (byte) 0x00;
				appendCrc(envelope);
				break;
			case 245:
				// Read Segment Absolute
				envelope = new byte[13];
				envelope[0] = (byte) 0x23;
				envelope[1] = (byte) 0x20;
				System.arraycopy(uid, 0, envelope, 2, 8);
				envelope[10] = block;
				appendCrc(envelope);
				break;
			case 5:
			case 249:
				break;
			default:
				// Read Segment Absolute
				envelope = new byte[5];
				envelope[0] = (byte) 0x03;
				envelope[1] = (byte) 0x20;
				envelope[2] = block;
				appendCrc(envelope);
				break;
		}
		if (envelope != null) {
			CommandAnswerInfo answer = LEGIC_DIRECT_OS40.envelope(ci, ci.isBtInterface(), envelope);
			if (answer.getResult() == 0x00) {
				byte[] answerdata = answer.getData();
				// answerdata[1] is checked as a status byte. The payload skips two leading and two
				// trailing bytes, so an 8-byte answer gives bytes 2..5.
				if (answerdata[1] == 0x00) {
					byte[] returnvalue = new byte[answerdata.length - 4];
					System.arraycopy(answerdata, 2, returnvalue, 0, returnvalue.length);
					return returnvalue;
				}
			}
			return null;
		}
		throw new WrongParameterException("Tag Type not supported");
	}

	/**
	 * Same envelope scheme as readBlock, with the data after the block number. Type 7 differs from
	 * the default layout only in its first byte. Here only type 5 is rejected, so 249 takes the
	 * default layout. Returns true only when both the result and data[1] are zero.
	 */
	public static boolean writeBlock(CommunicationInterface ci, byte block, byte[] uid, byte[] data) throws MssException {
		byte[] envelope = null;
		switch (GlobalFunctionsParameters.TagType) {
			case 7:
				envelope = new byte[data.length + 5];
				envelope[0] = (byte) 0x43;
				envelope[1] = (byte) 0x21;
				envelope[2] = block;
				System.arraycopy(data, 0, envelope, 3, data.length);
				appendCrc(envelope);
				break;
			case 245:
				envelope = new byte[data.length + 13];
				envelope[0] = (byte) 0x23;
				envelope[1] = (byte) 0x21;
				System.arraycopy(uid, 0, envelope, 2, 8);
				envelope[10] = block;
				System.arraycopy(data, 0, envelope, 11, data.length);
				appendCrc(envelope);
				break;
			case 5:
				break;
			default:
				envelope = new byte[data.length + 5];
				envelope[0] = (byte) 0x03;
				envelope[1] = (byte) 0x21;
				envelope[2] = block;
				System.arraycopy(data, 0, envelope, 3, data.length);
				appendCrc(envelope);
				break;
		}
		if (envelope != null) {
			CommandAnswerInfo answer = LEGIC_DIRECT_OS40.envelope(ci, ci.isBtInterface(), envelope);
			return (answer.getResult() == (byte) 0x00 && answer.getData()[1] == (byte) 0x00);
		}
		throw new WrongParameterException("Tag Type not supported");
	}

	/**
	 * Uses the default layout for every tag type and carries no data. writeMemory calls it only
	 * when verifywrite is set. A null answer counts as failure.
	 */
	public static boolean commitBlock(CommunicationInterface ci, byte block) throws MssException {
		byte[] envelope = new byte[5];
		envelope[0] = (byte) 0x03;
		envelope[1] = (byte) 0x22;
		envelope[2] = block;
		appendCrc(envelope);
		CommandAnswerInfo answer = LEGIC_DIRECT_OS40.envelope(ci, ci.isBtInterface(), envelope);
		return (answer != null && answer.getResult() == (byte) 0x00 && answer.getData()[1] == (byte) 0x00);
	}

	/**
	 * Computes a CRC-16 over all but the last two bytes, using the reflected CCITT polynomial
	 * 0x8408 with start value 0xFFFF. It stores the complement, low byte first, into those two
	 * bytes. Callers must size the array with two spare bytes at the end.
	 */
	private static void appendCrc(byte[] envelope) {
		// Kalk. CRC
		int crc = 0xFFFF;
		for (int g = 0; g < envelope.length - 2; g++) {
			crc ^= (envelope[g] & 0xFF);
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x0001) != 0) {
					crc >>= 1;
					crc ^= 0x8408;
				} else {
					crc >>= 1;
				}
			}
		}
		envelope[envelope.length - 2] = (byte) ~((byte) (crc & 0xFF));
		envelope[envelope.length - 1] = (byte) ~((byte) ((crc >> 8) & 0xFF));
	}

	/**
	 * Returns length bytes starting at the byte address, or null if the tag list is empty,
	 * selection fails or a block read fails. It throws WrongParameterException when the UID is not
	 * in the list.
	 */
	public static byte[] readMemory(CommunicationInterface ci, byte[] uid, int address, int length) throws MssException {
		byte[] returndata = new byte[length];

		// TagID's auslesen
		int SelectIndex = -1;

		try {
			List<byte[]> ids = listTagIds(ci);

			if (!ids.isEmpty()) {
				// If the UID appears more than once, the last match wins.
				for (byte i = 0; i < ids.size(); i++) {
					boolean compare = HelperFunctions.compareBytes(uid, ids.get(i));
					if (compare) {
						SelectIndex = i;
					}
				}
			} else {
				return null;
			}
		} catch (Exception e1) {
			InternalDev.devLog(e1);
			throw e1;
		}
		if (SelectIndex != -1) {

			TagParameters tagParameter = new TagParameters(GlobalFunctionsParameters.TagType);

			int RestSkip = 0;
			// Example with block length 16, offset 1, address 20: RestSkip is 4 and CurrentBlock
			// is 2. The first block then supplies bytes 4..15 of that block.
			if (address % tagParameter._iblocklength != 0)
				RestSkip = address % tagParameter._iblocklength;

			int CurrentBlock = address / tagParameter._iblocklength;
			CurrentBlock += tagParameter._offset;
			try {
				CommandAnswerInfo answer;

				answer = LEGIC_DIRECT_OS40.selectTxp(ci, ci.isBtInterface(), (byte) 0x01, (byte) SelectIndex, (byte) 0x01, (byte) 0x00);
				if (answer.getResult() != 0x00) {
					try {
						Reader_LEGIC.setApplState(ci, (byte) 0x02);
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					return null;
				} else {
					int Recived = 0;
					// Bytes past length are counted but not stored, so the last block may be read
					// only in part. Because this is a do-while, at least one block is read even
					// when length is 0.
					do {
						byte[] readed = readBlock(ci, (byte) CurrentBlock, uid);
						if (readed != null) {
							// restliche Skip anwenden
							for (byte b : readed) {
								if (RestSkip > 0) {
									RestSkip--;
								} else {
									if (Recived < length) {
										returndata[Recived] = b;
									}
									Recived++;
								}
							}
							CurrentBlock++;
						} else {

							try {
								Reader_LEGIC.setApplState(ci, (byte) 0x02);
							} catch (Exception e) {
								InternalDev.devLog(e);
							}

							return null;
						}
					} while (Recived < length);
				}
			} catch (Exception e) {
				InternalDev.devLog(e);
				try {
					Reader_LEGIC.setApplState(ci, (byte) 0x02);
				} catch (Exception e2) {
					InternalDev.devLog(e2);
				}
				return null;
			}

			try {
				Reader_LEGIC.setApplState(ci, (byte) 0x02);
			} catch (Exception e) {
				InternalDev.devLog(e);
			}

			return returndata;
		} else {
			try {
				Reader_LEGIC.setApplState(ci, (byte) 0x02);
			} catch (Exception e) {
				InternalDev.devLog(e);
			}
			throw new WrongParameterException("Wrong UID");
		}
	}

	/**
	 * Widens the data to whole blocks by reading the neighbouring bytes, then writes block by
	 * block. Returns false on any read, select, write or commit failure. Throws
	 * WrongParameterException if the UID is not found.
	 */
	public static boolean writeMemory(CommunicationInterface ci, byte[] uid, int address, byte[] data, boolean verifywrite) throws MssException {
		byte[] addorigin = data;
		int lengthorigin = data.length;

		// TagID's auslesen
		int SelectIndex = -1;
		try {
			List<byte[]> ids = listTagIds(ci);

			byte i = 0;
			while (i < ids.size()) {
				if (HelperFunctions.compareBytes(uid, ids.get(i))) {
					SelectIndex = i;
				}
				i++;
			}
		} catch (Exception e1) {
			InternalDev.devLog(e1);
		}
		if (SelectIndex != -1) {

			TagParameters tagParameter = new TagParameters(GlobalFunctionsParameters.TagType);

			if (address % tagParameter._iblocklength != 0) {
				// Start at the block boundary and prepend the existing bytes before the address
				int alignedaddress = (address / tagParameter._iblocklength * tagParameter._iblocklength);
				Integer length1 = address - alignedaddress;
				address = alignedaddress;
				byte[] insideData = readMemory(ci, uid, address, length1);
				if (insideData == null) {
					try {
						Reader_LEGIC.setApplState(ci, (byte) 0x02);
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					return false;
				} else {
					// Daten zusammensetzen
					lengthorigin = insideData.length + data.length;
					addorigin = new byte[lengthorigin];
					System.arraycopy(insideData, 0, addorigin, 0, insideData.length);
					System.arraycopy(data, 0, addorigin, insideData.length, data.length);
				}
			}

			if (lengthorigin % tagParameter._iblocklength != 0) {
				// Fill up the last block with the existing bytes behind the data
				byte[] insideData;
				// Continuing the example: 7 is padded to 8, and the 1 byte at address 11 is read.
				// Bytes 4..11 then form two whole blocks.
				int paddedlength = (lengthorigin / tagParameter._iblocklength + 1) * tagParameter._iblocklength;
				insideData = readMemory(ci, uid, lengthorigin + address, paddedlength - lengthorigin);

				if (insideData == null) {
					try {
						Reader_LEGIC.setApplState(ci, (byte) 0x02);
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					return false;
				} else {
					// Daten zusammensetzen
					byte[] addorigin2 = new byte[paddedlength];
					System.arraycopy(addorigin, 0, addorigin2, 0, addorigin.length);
					System.arraycopy(insideData, 0, addorigin2, addorigin.length, insideData.length);
					addorigin = addorigin2;
				}
			}


			// The lookup is repeated because each readMemory call above ended with setApplState.
			// The index passed to selectTxp therefore comes from a fresh listing.
			SelectIndex = -1;
			try {
				List<byte[]> ids = listTagIds(ci);

				byte i = 0;
				while (i < ids.size()) {
					if (HelperFunctions.compareBytes(uid, ids.get(i))) {
						SelectIndex = i;
					}
					i++;
				}
			} catch (Exception e1) {
				InternalDev.devLog(e1);
			}

			if (SelectIndex == -1) {
				try {
					Reader_LEGIC.setApplState(ci, (byte) 0x02);
				} catch (Exception e) {
					InternalDev.devLog(e);
				}
				throw new WrongParameterException("Wrong UID");
			}

			int curentwriteblock = address / tagParameter._iblocklength;
			curentwriteblock += tagParameter._offset;
			try {

				CommandAnswerInfo answer;

				answer = LEGIC_DIRECT_OS40.selectTxp(ci, ci.isBtInterface(), (byte) 0x01, (byte) SelectIndex, (byte) 0x01, (byte) 0x00);

				int currendata = 0;
				byte[] tmpdata = new byte[tagParameter._iblocklength];
				if (answer.getResult() != 0x00) {
					try {
						Reader_LEGIC.setApplState(ci, (byte) 0x02);
					} catch (Exception e) {
						InternalDev.devLog(e);
					}
					return false;
				} else {
					do {
						// The zero fill is reached only if addorigin is not a multiple of the
						// block length. The padding above normally prevents that.
						for (int i = 0; i < tmpdata.length; i++) {
							if (currendata < addorigin.length) {
								tmpdata[i] = addorigin[currendata];
							} else {
								tmpdata[i] = 0;
							}
							currendata++;
						}

						// Zeile Schreiben z.B.
						if (writeBlock(ci, (byte) curentwriteblock, uid, tmpdata)) {
							// With verifywrite, each block is committed right after its write, and
							// a failed commit aborts the rest of the write.
							if (verifywrite) {
								if (!commitBlock(ci, (byte) curentwriteblock)) {
									try {
										Reader_LEGIC.setApplState(ci, (byte) 0x02);
									} catch (Exception e) {
										InternalDev.devLog(e);
									}

									return false;
								}
							}
						} else {
							try {
								Reader_LEGIC.setApplState(ci, (byte) 0x02);
							} catch (Exception e) {
								InternalDev.devLog(e);
							}
							return false;
						}

						curentwriteblock += 1;
					} while (currendata < addorigin.length);
				}
			} catch (Exception e) {
				InternalDev.devLog(e);
				try {
					Reader_LEGIC.setApplState(ci, (byte) 0x02);
				} catch (Exception e2) {
					InternalDev.devLog(e2);
					return false;
				}
				return false;
			}

			return true;
		} else {
			try {
				Reader_LEGIC.setApplState(ci, (byte) 0x02);
			} catch (Exception e) {
				InternalDev.devLog(e);
			}
			throw new WrongParameterException("Wrong UID");
		}
	}
}
