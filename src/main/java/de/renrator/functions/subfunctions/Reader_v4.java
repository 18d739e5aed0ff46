package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.AntennaInformation;
import de.renrator.utils.HardwareInfo;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.UHF_Regions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Static helpers for one connected reader. Every method builds its frame through
 * RFIDFunctions_v4.mProtocol_v4 with the same first argument (byte)16. A null response becomes a
 * CommunicationException, and a nonzero result byte becomes a ReaderErrorException carrying that
 * byte. So the boolean setters either return true or throw.
 */
public class Reader_v4 {

	/**
	 * Query ID information of the connected reader
	 * @param connectedInterface
	 * @return ReaderIDInfo The filled instance of the {@link ReaderIDInfo} class
	 * @throws MssException
	 */
	public static ReaderIDInfo getReaderInformation(CommunicationInterface connectedInterface) throws MssException{
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_GetReaderInformation, StdParams_v4.GET, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return new ReaderIDInfo(RFIDFunctions_v4.mProtocol_v4.getDataBytes(response));
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Set the RF state of the connected reader
	 * @param connectedInterface
	 * @param state byte RF state to set
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setRFState(CommunicationInterface connectedInterface, byte state) throws MssException{
		byte[] tmpData = new byte[]{0, state};
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_RFState, tmpData, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Set read / write power level of the connected reader.
	 * @param connectedInterface
	 * @param readPower byte Read power level
	 * @param writePower byte Write power level
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setPower(CommunicationInterface connectedInterface, byte readPower, byte writePower) throws MssException{
		byte[] tmpData = new byte[]{0, readPower, writePower};
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Power, tmpData, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Set anticollision Q parameter of the connected reader
	 * @param connectedInterface
	 * @param q Q parameter, values above 10 are rejected
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setQ(CommunicationInterface connectedInterface, byte q) throws MssException{
		// Only the upper bound is checked, and q is a signed byte.
		if(q>10){
			throw new WrongParameterException();
		}else{
			byte[] tmpData = new byte[]{0, q};
			byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Q, tmpData, null);
			byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
			if(response==null){
				throw new CommunicationException();
			}
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}
	}
	
	/**
	 * Query anticollision Q parameter of the connected reader
	 * @param connectedInterface
	 * @return byte The actual anticollision Q parameter
	 * @throws MssException 
	 */
	public static byte getQ(CommunicationInterface connectedInterface) throws MssException{
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Q, StdParams_v4.GET, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			byte[] tmpData = RFIDFunctions_v4.mProtocol_v4.getDataBytes(response); 
			// Only the first data byte of the answer is returned.
			return tmpData[0];
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Selects current antenna of the connected reader
	 * @param connectedInterface
	 * @param antenna Antenna number. Values below 128 are sent as one byte, values from 128 up to 32768 are sent as two bytes.
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setActiveAntenna(CommunicationInterface connectedInterface, int antenna) throws MssException{
		byte[] tmpData;
		// Below 128 the number goes as one byte. Negative values also take this branch and are
		// sent as their low 8 bits.
		if(antenna < 128){
			tmpData = new byte[]{(byte)antenna};
		}else if(antenna <= 32768){
			// Numbers from 128 to 32768 become two bytes: bits 8 to 14 as the high byte, and bits
			// 0 to 6 plus 0x10 as the low byte. Example: 300 = 0x012C gives 0x01 and 0x2C + 0x10 =
			// 0x3C.
			tmpData = new byte[] {(byte)((antenna & 0x7F00)>>8) , (byte)((antenna & 0x7F)+0x10)};
		}else{
			throw new IllegalArgumentException();
		}
		// Here the antenna bytes travel as the second payload after StdParams_v4.SET, not as the
		// first data array like most setters in this class.
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Antenna, StdParams_v4.SET, tmpData);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Query currently selected antenna information of the connected reader
	 * @param connectedInterface
	 * @return AntennaInformation The filled instance of the {@link AntennaInformation} Class
	 * @throws MssException
	 */
	public static AntennaInformation getAntennaInformation(CommunicationInterface connectedInterface) throws MssException{
		byte[] response;
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Antenna, StdParams_v4.GET, null);
		response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response == null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) != 0){
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		return new AntennaInformation(RFIDFunctions_v4.mProtocol_v4.getDataBytes(response));
	}
	
	/**
	 * Write one data byte to the EEPROM of the connected reader.
	 * @param connectedInterface
	 * @param configtype memory type to write to
	 * @param byteaddress
	 *  	three-byte address of the byte to write
	 * @param byte_tosend
	 *		One byte of data to write
	 * @return boolean true: success
	 * @throws MssException 
	 **/
	public static boolean writeEEPROM(CommunicationInterface connectedInterface, byte configtype, int byteaddress, byte byte_tosend) throws MssException{
		byte[] tmpData = new byte[5];
		byte[] tmpData2 = new byte[1];
		byte[] tmpCommand;
		
		tmpData[0] = 0;
		tmpData[1] = configtype;
		// Address sent as three bytes, most significant first, so bits above 24 are dropped.
		// Example: 0x012345 goes as 0x01, 0x23, 0x45.
		tmpData[2] = (byte)(byteaddress>>16);
		tmpData[3] = (byte)(byteaddress>>8);
		tmpData[4] = (byte)(byteaddress);
		tmpData2[0] = byte_tosend;
		tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_ConfigEEPROM, tmpData, tmpData2);
		
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response == null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}		
	}

	/**
	 * Write data bytes to the EEPROM of the connected reader in one write access.
	 * @param connectedInterface
	 * @param configtype memory type to write to
	 * @param byteaddress
	 * 		three-byte address of the first byte to write
 	 * @param bytes_tosend	
	 * 		An array containing the bytes to write
	 * @return boolean true: success
	 * @throws MssException 
	 **/
	public static boolean writeEEPROM(CommunicationInterface connectedInterface, byte configtype, int byteaddress, byte[] bytes_tosend) throws MssException{
		byte[] tmpData = new byte[5];
		byte[] tmpCommand;
		

			tmpData[0] = 0;
			tmpData[1] = configtype;
			// Same three-byte address layout as the single-byte write. Only the payload differs.
			tmpData[2] = (byte)(byteaddress>>16);
			tmpData[3] = (byte)(byteaddress>>8);
			tmpData[4] = (byte)(byteaddress);
			// The data goes as the second payload in one command, unsplit. Use writeBytesEEPROM
			// for data that crosses a 64-byte block.
			tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_ConfigEEPROM, tmpData, bytes_tosend);
			
			byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
			if(response == null){
				throw new CommunicationException();
			}
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
	}

	/**
	 * Write data bytes of any length to the EEPROM (config type 0x00) of the connected reader.
	 * The data is split into chunks that do not cross a 64 byte block boundary: an unaligned start address
	 * gets a first chunk up to the next block boundary, the rest is written in chunks of up to 64 bytes.
	 * @param connectedInterface
	 * @param address EEPROM address to start writing the data at
	 * @param byte_tosend The data to write
	 * @return boolean true: success, false: a chunk could not be written
	 * @throws MssException
	 */	
	public static boolean writeBytesEEPROM(CommunicationInterface connectedInterface, int address, byte[] byte_tosend) throws MssException{
		ArrayList<Integer> eepromadd = new ArrayList<Integer>();
		ArrayList<byte[]>  chunk_wise_data = new ArrayList<byte[]>();
		
		/* create start addresses for write commands according to start address and number of bytes to write*/
		int written = 0;
		int endpointadd = address;
		// Splits the data so that no single write crosses a 64-byte block boundary. Example:
		// address 100 with 150 bytes gives 28 bytes at 100, 64 at 128 and 58 at 192. An aligned
		// start skips this first chunk.
		if(address % 64 != 0){
			/* find start of next block*/
			endpointadd = address / 64 + 1;
			endpointadd *= 64;
			eepromadd.add(address); // write here starting with the address
			/* check remaining length for first block*/
			
			byte bytes_to_add[] = null;
			
			// The first chunk is cut at the boundary, or holds all of the data if it ends before
			// the boundary.
			if(byte_tosend.length > ((endpointadd - address))){
				bytes_to_add = new byte[endpointadd-address]; 
			}else{
				bytes_to_add = new byte[byte_tosend.length]; 
			}
			
			System.arraycopy(byte_tosend, 0, bytes_to_add, 0, bytes_to_add.length);
			chunk_wise_data.add(bytes_to_add);
			written = bytes_to_add.length;
		}
		
		if(written < byte_tosend.length){
			// Always true here, since endpointadd is either the aligned start address or the next
			// block boundary computed above.
			if(endpointadd % 64 == 0){
				/* we are on a block start address*/
				
				if((byte_tosend.length - written) > 64){
					/* create new chunks with 64byte blocks */
					while(written < byte_tosend.length){
						// Each pass takes up to 64 bytes and moves the address by the same amount,
						// so every later chunk starts on a block boundary.
						eepromadd.add(endpointadd); // write here starting with the address
						byte bytes_to_add[] = null;
						if((byte_tosend.length-written)>64){
							bytes_to_add = new byte[64]; 
						}else{
							bytes_to_add = new byte[byte_tosend.length-written];
						}
						System.arraycopy(byte_tosend, written, bytes_to_add, 0, bytes_to_add.length);
						chunk_wise_data.add(bytes_to_add);
						written += bytes_to_add.length;
						endpointadd += bytes_to_add.length;
					}
				}else{
					/* remaining data fits into one block*/
					byte remaining_block[] = new byte[byte_tosend.length-written];
					System.arraycopy(byte_tosend, written, remaining_block, 0, remaining_block.length);
					// At most 64 remaining bytes starting on a boundary fit into one block, so a
					// single chunk is enough.
					eepromadd.add(endpointadd);
					chunk_wise_data.add(remaining_block);
				}
			}
		}
		
		/* write data to the collected addresses; both lists must have the same length*/
		if(chunk_wise_data.size() == eepromadd.size()){
			// Chunks are written in order, one reader command each. A ReaderErrorException on a
			// later chunk leaves the earlier chunks already written.
			for(int j=0;j<eepromadd.size();j++){
				if(!writeEEPROM(connectedInterface, (byte) 0, eepromadd.get(j), chunk_wise_data.get(j))){
					return false;
				}
			}
		}else{
			throw new MssException("Error in implementation!");
		}
		
		return true;
	}
	
	/**
	 * Read one data byte from the EEPROM of the connected reader.
	 * @param connectedInterface
	 * @param configtype memory type to read from
	 * @param byteaddress
	 * 		three-byte address of the byte to read
	 * @return byte The read byte
	 * @throws MssException
	 */
	public static byte readEEPROM(CommunicationInterface connectedInterface, byte configtype, int byteaddress) throws MssException{
		byte[] tmpData = new byte[6];
		byte[] tmpCommand;
		byte[] tmpData2;
		
		// A leading 1 selects the read access of the command that writeEEPROM sends with a leading
		// 0.
		tmpData[0] = 1;
		tmpData[1] = configtype;
		tmpData[2] = (byte)(byteaddress>>16);
		tmpData[3] = (byte)(byteaddress>>8);
		tmpData[4] = (byte)(byteaddress);
		// Count byte 1, so only the first data byte of the answer is used.
		tmpData[5] = 1;
		
		tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_ConfigEEPROM, tmpData, null);
		
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		
		if(response == null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			tmpData2 = RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
		
			return tmpData2[0];
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		} 
	}
	
	
	/**
	 * Read data bytes from the EEPROM of the connected reader in one read access.
	 * @param connectedInterface
	 * @param configtype memory type to read from
	 * @param byteaddress
	 * 		three-byte address of the first byte to read
	 * @param countbyte
	 * 		Amount of succeeding bytes to read
	 * @return byte[] A byte array containing all read bytes
	 * @throws MssException 
	 */
	public static byte[] readEEPROM(CommunicationInterface connectedInterface, byte configtype, int byteaddress, byte countbyte) throws MssException{
		byte[] tmpData = new byte[6];
		byte[] tmpCommand;
		byte[] tmpData2;
		
			tmpData[0] = 1;
			tmpData[1] = configtype;
			tmpData[2] = (byte)(byteaddress>>16);
			tmpData[3] = (byte)(byteaddress>>8);
			tmpData[4] = (byte)(byteaddress);
			// countbyte is a signed byte and is sent as is. readBytesEEPROM never passes more than
			// 64.
			tmpData[5] = countbyte;
			tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_ConfigEEPROM, tmpData, null);
			
			byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
			if(response == null){
				throw new CommunicationException();
			}
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
				tmpData2 = RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			
				return tmpData2;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
	}

	/**
	 * Read data bytes of any length from the EEPROM (config type 0x00) of the connected reader.
	 * The read is split into chunks that do not cross a 64 byte block boundary.
	 * @param connectedInterface
	 * @param eepromaddress {@link Integer}: start EEPROM address
	 * @param data_length_to_receive {@link Integer}: number of bytes to read, must be greater than 0
	 * @return byte[] the read data, or null if a chunk could not be read
	 * @throws MssException
	 */
	public static byte[] readBytesEEPROM(CommunicationInterface connectedInterface, int eepromaddress, int data_length_to_receive) throws MssException{
	
		if(data_length_to_receive <=0){
			throw new WrongParameterException("Length of data to read should be > 0!");
		}
		
		ArrayList<Integer> eepromadd = new ArrayList<Integer>();
		ArrayList<Byte> chunk_wise_datalength = new ArrayList<Byte>();
		byte[] read_data = new byte[data_length_to_receive];
		
		int remaining_req_data = 0;
		remaining_req_data = data_length_to_receive;
		int intro_block_bytes = 0;
		int endpointadd = eepromaddress;
		// Same chunking as writeBytesEEPROM. Example: address 130 with 10 bytes stays inside the
		// block ending at 192 and becomes one 10-byte read at 130.
		if(eepromaddress % 64 != 0){
			/* find start of next block*/
			endpointadd = (eepromaddress / 64 + 1) * 64;
			eepromadd.add(eepromaddress); // read here starting with the address
			/* check remaining length for first block*/
			
			if(data_length_to_receive > ((endpointadd - eepromaddress))){
				// Chunk lengths are kept as Byte. This is lossless because no chunk exceeds 64.
				chunk_wise_datalength.add((byte)(endpointadd-eepromaddress)); 
			}else{
				chunk_wise_datalength.add((byte)data_length_to_receive); 
			}
			
			// Unboxes the first chunk length, 1 to 63 here, so that the block-aligned rest is
			// counted without it.
			intro_block_bytes = chunk_wise_datalength.get(0);
			remaining_req_data -= intro_block_bytes;
		}
		
		if(remaining_req_data > 0){
			
			// Over 64 bytes left: full 64-byte reads, then one shorter read for the tail. Example:
			// 150 bytes at 0 give 64 at 0, 64 at 64 and 22 at 128.
			if((remaining_req_data) > 64){
				/* create new chunks with 64byte blocks */
				while(remaining_req_data > 0){
					eepromadd.add(endpointadd);
					
					if(remaining_req_data > 64){
						chunk_wise_datalength.add((byte)64); 
						remaining_req_data -=64;
						endpointadd += 64;
					}else{
						chunk_wise_datalength.add((byte)remaining_req_data);
						remaining_req_data -= chunk_wise_datalength.get(chunk_wise_datalength.size()-1); // subtract remaining bytes
						endpointadd += chunk_wise_datalength.get(chunk_wise_datalength.size()-1);
					}
					
				}
			}else{
				/* remaining data fits into one block*/
				eepromadd.add(endpointadd);
				chunk_wise_datalength.add((byte) remaining_req_data);
			}
		}
		
		/* read data from the collected addresses into read_data; both lists must have the same length*/
		int write_idx = 0;
		// Both lists are appended in pairs, so their sizes always match here.
		if(chunk_wise_datalength.size() == eepromadd.size()){
			for(int j=0;j<eepromadd.size();j++){
				byte[] data = readEEPROM(connectedInterface, (byte) 0, eepromadd.get(j), chunk_wise_datalength.get(j));
				if(data != null){
					// Copies as many bytes as the reader returned and advances by that count. A
					// shorter answer leaves zeros at the end of read_data.
					System.arraycopy(data, 0, read_data, write_idx, data.length);
					write_idx +=data.length;
				}else{
					return null;
				}
			}
		}else{
			throw new MssException("Error in implementation!");
		}
		
		return read_data;
	}
	
	/**
	 * Method used for resetting / restarting the currently connected reader device
	 * @param connectedInterface
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean softReset(CommunicationInterface connectedInterface) throws MssException{
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_SoftReset, StdParams_v4.SET, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response == null){
			throw new CommunicationException();
		}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/** Query hardware information from the reader
	 * @param connectedInterface
	 * @return HardwareInfo The filled instance of the {@link HardwareInfo} class
	 * @throws MssException
	 */
	public static HardwareInfo getHardwareInformation(CommunicationInterface connectedInterface) throws MssException{
		byte[] tmpData = new byte[2];
		tmpData[0] = 1;
		tmpData[1] = 0;
		
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_GetHardwareInformation, tmpData, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) != 0){
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
		return new HardwareInfo(RFIDFunctions_v4.mProtocol_v4.getDataBytes(response));
	}
	
	/** 
	 * Queries the version of the SPC module of the connected reader
	 * @param connectedInterface
	 * @return byte The version information
	 * @throws MssException
	 */
	public static byte getSPCVersion(CommunicationInterface connectedInterface) throws MssException{
		byte[] tmpData = new byte[2];
		byte[] tmpCommand;
		
		tmpData[0] = 1;
		// Same command as getHardwareInformation. Only the second data byte differs, 16 here
		// against 0 there.
		tmpData[1] = 16;
		tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_GetHardwareInformation, tmpData, null);
		
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response)[0];
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Write data to the MPC memory of the connected reader
	 * @param connectedInterface
	 * @param byteaddress start address; address plus data length must not exceed 0x7F
	 * @param writedata The data to write
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean writeMPCMemory(CommunicationInterface connectedInterface, int byteaddress, byte[] writedata) throws MssException{
		/* only memory locations 0-0x7F may be addressed*/
		if(writedata.length + byteaddress > 0x7F){
			throw new WrongParameterException("Address > 0x7F not allowed");
		}
		byte[] tmpData = new byte[5];
		byte[] tmpCommand;
		
		tmpData[0] = 0;
		tmpData[1] = (byte)(byteaddress>>16);
		tmpData[2] = (byte)(byteaddress>>8);
		tmpData[3] = (byte)(byteaddress);
		// Mode byte 0 in the slot where eraseMPCMemory puts its erase mode 1 or 2. Together with
		// the payload it selects a write on the same command.
		tmpData[4] = (byte)0x00;
		tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_DataMemory, tmpData, writedata);

		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Erase data from the MPC memory of the connected reader
	 * @param connectedInterface
	 * @param address
	 * @param mode  byte erase mode, 1 or 2
	 * @return boolean true: success
	 * @throws MssException 
	 */
	public static boolean eraseMPCMemory(CommunicationInterface connectedInterface, int address, byte mode) throws MssException{
		byte[] tmpData = new byte[5];
		byte[] tmpCommand;
		
		// Only erase modes 1 and 2 are accepted. Mode 0 in this slot is what writeMPCMemory sends.
		if(mode <= 0 || mode > 2){
			throw new WrongParameterException();
		}else{
			tmpData[0] = 0;
			tmpData[1] = (byte)(address>>16);
			tmpData[2] = (byte)(address>>8);
			tmpData[3] = (byte)address;
			tmpData[4] = mode;
			tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_DataMemory, tmpData, null);
			
			byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
			if(response==null){
				throw new CommunicationException();
			}
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
				return true;
			}else{
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			}
		}
	}
	
	/**
	 * Read data from the MPC memory of the connected reader
	 * @param connectedInterface
	 * @param byteaddress {@link Integer}
	 * @param lengthtoread  {@link Byte}
	 * @return byte[] A Byte array containing the requested data
	 * @throws MssException
	 */
	public static byte[] readMPCMemory(CommunicationInterface connectedInterface, int byteaddress, byte lengthtoread) throws MssException{
		byte[] tmpData = new byte[5];
		byte[] tmpCommand;
		byte[] tmpData2;

		// A leading 1 selects the read access of the command that writeMPCMemory and
		// eraseMPCMemory send with a leading 0.
		tmpData[0] = 1;
		tmpData[1] = (byte)(byteaddress>>16);
		tmpData[2] = (byte)(byteaddress>>8);
		tmpData[3] = (byte)(byteaddress);
		tmpData[4] = lengthtoread;

		tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_DataMemory, tmpData, null);
	
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			tmpData2 = RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			return tmpData2;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}	
	
	/* Enablers*/
	/**<b>Enabler:</b><br>
	 * Activate / Deactivate beep for the connected reader
	 * @param connectedInterface
	 * @param enabler_parameter 0: off, else: on
	 * @param beep_duration beep duration; only sent if enabler_parameter is not 0
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setBuzzer(CommunicationInterface connectedInterface,byte enabler_parameter, byte beep_duration) throws MssException{
		byte[] tmpData;
		// With the buzzer off the duration is left out, so the frame carries two data bytes
		// instead of three.
		if(enabler_parameter==0){
			tmpData = new byte[2];
			tmpData[0] = 0;
			tmpData[1] = enabler_parameter;
		}else{
			tmpData = new byte[3];
			tmpData[0] = 0;
			tmpData[1] = enabler_parameter;
			tmpData[2] = beep_duration;
		}
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Buzzer, tmpData, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**<b>Enabler:</b><br>
	 * Control an LED of the connected reader device
	 * @param connectedInterface
	 * @param led_number
	 * @param mode  byte LED mode
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setLed(CommunicationInterface connectedInterface, byte led_number, byte mode) throws MssException{
		byte[] tmpData = new byte[3];
		byte[] tmpCommand;
		
		tmpData[0] = 0;
		tmpData[1] = led_number;
		tmpData[2] = mode;
		tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_LED, tmpData, null);
		
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * <b>Enabler:</b><br>
	 * Control the display of the connected reader.<br>
	 * For processing 1, 3, 5 and 6 the text is appended directly, for processing 4 it is preceded by its length,
	 * for any other processing no text is sent.
	 * @param connectedInterface
	 * @param processing
	 * @param option
	 * @param text byte[]: text to show
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setDisplay(CommunicationInterface connectedInterface, byte processing, byte option, byte[] text) throws MssException{
	    byte[] tmpData;
	    // For processing 1, 3, 5 and 6 the text follows the option byte directly. For 4 it is
	    // preceded by a length byte. For any other value text is not touched and may be null.
	    if((processing != 1 && processing != 3 && processing != 5 && processing != 6)){
	    	if(processing == 4){
	    		tmpData = new byte[4+text.length];
	    		tmpData[0] = 0;
			    tmpData[1] = processing;
			    tmpData[2] = option;
	    		// The length is sent in one byte, so only the low 8 bits of text.length are
	    		// carried.
	    		tmpData[3] = (byte)text.length;
			    for(int i=0; i<text.length ;i++){
			    	tmpData[i+4] = text[i];
			    }
		
	    	}else{
	    		tmpData = new byte[4];
			    tmpData[0] = 0;
			    tmpData[1] = processing;
			    tmpData[2] = option;
			    // For other processing values a zero length byte stands in for the text.
			    tmpData[3] = 0x00;  // no text, length 0
	    	}
	    }else{
		    tmpData = new byte[3+text.length];
		    tmpData[0] = 0;
		    tmpData[1] = processing;
		    tmpData[2] = option;	
		    
		    
		    for(int i=0; i<text.length ;i++){
		    	tmpData[i+3] = text[i];
		    }
	    }
	    
	    byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Display, tmpData, null );
	    byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
	    if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}	
	
	/**
	 * <b>Enabler</b><br>
	 * Set internal clock of the connected reader device
	 * @param connectedInterface
	 * @param cal the time to set; year, month, day of week, hour of day, minute and second are sent
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setDateTime(CommunicationInterface connectedInterface, Calendar cal) throws MssException{   	    	
		byte[] tmpData  = new byte[7]; 
		
		tmpData[0] = 0;
		// Only the low 8 bits of the year are sent.
		tmpData[1] = (byte)(cal.get(Calendar.YEAR));
		tmpData[2] = (byte)(cal.get(Calendar.MONTH));	//0..11
		tmpData[3] = (byte)(cal.get(Calendar.DAY_OF_WEEK)); //1..7 (starting sunday)
		// The day of the month is not sent; only the day of the week is.
		tmpData[4] = (byte)(cal.get(Calendar.HOUR_OF_DAY));
		tmpData[5] = (byte)(cal.get(Calendar.MINUTE));
		tmpData[6] = (byte)(cal.get(Calendar.SECOND));
	    byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_TimeDate, tmpData, null );
	   
	    byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
	    if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}	
	}
	
	/**
	 * Stop reader script program
	 * @param connectedInterface
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean stopScript(CommunicationInterface connectedInterface) throws MssException{
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_StopScript, StdParams_v4.SET, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response == null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Query the status of a trigger
	 * @param connectedInterface
	 * @param bufferaddress byte index number of the trigger
	 * @return boolean true if the reader reports status byte 0, false otherwise
	 * @throws MssException
	 */
	public static boolean getTrigger(CommunicationInterface connectedInterface, byte bufferaddress) throws MssException{
		byte[] tmpData = new byte[2];
		byte[] tmpCommand;
		byte[] tmpData2;
		byte[] result;
		
		tmpData[0] = 1;
		tmpData[1] = bufferaddress;
		tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_GetTrigger, tmpData, null);
		
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			tmpData2 = RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			result = tmpData2;
			
			// Status byte 0 maps to true. Any other value maps to false.
			if(result[0] == 0){
				return true;
			}else{
				return false;
			}
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Send an SPC trigger command with the given data to the connected reader. No response is awaited.
	 * @param connectedInterface
	 * @param extendedspcRelevantDataToSend byte[] data to append to the command
	 * @return boolean true: command sent
	 * @throws MssException if sending fails
	 */
	public static boolean sendSpcTrigger(CommunicationInterface connectedInterface, byte[] extendedspcRelevantDataToSend) throws MssException{
	    byte[] tmpCommand;
	    tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_SpcTrigger, StdParams_v4.SET, extendedspcRelevantDataToSend);
		/*send only, no response expected*/
		try{
			connectedInterface.sendOnly(tmpCommand, connectedInterface.isBtInterface());
			return true;
		}catch(Exception e){
			InternalDev.devLog(e);
			throw new CommunicationException();
		}
	}
	
	/**
	 * Set the UHF select command pointer
	 * @param connectedInterface
	 * @param otherbank byte selection setting
	 * @param mask_pointer pointer, sent as three bytes
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setUhfSelectCommandPointer(CommunicationInterface connectedInterface, byte otherbank, int mask_pointer) throws MssException{
		byte[] tmpData = new byte[2];
		byte[] tmpCommand;
		byte[] tmpData2 = new byte[3];
		
		tmpData[0] = 0;
	 	tmpData[1] = otherbank;
	 	// The pointer goes as three bytes, most significant first, in the second payload.
	 	tmpData2[0] = (byte)(mask_pointer>>16);
	 	tmpData2[1] = (byte)(mask_pointer>>8);
	 	tmpData2[2] = (byte)mask_pointer;
		tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_SelectSelectionUHF, tmpData, tmpData2);
		
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/** 
	 * Query the configured UHF select command pointer
	 * @param connectedInterface
	 * @return byte[] the data bytes of the reader's response
	 * @throws MssException
	 */
	public static byte[] getUhfSelectCommandPointer(CommunicationInterface connectedInterface) throws MssException{
		byte[] tmpCommand;
		byte[] tmpData2;
		
		tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_SelectSelectionUHF, StdParams_v4.GET, null);
		
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			tmpData2 = RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
			return tmpData2;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}	

	/**
	 * Change the current UHF region of the connected reader.
	 * @param connectedInterface
	 * @param new_uhf_region See {@link UHF_Regions} for available regions!
	 * @return boolean true: success
 	 * @throws MssException
	 **/
	public static boolean setUhfRegion(CommunicationInterface connectedInterface, UHF_Regions new_uhf_region) throws MssException{
		byte[] tmpData = new byte[2];
		// The region value is followed by a fixed 0x01 byte, both appended after StdParams_v4.SET.
		tmpData[0] = new_uhf_region.value;
		tmpData[1] = 0x01;
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_UhfRegion, StdParams_v4.SET, tmpData);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Query current UHF region setting
	 * @param connectedInterface
	 * @return {@link UHF_Regions} the current region
	 * @throws MssException
	 */
	public static UHF_Regions getUhfRegion(CommunicationInterface connectedInterface) throws MssException{
		byte[] tmpData = new byte[2];
		tmpData[0] = 1;
		tmpData[1] = 0;
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_UhfRegion, tmpData, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
		if(response==null){
			throw new CommunicationException();
		}else if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			// The region is decoded from the first data byte only.
			return UHF_Regions.valueOf(RFIDFunctions_v4.mProtocol_v4.getDataBytes(response)[0]);
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	/**
	 * Activate / Deactivate vibrator of the connected reader
	 * @param connectedInterface
	 * @param setvibratorparam byte: 0: off, else: on
	 * @param vibratorDuration byte; only sent if setvibratorparam is not 0
	 * @return boolean true: success
	 * @throws MssException
	 */
	public static boolean setVibrator(CommunicationInterface connectedInterface, byte setvibratorparam, byte vibratorDuration) throws MssException{
		byte[] tmpData;
		// Same layout as setBuzzer: the duration byte is only sent when switching on.
		if(setvibratorparam==0){
			tmpData = new byte[2];
			tmpData[0] = 0;
			tmpData[1] = setvibratorparam;
		}else{
			tmpData = new byte[3];
			tmpData[0] = 0;
			tmpData[1] = setvibratorparam;
			tmpData[2] = vibratorDuration;
		}
		byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Vibrator, tmpData, null);
		byte[] response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);

		if(response==null){
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
			return true;
		}else{
			throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
		}
	}
	
	
	/** Checks the given license code with the connected reader
	 *  @param connectedInterface
	 *  @param associatedCode license code to check
	 *  @return boolean true: license accepted, false: reader reported error 0x5C
	 *  @throws MssException
	 **/
	public static boolean checkLicense(CommunicationInterface connectedInterface, byte[] associatedCode) throws MssException{
		
		byte[] response = null;
	    byte[] tmpCommand = RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 16, CMDList_v4.Reader_Freischaltung, StdParams_v4.GET, associatedCode);
	   
		// The ReaderErrorException thrown inside this try is caught by its own catch below, as is
		// one raised by sendAndReceive. That turns reader error 0x5C into a plain false, while
		// every other reader error is rethrown unchanged.
		try{
			response = connectedInterface.sendAndReceive(tmpCommand, connectedInterface.isBtInterface(), false);
			if(response != null){
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response)==0){
					return true;
				}else{
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
				}
			}
		}catch(ReaderErrorException e){
			if(e.getErrorNumber() == 0x5c){
				return false; // invalid code
			}else{
				throw e;
			}
		}
		// Only reached when sendAndReceive returned null, because every non-null response has
		// already returned or thrown above.
		throw new CommunicationException();
	}	
	
	/**
	 * Read the custom memory block (64 bytes starting at EEPROM address 0x0800) of the connected reader<br>
	 * Structure of the stored data block:<br>
	 * Byte 0: count of bytes used<br>
	 * Byte 1...63: stored data
	 * @param connectedInterface
	 * @return byte[] the stored data with the length given by byte 0, or null if reading failed
	 * @throws MssException
	 */
	public static byte[] readCustomMemory(CommunicationInterface connectedInterface) throws MssException{
		// 0x0800 = 2048 is a multiple of 64, so this 64-byte read is sent as one chunk.
		byte[] result = readBytesEEPROM(connectedInterface, 0x0800, 64);
		if(result != null){
			if(result.length!=64){
				throw new CommunicationException();
			}else if(result[0]>63 || result[0]<0){
				throw new MssException("Custom memory not initialized");
			}else{
				// Returns bytes 1 to count. Example: count 5 yields bytes 1..5, and count 0 yields
				// an empty array.
				return Arrays.copyOfRange(result, 1, result[0]+1);
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Write up to 63 bytes to the custom memory block (starting at EEPROM address 0x0800) of the connected reader<br>
	 * Structure of the stored data block:<br>
	 * Byte 0: count of bytes used<br>
	 * Byte 1...63: stored data
	 * @param connectedInterface
	 * @param bytetowrite byte[] data to store, at most 63 bytes
	 * @return boolean true: success, false: else
	 * @throws MssException
	 */
	public static boolean writeCustomMemory(CommunicationInterface connectedInterface, byte[] bytetowrite) throws MssException{
		// The 63-byte limit leaves room for the length byte inside one 64-byte block.
		if(bytetowrite.length > 63){
			throw new MssException("Maximum 63 bytes allowed");
		}else{
			// Prepends the length byte. At most 1 + 63 = 64 bytes at the aligned address 0x0800
			// fill exactly one block, so writeBytesEEPROM sends a single chunk.
			byte[] data2 = new byte[bytetowrite.length+1];
			data2[0] = (byte)bytetowrite.length;
			System.arraycopy(bytetowrite, 0, data2, 1, bytetowrite.length);
			return writeBytesEEPROM(connectedInterface, 0x0800, data2);
		}
	}
}
