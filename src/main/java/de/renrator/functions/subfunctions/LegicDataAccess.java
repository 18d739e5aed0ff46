/*
 * Reads, writes and commits data blocks of a tag application that is found by its UID. The block
 * methods build a command frame for the current global tag type and end it with appendCrc. They
 * wrap the frame as the value of a type-0 TLV and send it through LEGIC_DIRECT_OS50.envelope.
 * readData and writeData first run the application search and turn the UID into a list index. They
 * then select that index and loop over blocks. On every exit after the UID check they reset the
 * application state with setApplState(2), logging and ignoring any failure of that reset.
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
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

final class LegicDataAccess{

	/**
	 * @return List of UIDs of the found LEGIC applications
	 */
	public static List<byte[]> listApplicationUids(CommunicationInterface comIf) throws MssException{
		ArrayList<byte[]> appUids = new ArrayList<byte[]>();
		List<Tlv> tlvList;
		// Each top-level TLV of type 0 in the search answer is a directory entry whose value is
		// itself a TLV list, and its type 0x01 child supplies the UID. Entries without that child
		// are skipped. A failed or empty search yields an empty list, never null.
		byte[] appData = searchAppData(comIf);
	
		Tlv tlvContainer;
		if (appData != null){
			// Get application data
			tlvList = Tlv.getTlvList(appData);
			for (Tlv singleTlv : tlvList){
				if (singleTlv.getT() == 0){
					// Directory entry -> Get Application information INF
					List<Tlv> appInfoList = Tlv.getTlvList(singleTlv.getV());
					// INF -> UID
					tlvContainer = Tlv.findTlvWithType(appInfoList, (byte)0x01);
					if (tlvContainer != null){
						// Add UID to list
						appUids.add(tlvContainer.getV());
					}
				}
			}
		}
		return appUids;		
	}
	
	/**
	 * Returns null both when the reader reports a nonzero result and when it answers with no data,
	 * so callers need to check only for null.
	 */
	public static byte[] searchAppData(CommunicationInterface comIf) throws MssException{
		byte[] searchData = { 0x00, 0x01, 0x01 };
		CommandAnswerInfo lastCaI;
		
		lastCaI = LEGIC_DIRECT_OS50.search(comIf, comIf.isBtInterface(), searchData);
		if (lastCaI.getResult() == 0){
			if (lastCaI.getData().length == 0) 
				return null;
			else
				return lastCaI.getData();
		}
		else
			return null;
	}
	
	/**
	 * Success needs result 0 and answer byte 1 equal to 0. The first two and last two answer bytes
	 * are then dropped, so an 8-byte answer yields bytes 2 to 5. Any other outcome returns null,
	 * and tag types 5 and 249 throw WrongParameterException.
	 */
	public static byte[] 
	readBlock(
		CommunicationInterface comIf, 
		byte blockNumber, 
		byte[] appUid
	) throws MssException{
	
		byte[] readData = null;
		CommandAnswerInfo lastCaI;
		Tlv tlvContainer;
		int dataOffset;
		int tagType = GlobalFunctionsParameters.TagType;
		
		switch (tagType){
		
		case 22:
			readData = new byte[6];
			readData[0] = 0x02;
			readData[1] = 0x23;
			readData[2] = blockNumber;
			readData[3] = 0x00;
			// The fourth byte stays a fixed zero, and appendCrc fills bytes 4 and 5.
			appendCrc(readData);
			break;
			
		case 245:
			readData = new byte[13];
			readData[0] = 0x22;
			readData[1] = 0x20;
			// Type 245 frames carry the first eight bytes of appUid after the two command bytes,
			// so appUid must hold at least eight bytes for this type; the other frames ignore it.
			System.arraycopy(appUid, 0, readData, 2,8);
			readData[10] = blockNumber;
			appendCrc(readData);
			break;
			
		case 5:
		case 249:
			// Tag type cannot be used
			readData = null;
			break;
			
		default:
			readData = new byte[5];
			readData[0] = 0x02;
			readData[1] = 0x20;
			readData[2] = blockNumber;
			appendCrc(readData);
			break;
		}
		
		if (readData == null)
			throw new WrongParameterException("Tag Type not supported");		
		
		tlvContainer = new Tlv((byte)0, readData);		
		
		lastCaI = LEGIC_DIRECT_OS50.envelope(comIf, comIf.isBtInterface(), tlvContainer.getTlvByteArray());
		
		if (lastCaI.getResult() == 0){
			readData = lastCaI.getData();
			if (readData[1] == 0x00){
				dataOffset = 2;
				byte[] returnValue = new byte[readData.length - 2 - 2];
				System.arraycopy(readData, dataOffset, returnValue, 0, returnValue.length);
				return returnValue;
			}
		}
		return null;
	}
	
	/**
	 * Mirrors readBlock, but copies bytesToWrite after the block number, so each frame is the
	 * payload plus its header and two CRC bytes. Only tag type 5 throws here. It returns true only
	 * for result 0 with answer byte 1 equal to 0.
	 */
	public static boolean 
	writeBlock(
			CommunicationInterface comIf, 
			byte blockNumber, 
			byte[] appUid,
			byte[] bytesToWrite
		) throws MssException{
		
		byte[] writeData = null;
		CommandAnswerInfo lastCaI;
		Tlv tlvContainer;
		int tagType = GlobalFunctionsParameters.TagType;
		
		switch (tagType){
		
		case 5:
			// Tag type cannot be used
			writeData = null;
			break;
			
		case 7:
			writeData = new byte[5 + bytesToWrite.length];
			writeData[0] = 0x42;
			writeData[1] = 0x21;
			writeData[2] = blockNumber;
			System.arraycopy(bytesToWrite, 0, writeData, 3, bytesToWrite.length);
			appendCrc(writeData);
			break;
			
		case 245:
			writeData = new byte[13 + bytesToWrite.length];
			writeData[0] = 0x22;
			writeData[1] = 0x21;
			System.arraycopy(appUid, 0, writeData, 2,8);
			writeData[10] = blockNumber;
			System.arraycopy(bytesToWrite, 0, writeData, 11, bytesToWrite.length);
			appendCrc(writeData);
			break;			
			
		default:
			writeData = new byte[5 + bytesToWrite.length];
			writeData[0] = 0x02;
			writeData[1] = 0x21;
			writeData[2] = blockNumber;
			System.arraycopy(bytesToWrite, 0, writeData, 3, bytesToWrite.length);
			appendCrc(writeData);
			break;
		}
		
		if (writeData == null)
			throw new WrongParameterException("Tag Type not supported");		
				
		tlvContainer = new Tlv((byte)0, writeData);		
		
		lastCaI = LEGIC_DIRECT_OS50.envelope(comIf, comIf.isBtInterface(), tlvContainer.getTlvByteArray());
		
		if (lastCaI.getResult() == 0){
			if (lastCaI.getData()[1] == 0x00)
				return true;
		}
		return false;
	}	
	
	/**
	 * Unlike readBlock and writeBlock, this frame does not depend on the tag type. The null check
	 * on the answer comes first, so a missing answer gives false rather than an exception.
	 */
	public static boolean commitApplication(CommunicationInterface comIf,byte blockNumber)throws MssException{
		byte[] commitData = null;

		CommandAnswerInfo lastCaI;
		Tlv tlvContainer;
		
		commitData = new byte[5];
		commitData[0] = 0x02;
		commitData[1] = 0x22;
		commitData[2] = blockNumber;
		appendCrc(commitData);
		
		tlvContainer = new Tlv((byte)0, commitData);		
		lastCaI = LEGIC_DIRECT_OS50.envelope(comIf, comIf.isBtInterface(), tlvContainer.getTlvByteArray());
		
		return ((lastCaI != null) &&
				(lastCaI.getResult() == 0) &&
				(lastCaI.getData()[1] == 0x00));
	}
	
	/**
	 * Calculates the CRC (polynomial 0x8408, start value 0xFFFF) over all
	 * bytes except the last two and stores its complement in the last two bytes.
	 * 
	 * @param aInput
	 *            array of values, the last two bytes receive the CRC.
	 */
	private static void
	appendCrc(byte[] aInput) {
		int localCrc = 0xFFFF;
		
		int i;
		int bit;
				
		// Only aInput.length - 2 bytes are covered, so the caller must size the array with two
		// trailing bytes reserved.
		for (i = 0; i < (aInput.length-2); i++) {
			localCrc ^= aInput[i] & 0xff;
			for (bit = 0; bit < 8; bit++) {
				if ((localCrc & 1) != 0)
					localCrc = (localCrc >> 1) ^ 0x8408;
				else
					localCrc >>= 1;
			}
		}
		// The inverted low byte of the CRC is stored first, followed by the inverted high byte.
		aInput[aInput.length - 2] = (byte) ~(localCrc & 0xff);
		aInput[aInput.length - 1] = (byte) ~((localCrc >> 8) & 0xff);
	}
	

	/**
	 * Returns exactly len bytes read from byte offset of the application whose UID equals uid. It
	 * returns null when no application exists, the select fails or any block read fails. An
	 * unmatched UID throws after a state reset. Listing exceptions are logged and rethrown, while
	 * exceptions during select and read are logged and become null.
	 */
	public static byte[] readData(
		CommunicationInterface comIf,
		byte[] uid,
		int offset, 
		int len
	) throws MssException{
		
		int blockNumber, bytesToSkip;
		boolean match;
		byte[] outBuffer; 
		CommandAnswerInfo lastCaI;
		Tlv tlvContainer;
		
		outBuffer = new byte[len];
		
		//  Get application UIDs
		List<byte[]> applicationUids = null;
		byte selectedApplication = -1;
		
		try{
			applicationUids = listApplicationUids(comIf);
			if (applicationUids.isEmpty()){
				return null;
			}
			// Find UID in list
			match = false;
			// The index is a byte equal to the entry's position in the search answer; if a UID
			// occurs twice, the last match wins.
			for (byte i=0; i<applicationUids.size(); i++){
				if (HelperFunctions.compareBytes(uid, applicationUids.get(i))){
					// UID matches
					match = true;
					selectedApplication = i;
				}
			}
			if (match == false) selectedApplication = -1;
		}
		catch(Exception ex){
			// Add dev log; an exception while listing reaches the caller.
			InternalDev.devLog(ex);
			throw ex;
		}		
		
		if (selectedApplication == -1){
			
			try{
				Reader_LEGIC.setApplState(comIf, (byte)2);
			}catch(Exception ex){ InternalDev.devLog(ex); }

			throw new WrongParameterException("Wrong UID");
		}
		
		// Read data from application
		TagParameters params = new TagParameters(GlobalFunctionsParameters.TagType);

		// Calculate StartBlockNumber
		if ( (offset % params._iblocklength) != 0 ){
			// With a block length of 4 and offset 10, two bytes of the first block are skipped and
			// reading starts at block 2 plus params._offset.
			bytesToSkip = offset % params._iblocklength;
		} else {
			bytesToSkip = 0;
		}
		
		blockNumber = (offset / params._iblocklength) + params._offset;
		
		// Step 2: Select Application and set Secuirty Status
		// Build Tlv
		byte[] selectData = new byte[4];
		// Byte 1 carries the list index found above; the other three bytes are fixed.
		selectData[0] = 0x01;
		selectData[1] = selectedApplication;
		selectData[2] = 0x01;
		selectData[3] = 0x00;
		tlvContainer = new Tlv((byte)0, selectData);
		
		byte[] readData;
		int lengthCounter = 0;
		
		try{
			lastCaI = LEGIC_DIRECT_OS50.select(comIf, comIf.isBtInterface(), tlvContainer.getTlvByteArray());
			if (lastCaI.getResult() != 0){
				// Select Failed
				return null;
			}
				
			// Step3: Read Data until enough data is collected
			do{
				// The do-while reads at least one block even for len 0, and the same uid is passed
				// for type-245 frames.
				readData = readBlock(comIf, (byte)blockNumber, uid);
				if (readData == null) {
					// Reading Failed
					try{
						Reader_LEGIC.setApplState(comIf, (byte)2);
					}catch(Exception ex){ InternalDev.devLog(ex); }
					return null;
				}
				
				// Append Data to output buffer
				for (byte singleByte : readData){
					if (bytesToSkip > 0){
						// Skipping Bytes
						bytesToSkip--;
					}	
					else{
						// Add Data to output buffer
						if (lengthCounter < len)	outBuffer[lengthCounter] = singleByte;
						// Bytes beyond len are still counted but not stored, and the growing count
						// is what ends the loop.
						lengthCounter++;
					}						
				}			
				// Increment BlockNumber;
				blockNumber++;
				
			}while(lengthCounter < len);
		}
		catch(Exception ex){
			// Return Null
			InternalDev.devLog(ex);
			try{
				Reader_LEGIC.setApplState(comIf, (byte)2);
			}catch(Exception ex2){ InternalDev.devLog(ex2); }
			return null;
		}

		// This is the success path, and it resets the application state just like the failure
		// paths above.
		try{
			Reader_LEGIC.setApplState(comIf, (byte)2);
		}catch(Exception ex){ InternalDev.devLog(ex); }
		
		return outBuffer;
	}
	
	
	/**
	 * Writes data at byte offset into the application with UID applUid and, if commit is set,
	 * commits each block. Partial first and last blocks are completed with the current content via
	 * readData, so only whole blocks are sent. It returns false on a failed read, select, write or
	 * commit. An unknown UID throws WrongParameterException, and a listing exception here is only
	 * logged before it ends in that same throw.
	 */
	public static boolean
	writeData(
			CommunicationInterface comIf,
			byte[] applUid,
			int offset,
			byte[] data,
			boolean commit
		) throws MssException{
		
		int blockNumber;
		boolean match;

		CommandAnswerInfo lastCaI;
		Tlv tlvContainer;
		
		
		int len = data.length;
		
		//  Get application UIDs
		List<byte[]> applicationUids = null;
		byte selectedApplication = -1;
		byte[] selBuffer;
		try{
			applicationUids = listApplicationUids(comIf);
			// Find UID in list
			match = false;
			for (byte i=0; i<applicationUids.size(); i++){
				if (HelperFunctions.compareBytes(applUid, applicationUids.get(i))){
					// UID matches
					match = true;
					selectedApplication = i;
				}
			}
			if (match == false) selectedApplication = -1;
		}
		catch(Exception ex){
			// Add dev log
			InternalDev.devLog(ex);
		}

		if (selectedApplication == -1){
			
			try{
				Reader_LEGIC.setApplState(comIf, (byte)2);
			}catch(Exception ex){ InternalDev.devLog(ex); }
			throw new WrongParameterException("Wrong UID");
		}

		// Write data to application
		TagParameters params = new TagParameters(GlobalFunctionsParameters.TagType);
		
		int lengthCounter = 0;
		boolean lReturnValue = true;
		byte[] readData;
		
		// Patch offset to block start
		if ( (offset % params._iblocklength) != 0 ){
			// Read current Data until Offset 
			int bytesToRead = offset % params._iblocklength;
			// With block length 4, offset 6 and 3 data bytes, bytes 4 and 5 are read and put in
			// front of the data, giving 5 bytes at offset 4.
			int newOffset = (offset / params._iblocklength) * params._iblocklength;
			readData = readData(comIf, applUid, newOffset, bytesToRead);
			if (readData == null){
				// Reading current content failed 
				try{
					Reader_LEGIC.setApplState(comIf, (byte)2);
				}catch(Exception ex){ InternalDev.devLog(ex); }
				return false;
			}
			// Append bytes before used data
			byte[] backup = data;
			int i, j;
			data = new byte[data.length + readData.length];
			for (i=0; i<readData.length; i++){
				data[i] = readData[i];
			}
			for (j=0; j<backup.length; j++){
				data[j+i] = backup[j];
			}
			len = data.length;
			offset = newOffset;
		}
		
		// Patch length to block end
		if ( (len % params._iblocklength) != 0){
			// Continuing the example, len 5 gives (1 + 1) * 4 - 5 = 3 bytes read from offset 9 and
			// appended, making 8 bytes, which is two whole blocks.
			int bytesToRead = (len / params._iblocklength + 1) * params._iblocklength - len;
			readData = readData(comIf, applUid, offset + len, bytesToRead);
			if (readData == null){
				// Reading current content failed 
				try{
					Reader_LEGIC.setApplState(comIf, (byte)2);
				}catch(Exception ex){ InternalDev.devLog(ex); }
				return false;
			}
			// Append bytes after used data
			byte[] backup = data;
			int i, j;
			data = new byte[data.length + bytesToRead];
			for (i=0; i<backup.length; i++){
				data[i] = backup[i];
			}
			for (j=0; j<bytesToRead; j++){
				data[j+i] = readData[j];
			}
			len = data.length;
		}
		
		//  Get application UIDs
		applicationUids = null;
		selectedApplication = -1;
		try{
			applicationUids = listApplicationUids(comIf);
			// Find UID in list
			match = false;
			for (byte i=0; i<applicationUids.size(); i++){
				if (HelperFunctions.compareBytes(applUid, applicationUids.get(i))){
					// UID matches
					match = true;
					selectedApplication = i;
				}
			}
			if (match == false) selectedApplication = -1;
		}
		catch(Exception ex){
			// Add dev log
			InternalDev.devLog(ex);
		}
		
		if (selectedApplication == -1){
			
			try{
				Reader_LEGIC.setApplState(comIf, (byte)2);
			}catch(Exception ex){ InternalDev.devLog(ex); }
			throw new WrongParameterException("Wrong UID");
		}
		
		// Step 2: Select Application and set Secuirty Status
		// Build Tlv
		selBuffer = new byte[4];
		selBuffer[0] = 0x01;
		selBuffer[1] = selectedApplication;
		selBuffer[2] = 0x01;
		selBuffer[3] = 0x00;
		tlvContainer = new Tlv((byte)0, selBuffer);
		
		try{
			lastCaI = LEGIC_DIRECT_OS50.select(comIf, comIf.isBtInterface(), tlvContainer.getTlvByteArray());
			if (lastCaI.getResult() != 0)
				return false;
	
		// Step3: Write Data until all data is written
			blockNumber = (offset / params._iblocklength) + params._offset;
			// The labelled block lets a failed write or commit leave the loop at once with
			// lReturnValue false, while still passing through the state reset below.
			writeBytes: 
			{
				 do{
					 int i;
					 byte bwrite;
					 byte[] towrite = new byte[params._iblocklength];
					 
					 // Positions past len are filled with zero.
					 for (i = 0; i < params._iblocklength; i++){
						 if (lengthCounter < len)
							 bwrite = data[lengthCounter];
						 else{
							  bwrite = 0;  
						 }
						 lengthCounter++;
						 towrite[i] = bwrite;
					}
			
					if( !writeBlock( comIf, (byte)blockNumber, applUid, towrite)){
						lReturnValue = false;
						break  writeBytes;
					}
					
					// Each block is committed straight after its write and before the next block
					// is written.
					if (commit) {
						if( !commitApplication( comIf, (byte)blockNumber)){
							lReturnValue = false;
							break  writeBytes;
						}
					}
					
					// Increment block number
					blockNumber ++;
	
				}while (lengthCounter < len);
			}
		}
		catch(Exception ex){
			// Log & Return false
			InternalDev.devLog(ex);
			try{
				Reader_LEGIC.setApplState(comIf, (byte)2);
			}catch(Exception ex2){ InternalDev.devLog(ex2); }
			return false;
		}

		try{
			Reader_LEGIC.setApplState(comIf, (byte)2);
		}catch(Exception ex){ InternalDev.devLog(ex); }
		
		return lReturnValue;
	}
	
}
