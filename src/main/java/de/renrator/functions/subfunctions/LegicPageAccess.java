/*
 * Reads and writes a byte range in the segment of a chosen tag application, and reads a chip
 * identifier as text. Each of these uses LEGIC_DIRECT_OS40 in the order selectTxp, searchSegment,
 * then read or write. findApplication turns a UID into a search type and index by running each
 * search enabled in the global system mask, all adding to one combined list. Application state is
 * reset with setApplState(2) on each exit path that follows the search step, and failures of that
 * reset are only logged.
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.HelperFunctions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

final class LegicPageAccess{

	/**
	 * Returns the read bytes without the answer's first byte. It returns null if no application
	 * was found at all or if any step fails. If entries were found but the UID matched none, it
	 * throws WrongParameterException. len must stay at or below 127 because it is passed as a
	 * byte, where 128 would become negative.
	 */
	public static byte[] readSegment (
		CommunicationInterface comIf,
		byte[] applUid, 
		int offset, 
		int len
	) throws MssException{
		AppSelection lastSelection;
		byte[] lastReadData;
		CommandAnswerInfo lastCaI;
		
		if (len > 127)
			throw new WrongParameterException("Length is too big");
		
		 lastSelection = null;
		 try { lastSelection = findApplication (comIf, applUid); }
		 catch (Exception e) { InternalDev.devLog(e);}
		
		if ( lastSelection == null)
			return null;
		
		if (lastSelection.index != -1){
			try{
				// Select application
				lastCaI = LEGIC_DIRECT_OS40.selectTxp (comIf, comIf.isBtInterface(),lastSelection.type, lastSelection.index, (byte)0, (byte)0);
				if (lastCaI.getResult() == 0){
					
					// Search segment
					lastCaI = LEGIC_DIRECT_OS40.searchSegment(comIf, comIf.isBtInterface(),(byte)GlobalFunctionsParameters.getPage(),(byte)0x00, null);
					if (lastCaI.getResult() == 0){
						
						// Read data
						lastCaI = LEGIC_DIRECT_OS40.read(comIf, comIf.isBtInterface(),offset,(byte)len);
						// Reset Application
						try{
							Reader_LEGIC.setApplState(comIf, (byte)2);
						}catch(Exception ex){ InternalDev.devLog(ex); }
						if (lastCaI.getResult() == 0){
							// Skip first byte of the answer
							lastReadData = new byte[lastCaI.getData().length-1];
							System.arraycopy(lastCaI.getData(), 1, lastReadData, 0, lastReadData.length);
							return lastReadData;
						}
					}
				}
			}
			catch(Exception ex){
				InternalDev.devLog(ex);
			}
			
			try{
				Reader_LEGIC.setApplState(comIf, (byte)2);
			}catch(Exception ex){ InternalDev.devLog(ex); }
			return null;
		}
		
		try{
			Reader_LEGIC.setApplState(comIf, (byte)2);
		}catch(Exception ex){ InternalDev.devLog(ex); }
		throw new WrongParameterException("Wrong UID");
	}	


	/**
	 * Follows the same selection, search and reset flow as readSegment, limited to 255 data bytes,
	 * and returns true only when the write answer has result 0.
	 */
	public static boolean 
	writeSegment(
		CommunicationInterface comIf, 
		byte[] applUid, 
		int offset, 
		byte [] data
	) throws MssException{
		AppSelection lastSelection;
		CommandAnswerInfo lastCaI;
	
		
		if (data.length > 255)
			throw new WrongParameterException("Too many bytes");
		
		 lastSelection = null;
		 try{
			 lastSelection = findApplication( comIf, applUid);
		 }
		catch (Exception e){
			InternalDev.devLog(e);
		}

		if ( lastSelection == null)
			return false;
		
		if (lastSelection.index != -1){
			try{
				// Select application
				lastCaI = LEGIC_DIRECT_OS40.selectTxp (comIf, comIf.isBtInterface(),lastSelection.type, lastSelection.index, (byte)0, (byte)0);
				if (lastCaI.getResult() == 0){
					
					// Search segment
					lastCaI = LEGIC_DIRECT_OS40.searchSegment(comIf, comIf.isBtInterface(),(byte)GlobalFunctionsParameters.getPage(),(byte)0x00, null);
					if (lastCaI.getResult() == 0){
						
						// write data
						CommandAnswerInfo sendDataCaI = LEGIC_DIRECT_OS40.write (comIf, comIf.isBtInterface(),offset, data);
						//Reset Application
						try{
							Reader_LEGIC.setApplState(comIf, (byte)2);
						}catch(Exception ex){ InternalDev.devLog(ex); }
						if (sendDataCaI.getResult() == 0){
							return true;
						}
					}
				}
			}
			catch(Exception ex){
					InternalDev.devLog(ex);
			}
			
			try{
				Reader_LEGIC.setApplState(comIf, (byte)2);
			}catch(Exception ex){ InternalDev.devLog(ex); }
			return false;
		}
		
		try{
			Reader_LEGIC.setApplState(comIf, (byte)2);
		}catch(Exception ex){ InternalDev.devLog(ex); }
		throw new WrongParameterException("Wrong UID");
	}	

	/**
	 * Holds the search type that produced the match, which is 1, 2, 3 or 0, or -1 for the
	 * fallback, together with the index into the combined list; both are passed to selectTxp.
	 */
	static final class AppSelection{
		private byte[] uid;
		final byte type;
		final byte index;
		
		AppSelection(byte[] applUid, byte applType, byte applIndex){
			uid = applUid;
			type = applType;
			index = applIndex;
		}
	}
	
	/**
	 * Returns the first entry equal to applUid, with type 1 for the tag ID list, 2 for the type-2
	 * search, 3 for the type-3 search and 0 for the UID list reader. Exceptions from any search
	 * reach the caller.
	 */
	private static AppSelection findApplication (
		CommunicationInterface comIf, 
		byte[] applUid
	) throws MssException{
	
		// All found entries are collected in one list, the index refers to this list
		ArrayList<byte[]> foundApps = new ArrayList<byte[]>();
		
		// A LEGIC search has been executed -> application state has to be reset
		boolean legicSearched;
		// At least one entry has been found
		boolean appsFound;
		// Return the fallback selection if no UID matches
		boolean useFallback = true;
		
		// Either mask bit 0x1 or bit 0x10000000 enables this first search.
		if ( ((GlobalFunctionsParameters.getSystemMask() & 0x1L) != 0) |
			 ((GlobalFunctionsParameters.getSystemMask() & 0x10000000L) != 0) ){
			foundApps.addAll(LegicMemory.listTagIds(comIf));
			if (foundApps.isEmpty()){
				legicSearched = true;
				appsFound = false;
			}
			else{
				// The index i counts positions in foundApps, which at later stages also includes
				// entries from earlier searches.
				for (byte i=0; i<foundApps.size(); i++){
					if(HelperFunctions.compareBytes(applUid, foundApps.get(i))){
						return new AppSelection(applUid, (byte)1, i);
					}
				}
				legicSearched = true;
				appsFound = true;
			}
		}
		else{
			legicSearched = false;
			appsFound = false;
		}
		
		if ( (GlobalFunctionsParameters.getSystemMask() & 0x100L) != 0){
			foundApps.addAll(Os40TxpSearch.listTxpEntries(comIf));
			if (!foundApps.isEmpty()) {
				for (byte i=0; i<foundApps.size(); i++){
					if(HelperFunctions.compareBytes(applUid, foundApps.get(i))){
						return new AppSelection(applUid, (byte)2, i);
					}
				}
				legicSearched = true;
				appsFound = true;
			}
			else{
				legicSearched = true;
			}
		}
		
		if ( (GlobalFunctionsParameters.getSystemMask() & 0x800L) != 0){
			foundApps.addAll(Os40Txp3Search.listTxp3Entries(comIf));
			if (!foundApps.isEmpty()) {
				for (byte i=0; i<foundApps.size(); i++){
					if(HelperFunctions.compareBytes(applUid, foundApps.get(i))){
						return new AppSelection(applUid, (byte)3, i);
					}
				}
				legicSearched = true;
				appsFound = true;
			}
			else{
				legicSearched = true;
			}
		}

		if ( (GlobalFunctionsParameters.getSystemMask() & 0x40L) != 0){
			// Reset application state before reading the UID list
			if (legicSearched){
				try{
					Reader_LEGIC.setApplState(comIf, (byte)2);
				}catch(Exception ex){ InternalDev.devLog(ex); }
			}
			foundApps.addAll(TxpUidListReader.readUidList(comIf));

			if (!foundApps.isEmpty()){
				for (byte i=0; i<foundApps.size(); i++){
					if(HelperFunctions.compareBytes(applUid, foundApps.get(i))){
						return new AppSelection(applUid,(byte)0x00, i );
					}
				}
			}
			else{
				useFallback = appsFound;
			}
		}
		else{
			useFallback = appsFound;
		}
		
		// The fallback with index -1 is returned when entries were found but none matched, and
		// null when no enabled search returned anything. readSegment and writeSegment turn the
		// fallback into a Wrong UID exception and null into null or false.
		if (useFallback){
			return new AppSelection(applUid,(byte)-1 , (byte)-1);
		}
		
		return null;
	}


	/**
	 * With applUid, the application comes from findApplication, and both a null result and the
	 * fallback leave the index at -1. Without applUid, index 0 of the first enabled search that
	 * returns entries is used. Search and command exceptions are logged, and the method then
	 * returns null.
	 */
	public static String readChipInfo(
		CommunicationInterface comIf, 
		byte[] applUid, 
		byte Fwtlv_finder, 
		byte[] targetUID
	)throws MssException{
			byte applType = 0;
			AppSelection appSelection;
			CommandAnswerInfo lastCaI;
			
			byte[] rawChipId;
			byte applIndex = (byte) -1;
			ArrayList<byte[]> foundApps = null;
			boolean legicSearched = false;
			
			if (applUid != null){
				 appSelection = null;
				 try{
					 appSelection = findApplication(comIf, applUid);
				 }
				catch (Exception e){
					InternalDev.devLog(e);
				}
				if (appSelection != null){
					applIndex = appSelection.index;
					applType = appSelection.type;
				}
			}
			else{
				// AppIndex -1 -> none is found
				foundApps = new ArrayList<byte[]>();
				if ( ((GlobalFunctionsParameters.getSystemMask() & 0x1L) != 0 ) | 
					 ((GlobalFunctionsParameters.getSystemMask() & 0x10000000L) != 0 ) ){
					 legicSearched = true;
					 try{
						 foundApps.addAll(LegicMemory.listTagIds(comIf));
					}
					catch (Exception e){
						InternalDev.devLog(e);
					}
					 if (!foundApps.isEmpty()){
						 applIndex = 0;
						 applType = 1;
					}
				}
				
				// Later searches run only while earlier ones gave no entries, so index 0 always
				// refers to the first search that had entries.
				if ((applIndex == -1) &  ((GlobalFunctionsParameters.getSystemMask() & 0x100L) !=0 ) ){
					legicSearched = true;
					try{
						foundApps.addAll(Os40TxpSearch.listTxpEntries(comIf));
					}
					catch (Exception e){
						InternalDev.devLog(e);
					}
					if (!foundApps.isEmpty()){
						applIndex = 0;
						applType = 2;
					} 
				}
				
				if ((applIndex == -1) & ((GlobalFunctionsParameters.getSystemMask() & 0x800L) != 0 ) ){
					legicSearched = true;
					try{
						foundApps.addAll(Os40Txp3Search.listTxp3Entries(comIf));
					}
					catch (Exception e){
						InternalDev.devLog(e);
					}
					if (!foundApps.isEmpty()){
						applIndex = 0;
						applType = 3;
					}
				}
				
				
				if ((applIndex == -1) & ((GlobalFunctionsParameters.getSystemMask() & 0x40L) !=  0) ){
					// Reset application state before reading the UID list
					if (legicSearched){
						try{
							Reader_LEGIC.setApplState(comIf, (byte)2);
						}catch(Exception ex){ InternalDev.devLog(ex); }
					}
					try{
						foundApps.addAll(TxpUidListReader.readUidList(comIf));
					}
					catch (Exception e){
						InternalDev.devLog(e);
					}
					// The type is set to 0 even if the list stays empty; the index then remains
					// -1.
					applType = 0;
					if (!foundApps.isEmpty())
						applIndex = 0;
				}
			}
			
			// When no application was found, a given UID throws, while a null UID returns null.
			if (applIndex == -1){
				try{
					Reader_LEGIC.setApplState(comIf, (byte)2);
				}catch(Exception ex){ InternalDev.devLog(ex); }
				if (applUid != null)
				{
					throw new WrongParameterException("Wrong UID");
				}
				else	{
					return null;
				}
			}
			
			try{
				lastCaI = LEGIC_DIRECT_OS40.selectTxp (comIf, comIf.isBtInterface(),applType, applIndex, (byte)0 ,(byte)0 );	
				if (lastCaI.getResult() == 0) {
		
					lastCaI = LEGIC_DIRECT_OS40.searchSegment(comIf, comIf.isBtInterface(),Fwtlv_finder, (byte)0x00, targetUID);
					if (lastCaI.getResult() == 0){
	
						// Reads seven bytes at offset 0 of the segment located with Fwtlv_finder
						// and targetUID.
						lastCaI = LEGIC_DIRECT_OS40.read (comIf, comIf.isBtInterface(), 0x00, (byte)0x07);
						try{
							Reader_LEGIC.setApplState(comIf, (byte)2);
						}catch(Exception ex){ InternalDev.devLog(ex); }
						if (lastCaI.getResult() == 0){
							int answerLen = lastCaI.getData().length;
							// Skip first byte of the answer
							rawChipId = new byte[answerLen - 1];
							System.arraycopy(lastCaI.getData(), 1, rawChipId, 0, rawChipId.length);
			                
			                // Four zero bytes are placed before rawChipId, so the big-endian
			                // getLong reads its first four bytes as an unsigned value. rawChipId
			                // must therefore hold at least four bytes.
			                ByteBuffer bufferFwTlV = ByteBuffer.allocate(answerLen + 3);
			                byte[] fill = {0x00,0x00,0x00,0x00};
			                
			                // Prepend zero bytes, so the first four bytes are read as a long value
			                bufferFwTlV.put(fill).put(rawChipId);
			                ((Buffer) bufferFwTlV).position(0); 
			                long chipID = bufferFwTlV.getLong();
			                
			                StringBuilder description = new StringBuilder();
			                description.append(chipID).append(" | ");
			                                
			                // The remaining bytes become uppercase two-digit hex. For rawChipId
			                // {00,00,01,02,0A,FF} the result is "258 | 0AFF".
			                for (int indexSrc = 4; indexSrc < rawChipId.length ; indexSrc ++){
			                	description.append(Integer.toString((rawChipId[indexSrc] & 0xff) + 0x100, 16).substring(1).toUpperCase());
			                }
			
			                return description.toString();
						}
					}
				}
			}
			catch(Exception ex){
				InternalDev.devLog(ex);
			}

			try{
				Reader_LEGIC.setApplState(comIf, (byte)2);
			}catch(Exception ex){ InternalDev.devLog(ex); }
			return null;
	}	
	
}
