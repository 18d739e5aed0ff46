package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.EpcMaskHelper;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagUII;

import java.util.ArrayList;
import java.util.List;

/** ISO 18000-6 (UHF) tag functions for protocol v4 readers */
public class ISO18000_6_v4{

	/** Sensor type tried next when the temperature sensor type is detected automatically (1..4) */
	private static byte sensorType = 1;
	
	/** Reads all tag codes within the reading range.
	 * 
	 * @param _reader the reader with the communication informations
	 * @return ArrayList of array of byte containing the tag codes of the tags present within the reading range
	 * @throws MssException
	 */
	public static List<byte[]> readEPCCodes(CommunicationInterface _reader) throws MssException{
		// A length of 0 and null mask data select the unmasked inventory, so the bank and offset
		// values are not sent.
		return readEPCCodes(_reader, (byte)0xff, -1, (byte)0, null);
	}
	/** Reads all uii within the reading range.
	 * 
	 * @param _reader the reader with the communication informations
	 * @return ArrayList of {@link UHF_TagUII}
	 * @throws MssException
	 */
	public static List<UHF_TagUII> readUIIs(CommunicationInterface _reader) throws MssException{
		return readUIIs(_reader, (byte)0xff, -1, (byte)0, null);
	}
	/** Reads all uii and the corresponding antenna number within the reading range.
	 * 
	 * @param _reader the reader with the communication informations
	 * @return UHF_ScanResults {@link UHF_ScanResults}
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _reader) throws MssException{
		return readUIIs_Antenna(_reader, (byte)0xff, -1, (byte)0, null);
	}
	/** Reads all uii, the corresponding antenna number and RSSI value(s) within the reading range.
	 * 
	 * @param _reader the reader with the communication informations
	 * @return {@link UHF_ScanResults}
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _reader) throws MssException{
		return readUIIs_AntennaRssi(_reader, (byte)0xff, -1, (byte)0, null);
	}
	
	/** Finds all PC+EPC codes within the reading range of a specific antenna.
	 *
	 * @param _reader the reader with the communication informations
	 * @param _antennaNo Antenna Number
	 * @return {@link UHF_ScanResults}
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_Antenna(CommunicationInterface _reader, byte _antennaNo) throws MssException{
		// This filters with a one-byte mask, the antenna number, in bank 1 at offset 24 with
		// length 8.
		return readUIIs_Antenna(_reader, (byte)1, 24, (byte)8, new byte[]{_antennaNo});
	}
	/** Returns all PC+EPC codes at a specific antenna monitored with RSSI.
	 * @param _reader the reader with the communication informations
	 * @param _antennaNo Antenna Number
	 * @return {@link UHF_ScanResults}
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(CommunicationInterface _reader, byte _antennaNo) throws MssException{
		return readUIIs_AntennaRssi(_reader, (byte)1, 24, (byte)8, new byte[]{_antennaNo});
	}
	
	/** Reads all EPC codes within the reading range.
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _maskBank memory sector from where the MaskBits are loaded (To use with isoMode)
	 * @param _maskOffset Offset for the mask set (To use with isoMode)
	 * @param _maskLength length in bytes of the mask set; 0: ignore mask; (To use with isoMode)
	 * @param _maskData Mask bits as a byte array; null: ignore mask; (To use with isoMode)
	 * @return ArrayList of array of byte containing the EPC codes of the tags present within the reading range
	 * @throws MssException
	 */
	public static List<byte[]> readEPCCodes(CommunicationInterface _reader,	byte _maskBank, int _maskOffset, byte _maskLength, byte[] _maskData) throws MssException {
		List<byte[]> foundTagCodes = new ArrayList<byte[]>();
		byte[] response = null;

		// The masked command is used when either a length above 0 or non-null mask data is given.
		// A length of 0 with data still filters.
		if(_maskLength > 0 || _maskData != null) {
			response = readEPCCodes_Bytes(_reader, _maskBank, _maskOffset, _maskLength, _maskData);
		}else {
			response = readEPCCodes_Bytes(_reader);
		}

		if(response != null){
			// The layout is a count byte, then per tag a length byte followed by that many code
			// bytes. Example: {2, 2, A, B, 1, C} gives codes {A,B} and {C}. A malformed or short
			// response ends the loop, and the codes parsed so far are returned.
			byte tagNo = response[0];
			byte epcLength;

			try{
				for(int i = 0, dataPos = 1; i < tagNo; ++i){
					epcLength = response[dataPos];
					byte[] oneTagCode = new byte[epcLength];
					for(int epcPos = 0; epcPos < epcLength; ++epcPos){
						oneTagCode[epcPos] = response[epcPos + dataPos + 1];
					}
					foundTagCodes.add(oneTagCode);
					// This skips the length byte plus the code bytes to reach the next length
					// byte.
					dataPos += response[dataPos] + 1;
				}
			}catch(Exception e){
				InternalDev.devLog(e);
				return foundTagCodes;
			}
		}
		return foundTagCodes;
	}
	
	/** Reads all tag codes within the reading range.
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _maskBank memory sector from where the MaskBits are loaded (To use with isoMode)
	 * @param _maskOffset Offset for the mask set (To use with isoMode)
	 * @param _maskLength length in bytes of the mask set; 0: ignore mask; (To use with isoMode)
	 * @param _maskData Mask bits as a byte array; null: ignore mask; (To use with isoMode)
	 * @return ArrayList of {@link UHF_TagUII}
	 * @throws MssException
	 */
	public static List<UHF_TagUII> readUIIs(CommunicationInterface _reader, byte _maskBank, int _maskOffset, byte _maskLength, byte[] _maskData) throws MssException {
		ArrayList<UHF_TagUII> foundTagUIIs = new ArrayList<UHF_TagUII>();
		byte[] response = null;
		
		if(_maskLength > 0 || _maskData != null) {
			response = readEpc_PcEpc_Bytes(_reader, _maskBank, _maskOffset, _maskLength, _maskData);
		}else{
			response = readEpc_PcEpc_Bytes(_reader);
		}
		
		if(response != null){
			byte numberOfReadUIIs = response[0];
			byte epcLength;

			try{
				for(int i = 0, dataPos = 1; i < numberOfReadUIIs; ++i){
					epcLength = response[dataPos];
					byte[] oneTagCode = new byte[epcLength];
					for(int epcPos = 0; epcPos < epcLength; ++epcPos){
						oneTagCode[epcPos] = response[epcPos + dataPos + 1];
					}
					foundTagUIIs.add(new UHF_TagUII(oneTagCode));
					dataPos += response[dataPos] + 1;
				}
			}catch(Exception e){
				InternalDev.devLog(e);
				return foundTagUIIs;
			}
		}
		return foundTagUIIs;
	}
	
	/** Reads all tag codes and the corresponding antenna number within the reading range.
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _maskBank memory sector from where the MaskBits are loaded (To use with isoMode)
	 * @param _maskOffset Offset for the mask set (To use with isoMode)
	 * @param _maskLength length in bytes of the mask set; 0: ignore mask; (To use with isoMode)
	 * @param _maskData Mask bits as a byte array; null: ignore mask; (To use with isoMode)
	 * @return {@link UHF_ScanResults}
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_Antenna(	CommunicationInterface _reader,
												byte _maskBank, int _maskOffset, byte _maskLength, 
												byte[] _maskData) throws MssException{
		return UHF_ScanResults.newInstance_PcEpcAntenna(_maskLength > 0 || _maskData != null ? 
				readEpc_AntennaPcEpc_Bytes(_reader, _maskBank, _maskOffset, _maskLength, _maskData) :
					readEpc_AntennaPcEpc_Bytes(_reader));
	}
	
	/** Reads all tag codes, the corresponding antenna number and RSSI value[s] within the reading range.
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _maskBank memory sector from where the MaskBits are loaded (To use with isoMode)
	 * @param _maskOffset Offset for the mask set (To use with isoMode)
	 * @param _maskLength length in bytes of the mask set; 0: ignore mask; (To use with isoMode)
	 * @param _maskData Mask bits as a byte array; null: ignore mask; (To use with isoMode)
	 * @return {@link UHF_ScanResults}
	 * @throws MssException
	 */
	public static UHF_ScanResults readUIIs_AntennaRssi(	CommunicationInterface _reader, 
												byte _maskBank, int _maskOffset, byte _maskLength, 
												byte[] _maskData) throws MssException{
		return UHF_ScanResults.newInstance_PcEpcAntennaRssi(_maskLength > 0 || _maskData != null ? 
				readEpc_AntennaPcEpcRssi_Bytes(_reader, _maskBank, _maskOffset, _maskLength, _maskData) :
					readEpc_AntennaPcEpcRssi_Bytes(_reader));
	}
	
	/** 
	 * Low level function to read all EPC codes in FieldOfView
	 * 
	 * @param _reader the reader with the communication informations
	 * @return Bytearray(1byte:numberOfTagCodes,TagCodes[{1byte:length,...,bytes}]), or null on result code 36
	 * @throws MssException
	 */
	public static byte[] readEPCCodes_Bytes(CommunicationInterface _reader) throws MssException{
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_ReadEPC,
								StdParams_v4.GET,
								null),_reader.isBtInterface(),false);
		
		// A null frame means no reply and throws. Result 0 returns the data, 36 returns null, and
		// any other code is thrown as ReaderErrorException. The low-level calls below use the same
		// handling.
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** 
	 * Low level function to read all PC+EPC codes in FieldOfView
	 *  
	 * @param _reader the reader with the communication informations
	 * @return the raw response data, or null on result code 36
	 * @throws MssException
	 */
	public static byte[] readEpc_PcEpc_Bytes(CommunicationInterface _reader) throws MssException{
		byte[] params = {	1, 
						   	1};
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_ReadEPC,
								params,
								null),_reader.isBtInterface(),false);
		
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** 
	 * Low level function to read all PC+EPC codes in FieldOfView and the corresponding antenna number.
	 *  
	 * @param _reader the reader with the communication informations
	 * @return the raw response data, or null on result code 36
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpc_Bytes(CommunicationInterface _reader) throws MssException{
		byte[] params = {	9,
						  	1, 
						  	1};
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_ReadEPC,
								params,
								null),_reader.isBtInterface(),false);
		
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** 
	 * Low level function to read all PC+EPC codes with the corresponding antenna number and RSSI.
	 *  
	 * @param _reader the reader with the communication informations
	 * @return the raw response data, or null on result code 36
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _reader) throws MssException{
		byte[] params = {	9,
							1, 
							5};
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_ReadEPC,
								params,
								null),_reader.isBtInterface(),false);
		
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** 
	 * Low level function to read all tag codes matching a specific mask from the FieldOfView
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _maskBank memory sector from where the MaskBits are loaded (To use with isoMode)
	 * @param _maskOffset Offset for the mask set (To use with isoMode)
	 * @param _maskLength length in bytes of the mask set; 0: ignore mask; (To use with isoMode)
	 * @param _maskData Mask bits as a byte array; null: ignore mask; (To use with isoMode)
	 * @return the raw response data, or null on result code 36
	 * @throws MssException
	 */
	public static byte[] readEPCCodes_Bytes(CommunicationInterface _reader,	byte _maskBank, int _maskOffset, byte _maskLength, byte[] _maskData) throws MssException {
		byte []params = {	1
						  ,	8};
		
		byte[] maskData = EpcMaskHelper.getEpcFilterBytes(_maskBank, _maskOffset, _maskLength, _maskData);
		
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_ReadEPC,
								params,
								maskData),_reader.isBtInterface(),false);
		
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** 
	 * Low level function to read all PC+EPC codes matching a specific mask from the FieldOfView
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _maskBank memory sector from where the MaskBits are loaded (To use with isoMode)
	 * @param _maskOffset Offset for the mask set (To use with isoMode)
	 * @param _maskLength length in bytes of the mask set; 0: ignore mask; (To use with isoMode)
	 * @param _maskData Mask bits as a byte array; null: ignore mask; (To use with isoMode)
	 * @return the raw response data, or null on result code 36
	 * @throws MssException
	 */
	public static byte[] readEpc_PcEpc_Bytes(	CommunicationInterface _reader,
												byte _maskBank, int _maskOffset, byte _maskLength, 
												byte[] _maskData) throws MssException {
		byte []params = {	1,
						  	9};
		
		byte[] maskData = EpcMaskHelper.getEpcFilterBytes(_maskBank, _maskOffset, _maskLength, _maskData);
		
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_ReadEPC,
								params,
								maskData),_reader.isBtInterface(),false);
		
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** 
	 * Low level function to read all PC+EPC codes matching a specific mask and the corresponding antenna number
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _maskBank memory sector from where the MaskBits are loaded (To use with isoMode)
	 * @param _maskOffset Offset for the mask set (To use with isoMode)
	 * @param _maskLength length in bytes of the mask set; 0: ignore mask; (To use with isoMode)
	 * @param _maskData Mask bits as a byte array; null: ignore mask; (To use with isoMode)
	 * @return the raw response data, or null on result code 36
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpc_Bytes(	CommunicationInterface _reader,
														  byte _maskBank, int _maskOffset, byte _maskLength, 
														  byte[] _maskData) throws MssException {
		byte []params = {	9,
							1,
						  	9};
		
		byte[] maskData = EpcMaskHelper.getEpcFilterBytes(_maskBank, _maskOffset, _maskLength, _maskData);
		
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_ReadEPC,
								params,
								maskData),_reader.isBtInterface(),false);
		
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** 
	 * Low level function to read all PC+EPC codes matching a specific mask with the corresponding antenna number and RSSI value from the FieldOfView
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _maskBank memory sector from where the MaskBits are loaded (To use with isoMode)
	 * @param _maskOffset Offset for the mask set (To use with isoMode)
	 * @param _maskLength length in bytes of the mask set; 0: ignore mask; (To use with isoMode)
	 * @param _maskData Mask bits as a byte array; null: ignore mask; (To use with isoMode)
	 * @return the raw response data, or null on result code 36
	 * @throws MssException
	 */
	public static byte[] readEpc_AntennaPcEpcRssi_Bytes(CommunicationInterface _reader,
															  byte _maskBank, int _maskOffset, byte _maskLength, 
															  byte[] _maskData) throws MssException {
		byte []params = {	9,
							1,
							13};
		
		byte[] maskData = EpcMaskHelper.getEpcFilterBytes(_maskBank, _maskOffset, _maskLength, _maskData);
		
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_ReadEPC,
								params,
								maskData),_reader.isBtInterface(),false);
		
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** Returns words from tag memory bank (16-bit words, starting with MSB, Offset specified in number of words)
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _memoryBank Memory Bank of the tag
	 * @param _offset Offset of the starting address
	 * @param _wordLength WordLength = number of words to read, starting at specified offset
	 * @param _epc The EPC code of the target tag. null: don't use EPC selection
	 * @return Returns requested data words without return value, or null on result code 36
	 * @throws MssException
	 */
	public static byte[] readWords(CommunicationInterface _reader, int _memoryBank, int _offset, int _wordLength, byte[] _epc) throws MssException{
		// The word offset is sent as three big-endian bytes and the word count as one byte. Higher
		// bits are dropped. Example: offset 0x012345 is sent as 01 23 45.
		byte[] params = {	1,
							(byte)_memoryBank,
							(byte)(_offset>>16),
							(byte)(_offset>>8),
							(byte)_offset,
							(byte)_wordLength};
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_ReadWords,
								params,
								_epc),_reader.isBtInterface(),false);
		
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** Write one Word (16 bit)
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _memoryBank Memory Bank of the tag
	 * @param _offset Offset of the starting address
	 * @param _word the 2 bytes to write
	 * @param _epc The EPC code of the target tag. null: don't use EPC selection
	 * @return true on success, else false.
	 * @throws MssException
	 */
	public static boolean writeWord(CommunicationInterface _reader, 
			int _memoryBank, 
			int _offset, 
			byte[] _word, 
			byte[] _epc) throws MssException{
		// Only _word[0] and _word[1] are sent, and _word must hold at least two bytes.
		byte[] params = {	0,
					  		(byte)_memoryBank,
							(byte)(_offset>>16),
							(byte)(_offset>>8),
							(byte)_offset,
							_word[0],
							_word[1]};
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
								(byte)48,
								CMDList_v4.UHF_WriteWord,
								params,
								_epc),_reader.isBtInterface(),false);
		
		if(receivedData == null){
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return true;
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				// Result code 36 gives false here instead of null.
				return false;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** Execute a direct command on a directly accessed tag. All returning data of the tag is returned.
	* 
	* @param _reader the reader with the communication informations
	* @param _subCommand Sub command code, specific to the directly accessed transponder
	* @param _data data, specific for each sub command, at most 31 bytes. null: if no data is needed
	* @return the response data, or null on result code 36
	* @throws MssException 
	*/
	public static byte[] executeDirectCommand(
			CommunicationInterface _reader, 
			byte _subCommand, 
			byte[] _data) throws MssException {
		
		// This check runs before anything is sent. null data is allowed and sends no data bytes.
		if(_data != null && _data.length > 31) {
			throw new IllegalArgumentException("CMD Data cannot be longer than 31 bytes");
		}
		
		byte[] params = {	0, 
							_subCommand };
		byte[] receivedData = _reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
									(byte)48,
									CMDList_v4.UHF_ISO18000_6C_Direct,
									params,
									_data),_reader.isBtInterface(),false);
		
		if(receivedData == null) {
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){
				return RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	
	/**
	 * Reads the temperature of a sensor tag. The value is added as "T = " in °C.
	 * 
	 * @param reader the reader with the communication informations
	 * @param _transponderType sensor type 1, 2, 3 or 4; 0: the types are tried one after another on successive calls
	 * @param _antennaUII the UII of the target tag
	 * @return the sensor information, or null if the type is unknown or on result code 36
	 * @throws MssException 
	 */
	public static TELIDSensorInfo readTemperature(	CommunicationInterface reader,
									byte _transponderType, byte[] _antennaUII) throws MssException{
		
		// Auto mode keeps its state in the static sensorType, shared by every caller of this
		// class. A successful read keeps the current type for the next call. A null result or an
		// exception moves to the next type, wrapping 1→2→3→4→1. The recursive call always passes
		// 1..4, so it never re-enters this branch.
		if(_transponderType == 0) {
			// Automatic mode: on failure the next sensor type is used for the next call
			try {
				TELIDSensorInfo sensorInfo = readTemperature(reader, sensorType, _antennaUII);
				// The && short-circuits, so the type advances only when the read returned null,
				// not when it succeeded.
				if(sensorInfo == null && ++sensorType > 4) {
					sensorType = 1;
				}
				return sensorInfo;
			}
			catch(MssException e) {
				if(++sensorType > 4) {
					sensorType = 1;
				}
				throw e;
			}
		}
		
		byte[] params;
		
		// Types 2 and 4 send one extra zero byte after the type. Types 1 and 3 send the type
		// alone.
		switch (_transponderType) {
		case 1:
			params = new byte[]{	1, 
									_transponderType };
			break;
		case 2:
			params = new byte[]{	1, 
									_transponderType,
									0x00 };
			break;
		case 3:
			params = new byte[]{	1, 
									_transponderType };
			break;
		case 4:
			params = new byte[]{	1, 
					_transponderType,
					0x00 };
			break;
		default:
			// Any type other than 0..4, negative values included, returns null without sending
			// anything to the reader.
			return null;
		}
		
		byte[] receivedData = reader.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend(
											(byte)48,
											CMDList_v4.UHF_ReadTemperature,
											params,
											_antennaUII),reader.isBtInterface(),false);
		if(receivedData == null) {
			throw new CommunicationException();
		}else{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 0){

				TELIDSensorInfo sensorInfo = new TELIDSensorInfo(HelperFunctions.from6bitASCII_ToASCII(_antennaUII, 0));
				double tempDouble;
				long tempLong;
				int sign = 1;
				byte[] receivedBytes = RFIDFunctions_v4.mProtocol_v4.getDataBytes(receivedData);
				// The first two data bytes form a big-endian 16-bit raw value. Example: bytes
				// 0x01, 0x64 give 0x0164. A reply with fewer than two data bytes throws here.
				tempLong = (long)((receivedBytes[0] & 0xFF) << 8) | (receivedBytes[1] & 0xFF);

				switch (_transponderType) {
				case 1:
					if(tempLong == 0x100){
						throw new WrongParameterException("Measurement error from sensor");
					}
					// check 'measurement error' bit
					if((tempLong & 0x8000) != 0){
						throw new WrongParameterException("Measurement error from sensor");
					}
					// negative value: take the magnitude of the 9 bit two's complement
					if((tempLong & 0x100) > 0){
						// Type 1 data is a 9-bit two's complement value in quarter degrees.
						// Setting every bit above bit 8 and negating gives the magnitude. Example:
						// raw 0x1FC negates to a low 9 bits of 4, so 4>>2 = 1 and 0*0.25, giving
						// -1.0 °C.
						tempLong = ~(0xFFFFFE00L | tempLong) + 1;
						sign = -1;
					}
					// Bits 8..2 give whole degrees and bits 1..0 give quarters. Example: raw 0x065
					// gives 25 + 1*0.25 = 25.25 °C.
					tempDouble = sign * (((tempLong & 0x1FF) >> 2) + (tempLong & 0x3) * 0.25);
					break;

				case 2:
					// Type 2 uses only the low 10 bits, at 0.18 per step with an offset of -89.3.
					// Example: raw 500 gives 90.0 - 89.3 = 0.7 °C.
					tempDouble = ((tempLong & 0x3FF) * 0.18) + -89.3;
					break;

				case 3:
					// Check Standard/Extended
					if((tempLong & 0x1) != 0){
						throw new WrongParameterException("Requested STANDARD. Received EXTENDED");				
					}
					// signed 12 bit value
					if((tempLong & 0x8000) != 0){
						tempLong = ((tempLong >> 4) & 0x7FF) - 2048;
					}else{
						tempLong = tempLong >> 4;
					}
					tempDouble = tempLong*0.0625;
					break;

				case 4:
					// Check Standard/Extended
					if((tempLong & 0x1) != 0x1){
						throw new WrongParameterException("Requested EXTENDED. Received STANDARD");				
					}
					// signed 13 bit value
					if((tempLong & 0x8000) != 0){
						tempLong = ((tempLong >> 3) & 0xFFF) - 4096;
					}else{
						tempLong = tempLong >> 3;
					}
					tempDouble = tempLong*0.0625;
					break;

				default:
					throw new WrongParameterException("Sensor not supported");
				}
				// truncate to one decimal place
				int intDouble = (int)(tempDouble*10);
				sensorInfo.addSensorValue("T = ", intDouble/10.0 , "\u00b0C");
				return sensorInfo;

			}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData) == 36) {
				return null;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(receivedData));
			}
		}
	}
	
	/** Read user bytes with an offset.
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _epc The EPC code of the target tag. Required
	 * @param _memoryBank Memory Bank of the tag
	 * @param _offset Offset of the starting byte address
	 * @param _amountBytes AmountBytes to read
	 * @return the requested bytes if successful, else null
	 * @throws MssException
	 */
	public static byte[] readBytes(
			CommunicationInterface _reader, 
			byte[] _epc, 
			int _memoryBank, 
			int _offset, 
			int _amountBytes) throws MssException{
		
		byte[] result = new byte[_amountBytes];
		boolean epcExists = false;
		
		// The target EPC must show up in an unmasked inventory, compared byte by byte with equal
		// length. Otherwise nothing is read and WrongParameterException is thrown.
		for(byte[] currTag : readEPCCodes(_reader)) {
			if(currTag.length == _epc.length) {
				epcExists = true;
				for(int i=0;i<currTag.length;i++) {
					if(currTag[i] != _epc[i]){
						epcExists = false;
						break;
					}
				}
				if(epcExists) {
					break;
				}
			}
		}
		if(!epcExists){
			throw new WrongParameterException("Wrong EPC");
		}
		
		// indexLSB is 1 for an odd start offset and 0 for an even one. It is the number of leading
		// bytes to drop from the word-aligned read.
		int indexLSB = (_offset % 2);
		int wordNumSpaceToAdd = 0;
		int wordsToRead = 0;
		byte[] buffer = null;
		
		// Up to 64 bytes are read with one readWords call. Example: offset 5 and 4 bytes give
		// (4+1)/2 = 2, rounded up to 3 words from word 2. That covers bytes 4..9; byte 4 is
		// dropped, bytes 5..8 are kept and byte 9 is ignored.
		if(_amountBytes<=64) {
			
			wordNumSpaceToAdd = indexLSB != 0 ? 1 : 0;
			
			wordsToRead = (_amountBytes+wordNumSpaceToAdd) / 2;
			if(((_amountBytes+wordNumSpaceToAdd) % 2) != 0) {
				wordsToRead++;
			}
			
			buffer = readWords(_reader, _memoryBank, _offset/2, wordsToRead, _epc);
			// A null from readWords (result code 36) makes the whole read return null, and partial
			// data is discarded.
			if(buffer == null) return null;
			for(int s=0,t=0;s<buffer.length;s++) {
				if(indexLSB>0) {
					indexLSB--;
				}else{
					// This guard drops the padding byte read when the aligned range ends past the
					// last requested byte.
					if(t<_amountBytes)
						result[t] = buffer[s];
					t++;
				}
			}
			
		}else{
			
			wordNumSpaceToAdd = indexLSB != 0 ? 1 : 0;
			
			// Here wordsToRead counts 64-byte blocks, not words. All blocks but the last are read
			// as 32 words each.
			wordsToRead = (_amountBytes+wordNumSpaceToAdd) / 64;
			if(((_amountBytes+wordNumSpaceToAdd) % 64) != 0) {
				wordsToRead++;
			}
			
			int dataPos = 0;
			int wordCounter = _offset/2;
			for(int i=0;i<wordsToRead-1;i++,wordCounter+=32){
				buffer = readWords(_reader, _memoryBank, wordCounter, 32, _epc) ;
				if(buffer == null) return null;
				for(int s=0;s<buffer.length;s++) {
					if(indexLSB>0) {
						indexLSB--;
					}else{
						if(dataPos<_amountBytes)
							result[dataPos] = buffer[s];
						dataPos++;
					}
				}
			}

			// remaining bytes after the full 64 byte blocks
			int restBytes = (_amountBytes+wordNumSpaceToAdd) - ((wordsToRead-1)<<6);
			int restWords = restBytes / 2;
			if((restBytes % 2) != 0) {
				restWords++;
			}
			buffer = readWords(	_reader, 
								_memoryBank, 
								wordCounter, 
								restWords, 
								_epc);
			if(buffer == null) return null;
			
			for(int s=0;s<buffer.length;s++) {
				if(indexLSB>0) {
					indexLSB--;
				}else{
					if(dataPos<_amountBytes)
						result[dataPos] = buffer[s];
					dataPos++;
				}
			}
		}
		
		return result;
	}

	/** Read user bytes with an offset secure mode
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _epc The EPC code of the target tag. Required
	 * @param _memoryBank Memory Bank of the tag
	 * @param _offset Offset of the starting byte address
	 * @param _amountBytes AmountBytes to read
	 * @param _accessPassword 4byte access passwordcode
	 * @return the requested bytes if successful, else null
	 * @throws MssException
	 */
	public static byte[] readBytes_secure(
			CommunicationInterface _reader, 
			byte[] _epc, 
			int _memoryBank,
			int _offset,
			int _amountBytes,
			byte[] _accessPassword) throws MssException{
		
		byte[] result = new byte[_amountBytes];
		byte[] buffer = null;
		int wordsToRead = 0;
		int indexLSB;
		
		try {
			// Sub command 0 is sent with the EPC as data. The first two bytes of its reply are put
			// in front of every later sub command in this sequence. From here on, every exit sends
			// sub command 1 whose failure is only logged, then throws, returns null or returns the
			// result.
			buffer = executeDirectCommand(_reader, (byte)0, _epc);
		}
		catch(Exception e) {
			try {
				executeDirectCommand(_reader, (byte)1, null);
			} catch (Exception ignore) {
				InternalDev.devLog(ignore);
			}
			throw e;
		}
		if(buffer != null){
			// The password step runs only when a password is given, and only its first four bytes
			// are sent. Its reply replaces buffer, so later commands use the two leading bytes of
			// that reply.
			if(_accessPassword != null){
				try {
					buffer = executeDirectCommand(_reader, 
							(byte)0xA3, 
							new byte[]{buffer[0],buffer[1],_accessPassword[0],_accessPassword[1],_accessPassword[2],_accessPassword[3]});
				}
				catch(Exception e) {
					try {
						executeDirectCommand(_reader, (byte)1, null);
					} catch (Exception ignore) {
						InternalDev.devLog(ignore);
					}
					throw e;
				}
			}
			if(buffer != null){
				try {
					indexLSB = (_offset % 2)!=0 ? _offset % 2 : 0;
					int wordNumToAdd = 0;
					
					// The read command holds the two leading reply bytes, the bank, a 4-byte
					// big-endian word offset and a 2-byte big-endian word count. The zeros here
					// are filled in per chunk.
					byte[] readCommand = {
							buffer[0],
							buffer[1],
							(byte)_memoryBank,
							0x00,
							0x00,
							0x00,
							0x00,
							0x00,
							0x00};
					if(_amountBytes<=64) {
						
						wordNumToAdd = indexLSB != 0 ? 1 : 0;
						
						wordsToRead = (_amountBytes+wordNumToAdd) / 2;
						if(((_amountBytes+wordNumToAdd) % 2) != 0) {
							wordsToRead++;
						}
						
						readCommand[3] = (byte)((_offset/2)>>24);
						readCommand[4] = (byte)((_offset/2)>>16);
						readCommand[5] = (byte)((_offset/2)>>8);
						readCommand[6] = (byte)(_offset/2);
						readCommand[7] = (byte)(wordsToRead>>8);
						readCommand[8] = (byte)wordsToRead;
						
						try {
							buffer = executeDirectCommand(_reader, (byte)0xA1, readCommand);
						}
						catch(Exception e) {
							try {
								executeDirectCommand(_reader, (byte)1, null);
							} catch (Exception ignore) {
								InternalDev.devLog(ignore);
							}
							throw e;
						}
						if(buffer == null) {
							try {
								executeDirectCommand(_reader, (byte)1, null);
							} catch (Exception ignore) {
								InternalDev.devLog(ignore);
							}
							return null;
						}
						// Memory data in the reply starts after two leading bytes. The extra
						// indexLSB byte skips the even byte that precedes an odd start offset.
						System.arraycopy(buffer, 2+indexLSB, result, 0, _amountBytes);
					}else{
						
						wordNumToAdd = indexLSB != 0 ? 1 : 0;
						
						wordsToRead = (_amountBytes+wordNumToAdd) / 64;
						if(((_amountBytes+wordNumToAdd) % 64) != 0) {
							wordsToRead++;
						}
						int dataPos = 0;
						int wordCounter = _offset/2;
						// Each full chunk asks for 0x20 = 32 words (64 bytes). Only the first
						// chunk needs the odd-offset skip, so indexLSB is cleared after it.
						for(int i=0;i<wordsToRead-1;i++,wordCounter+=32){
							readCommand[3] = (byte)(wordCounter>>24);
							readCommand[4] = (byte)(wordCounter>>16);
							readCommand[5] = (byte)(wordCounter>>8);
							readCommand[6] = (byte)(wordCounter);
							readCommand[7] = 0x0;
							readCommand[8] = 0x20;
							try {
								buffer = executeDirectCommand(_reader, (byte)0xA1, readCommand);
							}
							catch(Exception e) {
								try {
									executeDirectCommand(_reader, (byte)1, null);
								} catch (Exception ignore) {
									InternalDev.devLog(ignore);
								}
								throw e;
							}
							if(buffer == null) {
								try {
									executeDirectCommand(_reader, (byte)1, null);
								} catch (Exception ignore) {
									InternalDev.devLog(ignore);
								}
								return null;
							}
							System.arraycopy(buffer, 2+indexLSB, result, dataPos, 64-indexLSB);
							dataPos += 64-indexLSB;
							if(indexLSB>0) {
								indexLSB = 0;
							}
						}
						
						readCommand[3] = (byte)(wordCounter>>24);
						readCommand[4] = (byte)(wordCounter>>16);
						readCommand[5] = (byte)(wordCounter>>8);
						readCommand[6] = (byte)(wordCounter);
						// remaining bytes after the full 64 byte blocks
						int restBytes = (_amountBytes+wordNumToAdd) - ((wordsToRead-1)<<6);
						wordsToRead = restBytes / 2;
						if((restBytes % 2) != 0) {
							wordsToRead++;
						}
						readCommand[7] = (byte)(wordsToRead>>8);
						readCommand[8] = (byte)(wordsToRead);
						try {
							buffer = executeDirectCommand(_reader, (byte)0xA1, readCommand);
						}
						catch(Exception e) {
							// In the last chunk an exception is logged and turned into a null
							// return, unlike the earlier chunks, which rethrow.
							InternalDev.devLog(e);
							buffer = null;
						}
						if(buffer == null) {
							try {
								executeDirectCommand(_reader, (byte)1, null);
							} 
							catch (Exception e) {
								InternalDev.devLog(e);
							}
							return null;
						}
						System.arraycopy(buffer, 2+indexLSB, result, dataPos, _amountBytes - dataPos);
					}
				}
				catch(Exception e) {
					try {
						executeDirectCommand(_reader, (byte)1, null);
					} 
					catch (Exception e1) {
						InternalDev.devLog(e1);
					}
					throw e;
				}
				try {
					executeDirectCommand(_reader, (byte)1, null);
				}
				catch(Exception e) {
					InternalDev.devLog(e);
				}
				return result;
			}
			try {
				executeDirectCommand(_reader, (byte)1, null);
			}
			catch(Exception e) {
				InternalDev.devLog(e);
			}
			// A null reply from the password step ends in CommunicationException. A null reply
			// from sub command 0 ends in WrongParameterException("Wrong EPC").
			throw new CommunicationException();
		}
		try {
			executeDirectCommand(_reader, (byte)1, null);
		}
		catch(Exception e) {
			InternalDev.devLog(e);
		}
		throw new WrongParameterException("Wrong EPC");
	}
	
	/** Writes byte code by byte coded without access password
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _epc The EPC code of the target tag. Required
	 * @param _memoryBank Memory Bank of the tag
	 * @param _offset Offset of the starting byte address
	 * @param _writeData the byte code to write
	 * @param _lock must be false; true is not supported
	 * @return true if succeed
	 * @throws MssException 
	 */
	public static boolean writeBytes(
			CommunicationInterface _reader, 
			byte[] _epc, 
			int _memoryBank, 
			int _offset, 
			byte[] _writeData,
			boolean _lock) throws MssException{
		// true is rejected before any reader access.
		if(_lock){
			throw new WrongParameterException("Lock not supported.");
		}
		
		int dataAmount = _writeData.length;
		boolean epcExists = false;
		
		// As in readBytes, the tag must appear in an inventory before anything is written.
		for(byte[] currTag : readEPCCodes(_reader)) {
			if(currTag.length == _epc.length) {
				epcExists = true;
				for(int i=0;i<currTag.length;i++) {
					if(currTag[i] != _epc[i]){
						epcExists = false;
						break;
					}
				}
				if(epcExists) {
					break;
				}
			}
		}
		if(!epcExists){
			throw new WrongParameterException("Wrong EPC");
		}
		
		// Writes are done in whole words, so an odd start offset first reads the preceding byte.
		// It prepends that byte and moves the offset down to the word boundary. Example: offset 5
		// reads byte 4 and then writes from offset 4.
		if(_offset%2 != 0) {
			int alignedOffset = _offset / 2<<1;
			// read missing 1 byte
			byte[] tmp = readBytes(_reader, _epc, _memoryBank, alignedOffset, _offset - alignedOffset);
			if(tmp == null){
				return false;
			}else {
				dataAmount = _writeData.length + tmp.length;
				byte[] result = new byte[dataAmount];
				System.arraycopy(tmp, 0, result, 0, tmp.length);
				System.arraycopy(_writeData, 0, result, tmp.length, _writeData.length);
				_writeData = result; // writedata
				_offset = alignedOffset; // new offset starts at the word boundary
			}
		}
		if(dataAmount%2 != 0) {
			// append one byte
			int stopByte = dataAmount/2+1<<1; // makes even
			byte[] tmp = readBytes(_reader, _epc, _memoryBank, _offset + dataAmount, stopByte - dataAmount);
			if(tmp == null){
				return false;
			}else {
				dataAmount = stopByte;
				byte[] result = new byte[dataAmount];
				System.arraycopy(_writeData, 0, result, 0, _writeData.length);
				System.arraycopy(tmp, 0, result, _writeData.length, tmp.length);
				_writeData = result;
			}
		}
		
		int wordCounter = _offset/2;
		byte[] data = new byte[2];
		int i = 0;
		
		// One word is written per call. The first failure returns false, and words already written
		// stay on the tag.
		do {
			for(int k=0;k<2;i++,k++) {
				if(i<_writeData.length)
					data[k] = _writeData[i];
				else
					data[k] = 0;
			}
			if(!writeWord(_reader, _memoryBank, wordCounter, data, _epc)){
				return false;
			}
			wordCounter++;
		}while(i<dataAmount);
		return true;
	}


	/** Writes byte code by byte coded secured
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _epc The EPC code of the target tag
	 * @param _memoryBank Memory Bank of the tag
	 * @param _offset Offset of the starting byte address
	 * @param _writeData the byte code to write
	 * @param _accessPassword 4byte access passwordcode
	 * @return true if succeed
	 * @throws MssException 
	 */
	public static boolean writeBytes_secure(
			CommunicationInterface _reader, 
			byte[] _epc, 
			int _memoryBank, 
			int _offset, 
			byte[] _writeData,
			byte[] _accessPassword) throws MssException{

		int dataAmount = _writeData.length;
		byte[] buffer = null;

		try {
			buffer = executeDirectCommand(_reader, (byte)0, _epc);
		}
		catch(Exception e) {
			try {
				executeDirectCommand(_reader, (byte)1, null);
			} catch (Exception ignore) {
				InternalDev.devLog(ignore);
			}
			throw e;
		}
		if(buffer != null){
			if(_accessPassword != null){
				try {
					buffer = executeDirectCommand(_reader, 
							(byte)0xA3, 
							new byte[]{buffer[0],buffer[1],_accessPassword[0],_accessPassword[1],_accessPassword[2],_accessPassword[3]});
				}
				catch(Exception e) {
					try {
						executeDirectCommand(_reader, (byte)1, null);
					} catch (Exception ignore) {
						InternalDev.devLog(ignore);
					}
					throw e;
				}
			}
			if(buffer != null){
				try {
					byte[] readCommand = {
							buffer[0],
							buffer[1],
							(byte)_memoryBank,
							0x00,
							0x00,
							0x00,
							0x00,
							0x00,
							0x01};
					// This reads the single word containing the odd offset. reply[2] is the even
					// byte before it. Example: offset 5 reads word 2 (bytes 4,5) and prepends byte
					// 4.
					if(_offset%2 != 0) {
						int alignedOffset = _offset / 2<<1;
						// read missing 1 byte
						readCommand[3] = (byte)(_offset/2>>24);
						readCommand[4] = (byte)(_offset/2>>16);
						readCommand[5] = (byte)(_offset/2>>8);
						readCommand[6] = (byte)(_offset/2);
						try {
							buffer = executeDirectCommand(_reader, (byte)0xA1, readCommand);
						}
						catch(Exception e) {
							try {
								executeDirectCommand(_reader, (byte)1, null);
							} catch (Exception ignore) {
								InternalDev.devLog(ignore);
							}
							throw e;
						}
						if(buffer == null){
							try {
								executeDirectCommand(_reader, (byte)1, null);
							} catch (Exception ignore) {
								InternalDev.devLog(ignore);
							}
							return false;
						}else {
							dataAmount = _writeData.length + 1;
							byte[] result = new byte[dataAmount];
							System.arraycopy(buffer, 2, result, 0, 1);
							System.arraycopy(_writeData, 0, result, 1, _writeData.length);
							_writeData = result; // writedata
							_offset = alignedOffset; // new offset starts at the word boundary
						}
					}
					if(dataAmount%2 != 0) {
						// append one byte
						int stopByte = dataAmount/2+1<<1; // makes even
						// This reads the word holding the last written byte. reply[3] is its
						// second byte, which is appended. Example: offset 4 with 5 bytes reads
						// word 4 (bytes 8,9) and appends byte 9.
						readCommand[3] = (byte)((_offset+dataAmount)/2>>24);
						readCommand[4] = (byte)((_offset+dataAmount)/2>>16);
						readCommand[5] = (byte)((_offset+dataAmount)/2>>8);
						readCommand[6] = (byte)((_offset+dataAmount)/2);
						try {
							buffer = executeDirectCommand(_reader, (byte)0xA1, readCommand);
						}
						catch(Exception e) {
							try {
								executeDirectCommand(_reader, (byte)1, null);
							} catch (Exception ignore) {
								InternalDev.devLog(ignore);
							}
							throw e;
						}
						if(buffer == null){
							try {
								executeDirectCommand(_reader, (byte)1, null);
							} 
							catch (Exception e) {
								InternalDev.devLog(e);
							}
							return false;
						}else {
							dataAmount = stopByte;
							byte[] result = new byte[dataAmount];
							System.arraycopy(_writeData, 0, result, 0, _writeData.length);
							System.arraycopy(buffer, 3, result, _writeData.length, 1);
							_writeData = result;
						}
					}
					int wordCounter = _offset/2;
					int writeCounter = 0;
					// The write command holds two leading reply bytes, the bank, a 4-byte
					// big-endian word address, two data bytes and a trailing 0x01.
					readCommand = new byte[]{buffer[0],buffer[1],(byte)_memoryBank,0x00,0x00,0x00,0x00,0x00,0x00,0x01};
					do {
						readCommand[3] = (byte)(wordCounter>>24);
						readCommand[4] = (byte)(wordCounter>>16);
						readCommand[5] = (byte)(wordCounter>>8);
						readCommand[6] = (byte)(wordCounter);
						if(writeCounter<_writeData.length)
							readCommand[7] = _writeData[writeCounter];
						else
							readCommand[7] = 0;
						writeCounter++;
						if(writeCounter<_writeData.length)
							readCommand[8] = _writeData[writeCounter];
						else
							readCommand[8] = 0;
						writeCounter++;
						try {
							buffer = executeDirectCommand(_reader, (byte)0xA2, readCommand);
						}
						catch(Exception e) {
							// A failed word write is logged and reported as false rather than
							// thrown. Earlier words stay written.
							InternalDev.devLog(e);
							buffer = null;
						}
						if(buffer == null){
							try {
								executeDirectCommand(_reader, (byte)1, null);
							} 
							catch (Exception e) {
								InternalDev.devLog(e);
							}
							return false;
						}
						wordCounter++;
					}while(writeCounter<_writeData.length);
				}
				catch(Exception e) {
					try {
						executeDirectCommand(_reader, (byte)1, null);
					} catch (Exception e1) {
						InternalDev.devLog(e1);
					}
					throw e;
				}
				try {
					executeDirectCommand(_reader, (byte)1, null);
				} catch (Exception e) {
					InternalDev.devLog(e);
				}
				return true;
			}
			try {
				executeDirectCommand(_reader, (byte)1, null);
			} catch (Exception e) {
				InternalDev.devLog(e);
			}
			throw new CommunicationException();
		}
		try {
			executeDirectCommand(_reader, (byte)1, null);
		}
		catch(Exception e) {
			InternalDev.devLog(e);
		}
		throw new WrongParameterException("Wrong EPC");
	}
	
	/** Lock memory cells according to ISO18000-6C Lock sequence
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _epc the tag code
	 * @param _predefinedKillPasswordLocked 2 bit lock value
	 * @param _predefinedAccessPasswordLocked 2 bit lock value
	 * @param _predefinedEpcLocked 2 bit lock value
	 * @param _predefinedTidLocked 2 bit lock value
	 * @param _predefinedUserLocked 2 bit lock value
	 * @param _predefinedKillPasswordSecure 2 bit lock value
	 * @param _predefinedAccessPasswordSecure 2 bit lock value
	 * @param _predefinedEpcSecure 2 bit lock value
	 * @param _predefinedTidSecure 2 bit lock value
	 * @param _predefinedUserSecure 2 bit lock value
	 * @param _accessPassword 4byte access passwordcode
	 * @return true if succeed
	 * @throws MssException
	 */
	public static boolean lock_secure(
			CommunicationInterface _reader, 
			byte[] _epc, 
			int _predefinedKillPasswordLocked, 
			int _predefinedAccessPasswordLocked, 
			int _predefinedEpcLocked, 
			int _predefinedTidLocked, 
			int _predefinedUserLocked,
			int _predefinedKillPasswordSecure,
			int _predefinedAccessPasswordSecure,
			int _predefinedEpcSecure,
			int _predefinedTidSecure,
			int _predefinedUserSecure,
			byte[] _accessPassword) throws MssException{
		
		return lock_secure(_reader, 
						_epc, 
				new byte[]{(byte)((_predefinedKillPasswordLocked&0x3)<<6 | (_predefinedEpcLocked&0x3)<<4 | (_predefinedUserLocked&0x3)<<2 | (_predefinedAccessPasswordSecure&0x3)<<0),
						(byte)((_predefinedTidSecure&0x3)<<6 | (_predefinedAccessPasswordLocked&0x3)<<4 | (_predefinedTidLocked&0x3)<<2 | (_predefinedKillPasswordSecure&0x3)<<0),
						(byte)((_predefinedEpcSecure&0x3)<<6 | (_predefinedUserSecure&0x3)<<4)},
						_accessPassword);
	}
	
	/** Lock memory cells according to ISO18000-6C Lock sequence
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _epc the tag code
	 * @param _lockBits the 3 lock bytes
	 * @param _accessPassword 4byte access passwordcode
	 * @return true if succeed
	 * @throws MssException
	 */
	public static boolean lock_secure(
			CommunicationInterface _reader, 
			byte[] _epc, 
			byte[] _lockBits,
			byte[] _accessPassword) throws MssException{
		
		byte[] receivedData = null;
		
		try {
			receivedData = executeDirectCommand(_reader, (byte)0, _epc);
		}
		catch(Exception e) {
			try {
				executeDirectCommand(_reader, (byte)1, null);
			} catch (Exception ignore) {
				InternalDev.devLog(ignore);
			}
			throw e;
		}
		
		if(receivedData != null) {
			if(_accessPassword != null){
				try {
					receivedData = executeDirectCommand(_reader, 
							(byte)0xA3, 
							new byte[]{receivedData[0],receivedData[1],_accessPassword[0],_accessPassword[1],_accessPassword[2],_accessPassword[3]});
				}
				catch(Exception e) {
					try {
						executeDirectCommand(_reader, (byte)1, null);
					} catch (Exception ignore) {
						InternalDev.devLog(ignore);
					}
					throw e;
				}
			}
			if(receivedData != null){
				byte[] params = new byte[]{
						receivedData[0],
						receivedData[1],
						_lockBits[0],
						_lockBits[1],
						_lockBits[2]};
				
				try{
					receivedData = executeDirectCommand(_reader, (byte)0xA4, params);
				}catch(Exception e){
					try {
						executeDirectCommand(_reader, (byte)1, null);
					} catch (Exception ignore) {
						InternalDev.devLog(ignore);
					}
					throw e;
				}finally{
					try {
						executeDirectCommand(_reader, (byte)1, null);
					} catch (Exception ignore) {
						InternalDev.devLog(ignore);
					}
				}
				// Result code 36 on the lock step gives false. Any other reader error is thrown.
				return receivedData != null;
			}
			try {
				executeDirectCommand(_reader, (byte)1, null);
			} 
			catch (Exception e) {
				InternalDev.devLog(e);
			}
			throw new CommunicationException();
		}
		try {
			executeDirectCommand(_reader, (byte)1, null);
		} 
		catch (Exception e) {
			InternalDev.devLog(e);
		}
		throw new WrongParameterException("Wrong EPC");
	}
	
	/** Kill the tag with Epc code 'TagCode' with 4 byte KillPassword 'KillPassword'
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _epc the tag code
	 * @param _killPassword 4byte kill passwordcode
	 * @return true if succeed
	 * @throws MssException 
	 */
	public static boolean kill(
			CommunicationInterface _reader, 
			byte[] _epc, 
			byte[] _killPassword) throws MssException{
		
		byte[] receivedData = null;
		
		// A kill password that is null or not exactly four bytes is rejected before anything is
		// sent to the reader.
		if(_killPassword == null){
			throw new WrongParameterException("_killPassword");
		}
		if(_killPassword.length != 4){
			throw new WrongParameterException("_killPassword");
		}
		
		try {
			receivedData = executeDirectCommand(_reader, (byte)0, _epc);
		}
		catch(Exception e) {
			try {
				executeDirectCommand(_reader, (byte)1, null);
			} catch (Exception ignore) {
				InternalDev.devLog(ignore);
			}
			throw e;
		}
		
		if(receivedData != null) {
			// Kill uses no password step. The kill password follows the two leading reply bytes
			// directly, with a trailing 0.
			byte[] params = new byte[]{	receivedData[0],
					receivedData[1],
					_killPassword[0],
					_killPassword[1],
					_killPassword[2],
					_killPassword[3],
					0};
			
			try{
				receivedData = executeDirectCommand(_reader, (byte)0xA5, params);
			}catch(Exception e){
				try {
					executeDirectCommand(_reader, (byte)1, null);
				} catch (Exception ignore) {
					InternalDev.devLog(ignore);
				}
				throw e;
			}finally{
				try {
					executeDirectCommand(_reader, (byte)1, null);
				} catch (Exception ignore) {
					InternalDev.devLog(ignore);
				}
			}
			
			return receivedData != null;
		}
		try {
			executeDirectCommand(_reader, (byte)1, null);
		} catch (Exception ignore) {
			InternalDev.devLog(ignore);
		}
		throw new WrongParameterException("Wrong EPC");
	}
	
	/** Write a new EPC on the tag with Epc code 'TagCode' with 4 byte AccessPassword 'AccessPassword'
	 * 
	 * @param _reader the reader with the communication informations
	 * @param _epc the tag code
	 * @param _pc the 2 byte PC word
	 * @param _newEpc the new EPC code, written word by word
	 * @param _accessPassword 4byte access passwordcode
	 * @return true if succeed
	 * @throws MssException
	 */
	public static boolean writeEpc(
			CommunicationInterface _reader, 
			byte[] _epc, 
			byte[] _pc, 
			byte[] _newEpc, 
			byte[] _accessPassword) throws MssException{

		byte[] receivedData = null;
		
		try {
			receivedData = executeDirectCommand(_reader, (byte)0, _epc);
		}
		catch(Exception e) {
			try {
				executeDirectCommand(_reader, (byte)1, null);
			} catch (Exception ignore) {
				InternalDev.devLog(ignore);
			}
			throw e;
		}
		if(receivedData != null) {
			if(_accessPassword != null){
				try {
					receivedData = executeDirectCommand(_reader, 
							(byte)0xA3, 
							new byte[]{receivedData[0],receivedData[1],_accessPassword[0],_accessPassword[1],_accessPassword[2],_accessPassword[3]});
				}
				catch(Exception e) {
					try {
						executeDirectCommand(_reader, (byte)1, null);
					} catch (Exception ignore) {
						InternalDev.devLog(ignore);
					}
					throw e;
				}
			}
			if(receivedData != null){
				// The PC is written first, as word 1 with bank byte 0x01, in the same layout as
				// the secure word write.
				byte[] params = new byte[]{receivedData[0],receivedData[1],0x01,0x00,0x00,0x00,0x01,_pc[0],_pc[1],0x01};
				try {
					receivedData = executeDirectCommand(_reader, (byte)0xA2, params);
				}
				catch(Exception e) {
					try {
						executeDirectCommand(_reader, (byte)1, null);
					} catch (Exception ignore) {
						InternalDev.devLog(ignore);
					}
					throw e;
				}
				if(receivedData != null){
					// EPC words are written from word 2 upward. _newEpc must have an even length,
					// because each step reads pos+1.
					long counter = 2;
					for(int pos = 0;pos<_newEpc.length;pos+=2,counter++){
						params[3] = (byte)((counter&0xFF000000L)>>24);
						params[4] = (byte)((counter&0x00FF0000L)>>16);
						params[5] = (byte)((counter&0x0000FF00L)>>8);
						params[6] = (byte)((counter&0x000000FFL));
						params[7] = _newEpc[pos];
						params[8] = _newEpc[pos+1];
						params[9] = 0x01;
						try {
							receivedData = executeDirectCommand(_reader, (byte)0xA2, params);
						}
						catch(Exception e) {
							try {
								executeDirectCommand(_reader, (byte)1, null);
							} catch (Exception ignore) {
								InternalDev.devLog(ignore);
							}
							throw e;
						}
						if(receivedData == null){
							break;
						}
					}
					// all words written
					if(counter == ((_newEpc.length/2)+2)){
						try {
							executeDirectCommand(_reader, (byte)1, null);
						} catch (Exception ignore) {
							InternalDev.devLog(ignore);
						}
						return true;
					}
				}
			}
			try {
				executeDirectCommand(_reader, (byte)1, null);
			} catch (Exception ignore) {
				InternalDev.devLog(ignore);
			}
			return false;
		}
		try {
			executeDirectCommand(_reader, (byte)1, null);
		} catch (Exception ignore) {
			InternalDev.devLog(ignore);
		}
		throw new WrongParameterException("Wrong EPC");
	}

}
