/*
 * Reads, writes and identifies LEGIC data by UID through the reader's OS50 direct commands.
 * findLocation asks up to four sources for their UID lists and reports which source and list
 * position hold the UID; each source is turned on by a bit of the global system mask. readData,
 * writeData and readInfo turn that pair into a four-byte application TLV, select it, search a
 * segment, and then read or write. They then reset the application state with setApplState(2), and
 * a failed reset is logged rather than thrown.
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.Tlv;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class LegicTagAccess
{
	/**
	 * Searches the enabled sources in a fixed order and returns the first match. The type is 1, 2,
	 * 3 or 0 by source, and the index is the position in that source's list. If some source
	 * returned entries but none matched, the type and index are -1. If no source returned
	 * anything, the result is null. Exceptions from the sources propagate.
	 */
	private static TagLocation findLocation ( CommunicationInterface com, byte[] uId ) throws MssException
	{
		// initDone records that an earlier source was queried, so the tag search below resets the
		// application state first. apiSearchDone becomes true only when some source returned a
		// non-empty list, and that is what produces the -1 result.
		boolean  initDone = false;
		boolean apiSearchDone = false;
		
		
		// The list is cleared before each later source, so an index counts that source's entries only.
		List<byte[]> uIdList = new ArrayList<byte[]>();
		
		// Either bit 1 or bit 0x10000000 turns on the application-UID source; the single |
		// evaluates both tests, which only read the mask.
		if ( (GlobalFunctionsParameters.getSystemMask() & 1L) != 0 | (GlobalFunctionsParameters.getSystemMask() & 0x10000000L) != 0 )
		{
			uIdList.addAll( LegicDataAccess.listApplicationUids( com ) );
			initDone = true;
			
			if ( ! uIdList.isEmpty() )
			{
				// idx is a byte because it becomes TagLocation.index and later a byte of the
				// selector TLV.
				for ( byte idx = 0; idx < uIdList.size(); idx++)
				{
					if ( HelperFunctions.compareBytes ( uId, uIdList.get ( idx ) ) )
					{
						// The result is type 1 plus the list position, so a match at the third
						// entry gives (1, 2).
						return ( new TagLocation ( uId, (byte)1, idx) );
					}
				}
				apiSearchDone = true;
			}
		}

		if ( (GlobalFunctionsParameters.getSystemMask() & 0x100L) != 0 )
		{
			uIdList.clear();
			uIdList.addAll( Os50TlvSearch.listTlvValues( com ) );
			initDone = true;
			
			if ( ! uIdList.isEmpty() )
			{
				for ( byte idx = 0; idx < uIdList.size(); idx++)
				{
					if ( HelperFunctions.compareBytes ( uId, uIdList.get ( idx ) ) )
					{
						return ( new TagLocation ( uId, (byte)2, idx) );
					}
				}
				apiSearchDone = true;
			}
		}

		if ( (GlobalFunctionsParameters.getSystemMask() & 0x800L) != 0 )
		{
			uIdList.clear();
			uIdList.addAll( Os50Tlv3Search.listTlv3Values( com ) );
			initDone = true;
			
			if ( ! uIdList.isEmpty() )
			{
				for ( byte idx = 0; idx < uIdList.size(); idx++)
				{
					if ( HelperFunctions.compareBytes ( uId, uIdList.get ( idx ) ) )
					{
						return ( new TagLocation ( uId, (byte)3, idx) );
					}
				}
				apiSearchDone = true;
			}
		}

		if ( (GlobalFunctionsParameters.getSystemMask() & 0x40L) != 0 )
		{
			// The tag search runs last, and the application state is reset before it only if
			// another source was queried; if the reset fails, it is logged and the search still
			// runs.
			if ( initDone )
			{
				try
				{
					Reader_LEGIC.setApplState ( com, (byte)2 );
				}
				catch (Exception e)
				{
					InternalDev.devLog( e );
				}
			}
			
			uIdList.clear();
			uIdList.addAll( LegicTagSearch.getTagUids( com ) );
			
			if ( ! uIdList.isEmpty() )
			{
				for ( byte idx = 0; idx < uIdList.size(); idx++)
				{
					if ( HelperFunctions.compareBytes ( uId, uIdList.get ( idx ) ) )
					{
						return ( new TagLocation ( uId, (byte)0, idx) );
					}
				}
				apiSearchDone = true;
			}
		}

		if ( apiSearchDone )
		{
			// If Tag was not found in entries, it must be a LEGIC Tag which is not programmed in the selected tag types
			// So create an own TagLocation object, but don't request the data
			return ( new TagLocation ( uId, (byte)-1, (byte)-1 ) );
		}
		
		return  ( null );
	}

	public static byte[] readData ( final CommunicationInterface com, final byte[] uId, final int offset, final int length ) throws MssException
	{
		TagLocation tagLoc;
		
		// The length is cast to a byte for the read command, and 0x7F is the largest value that
		// stays positive.
		if ( length > 0x7F )
			throw ( new WrongParameterException("Length is too big") );
			
		
		try
		{
			// Any lookup exception, MssException included, is logged and treated like a missing
			// result, so the caller gets null instead.
			tagLoc = findLocation ( com, uId );
		}
		catch (Exception e1)
		{
			InternalDev.devLog( e1 );
			tagLoc = null;
		}							
		
		// Init failed or Tag not known to API
		if (tagLoc == null) 
			return null;
		
		// An unmatched UID (index -1) goes to the else branch, which resets the state and throws.
		if ( tagLoc.index != (byte)-1) // LEGIC Tag with API
		{
			// The selector is the source type, the list index and two zero bytes, wrapped in a TLV
			// with tag 0; the second entry of the TLV source gives 02 01 00 00.
			byte[] application = new byte[4];
			
			application[0] = tagLoc.type;
			application[1] = tagLoc.index;
			application[2] = (byte)0;
			application[3] = (byte)0;
			
			final Tlv applicationTlv = new Tlv( (byte)0, application );
			
			
			try
			{
				// Because of &&, searchSegment is skipped when select fails; the segment searched
				// is the global page, with no key.
				if ( 
							(LEGIC_DIRECT_OS50.select ( com, com.isBtInterface(), applicationTlv.getTlvByteArray () ).getResult() == 0 )
						&&
							(LEGIC_DIRECT_OS50.searchSegment ( com, com.isBtInterface(), (byte) GlobalFunctionsParameters.getPage(), (byte)0, null ).getResult() == 0 )
					) 
				{
					// The state is reset right after the read and before its result is checked, so
					// the reset happens whether or not the read succeeded.
					CommandAnswerInfo answer = LEGIC_DIRECT_OS50.read( com, com.isBtInterface(), offset, (byte)length );
					
					try
					{
						Reader_LEGIC.setApplState ( com, (byte)2 );
					}
					catch (Exception e)
					{
						InternalDev.devLog( e );
					}

					
					if ( answer.getResult() == 0 )
					{
						// The first byte of the answer data is dropped, so an answer of five bytes
						// yields four.
						byte[] responseBytes = new byte[ answer.getData().length - 1];
						
						System.arraycopy( answer.getData(), 1, responseBytes, 0, responseBytes.length );
						
						return ( responseBytes );
					}
					
				}
			}
			catch (Exception e)
			{
				InternalDev.devLog( e );
			}
			
			// This is reached when select, the segment search or the read failed or threw; the
			// state is reset and null is returned below.
			try
			{
				Reader_LEGIC.setApplState ( com, (byte)2 );
			}
			catch (Exception e)
			{
				InternalDev.devLog( e );
			}
		}
		else
		{
			try
			{
				Reader_LEGIC.setApplState ( com, (byte)2 );
			}
			catch (Exception e)
			{
				InternalDev.devLog( e );
			}
			throw ( new WrongParameterException("Wrong UID") );
		}
		
		return (null);
	}
	
	public static boolean writeData ( final CommunicationInterface com, final byte[] uId, final int offset, final byte[] data ) throws MssException
	{
		TagLocation tagLoc;
		
		// Writes are capped at 0xFF bytes, unlike the 0x7F read limit; null data throws at this
		// length check.
		if ( data.length > 0xFF )
			throw ( new WrongParameterException("Too many bytes") );
			
		
		try
		{
			tagLoc = findLocation ( com, uId );
		}
		catch (Exception e1)
		{
			InternalDev.devLog( e1 );
			tagLoc = null;
		}							
		
		// Init failed or Tag not known to API
		if (tagLoc == null) 
			return false;
		
		// This is the same -1 test as in readData; the byte index widens to int, so -1 still
		// matches.
		if ( tagLoc.index != -1) // LEGIC Tag with API
		{
			byte[] application = new byte[4];
			
			application[0] = tagLoc.type;
			application[1] = tagLoc.index;
			application[2] = (byte)0;
			application[3] = (byte)0;
			
			final Tlv applicationTlv = new Tlv( (byte)0, application );
			
			
			try
			{
				if ( 
							(LEGIC_DIRECT_OS50.select ( com, com.isBtInterface(), applicationTlv.getTlvByteArray () ).getResult() == 0 )
						&&
							(LEGIC_DIRECT_OS50.searchSegment ( com, com.isBtInterface(), (byte) GlobalFunctionsParameters.getPage(), (byte)0, null ).getResult() == 0 )
					) 
				{
					// true is returned only when select, the segment search and the write all
					// report result 0.
					CommandAnswerInfo answer = LEGIC_DIRECT_OS50.write( com, com.isBtInterface(), offset, data );
					
					try
					{
						Reader_LEGIC.setApplState ( com, (byte)2 );
					}
					catch (Exception e)
					{
						InternalDev.devLog( e );
					}

					
					if ( answer.getResult() == 0 )
					{
						return ( true );
					}
					
				}
			}
			catch (Exception e)
			{
				InternalDev.devLog( e );
			}
			
			try
			{
				Reader_LEGIC.setApplState ( com, (byte)2 );
			}
			catch (Exception e)
			{
				InternalDev.devLog( e );
			}
		}
		else
		{
			try
			{
				Reader_LEGIC.setApplState ( com, (byte)2 );
			}
			catch (Exception e)
			{
				InternalDev.devLog( e );
			}
			throw ( new WrongParameterException("Wrong UID") );
		}
		
		return (false);
	}
	
	/**
	 * With a UID, the entry is located through findLocation; without one, entry 0 of the first
	 * enabled source that lists anything is used. segment and readKey go to the segment search in
	 * place of the global page.
	 */
	public static String readInfo ( final CommunicationInterface com, final byte[] uId, final byte segment, final byte[] readKey )  throws MssException
	{
		boolean  initDone = false;
		
		// type and applicationId form the selector, and applicationId -1 means no entry has been
		// chosen yet.
		byte type=0x00, applicationId=-1;
		
		if ( uId != null )
		{
			TagLocation tagLoc;
			
			try
			{
				tagLoc = findLocation ( com, uId );
			}
			catch (Exception e1)
			{
				InternalDev.devLog( e1 );
				tagLoc = null;
			}							
			
			// Init failed or Tag not known to API
			if (tagLoc == null) 
			{
				applicationId = -1;
			}
			else
			{
				// A null lookup and an unmatched one both leave applicationId at -1, so both end
				// in the Wrong UID exception below.
				applicationId = tagLoc.index;
				type = tagLoc.type;
			}
		}
		else
		{
			// In this branch, source errors are logged rather than thrown. The list is never
			// cleared, because each later source runs only while the list is still empty.
			List<byte[]> uIdList = new ArrayList<byte[]>();
			
			if ( (GlobalFunctionsParameters.getSystemMask() & 1L) != 0 | (GlobalFunctionsParameters.getSystemMask() & 0x10000000L) != 0 )
			{
				try
				{
					uIdList.addAll( LegicDataAccess.listApplicationUids( com ) );
				}
				catch (Exception e)
				{
					InternalDev.devLog( e );
				}
				initDone = true;
				
				// type is set even when the source returns nothing, so it ends up as the last
				// source queried; only a non-empty list fixes applicationId at 0.
				type = (byte)1;
				
				if ( ! uIdList.isEmpty() )
				{
					applicationId = 0;
				}
			}
	
			if ( applicationId == -1 && (GlobalFunctionsParameters.getSystemMask() & 0x100L) != 0 )
			{
				try
				{
					uIdList.addAll( Os50TlvSearch.listTlvValues( com ) );
				}
				catch (Exception e)
				{
					InternalDev.devLog( e );
				}
				initDone = true;
				
				type = (byte)2;
				
				if ( ! uIdList.isEmpty() )
				{
					applicationId = 0;
				}
			}
		
			if ( applicationId == -1 && (GlobalFunctionsParameters.getSystemMask() & 0x800L) != 0 )
			{
				try
				{
					uIdList.addAll( Os50Tlv3Search.listTlv3Values( com ) );
				}
				catch (Exception e)
				{
					InternalDev.devLog( e );
				}
				initDone = true;
				
				type = (byte)3;
				
				if ( ! uIdList.isEmpty() )
				{
					applicationId = 0;
				}
			}
			
			if ( applicationId == -1 && (GlobalFunctionsParameters.getSystemMask() & 0x40L) != 0 )
			{
				if ( initDone )
				{
					try
					{
						Reader_LEGIC.setApplState ( com, (byte)2 );
					}
					catch (Exception e)
					{
						InternalDev.devLog( e );
					}
				}
				
				try
				{
					uIdList.addAll( LegicTagSearch.getTagUids( com ) );
				}
				catch (Exception e)
				{
					InternalDev.devLog( e );
				}
				
				type = (byte)0;
				
				if ( ! uIdList.isEmpty() )
				{
					applicationId = 0;
				}
			}
		}

		// When nothing is found, a caller-given UID is an error, while a search without a UID just
		// returns null.
		if ( applicationId == -1 )
		{
			try
			{
				Reader_LEGIC.setApplState ( com, (byte)2 );
			} 
			catch (Exception e)
			{
				InternalDev.devLog( e );
			}
			
			if ( uId != null )
				throw new WrongParameterException("Wrong UID");
			else
				return null;
		}
		
		long rawUid = 0L;

		byte[] segmentBytes = new byte[4];
		segmentBytes[0] = type;
		segmentBytes[1] = applicationId;
		segmentBytes[2] = (byte)0;
		segmentBytes[3] = (byte)0;
			
		final Tlv segmentTlv = new Tlv( (byte)0, segmentBytes );
			
			
		try
		{
			if ( 
						(LEGIC_DIRECT_OS50.select ( com, com.isBtInterface(), segmentTlv.getTlvByteArray () ).getResult() == 0 )
					&&
						(LEGIC_DIRECT_OS50.searchSegment ( com, com.isBtInterface(), segment, (byte)0, readKey ).getResult() == 0 )
				) 
			{
				// Reads seven bytes from the start of the selected segment.
				CommandAnswerInfo answer = LEGIC_DIRECT_OS50.read( com, com.isBtInterface(), 0, (byte)7 );
				
				try
				{
					Reader_LEGIC.setApplState ( com, (byte)2 );
				}
				catch (Exception e)
				{
					InternalDev.devLog( e );
				}

				
				if ( answer.getResult() == 0 )
				{
					byte[] responseBytes = new byte[ answer.getData().length - 1];
					
					System.arraycopy( answer.getData(), 1, responseBytes, 0, responseBytes.length );
					
					// Four zero bytes followed by the response make getLong an unsigned big-endian
					// value of response bytes 0 to 3; response 00 00 01 02 AA BB CC gives 258 and
					// the string "258 | AABBCC". With fewer than four response bytes, the buffer
					// is too short and getLong throws; the catch below logs it and null results.
					ByteBuffer buffer = ByteBuffer.allocate( 3 + answer.getData().length ).put( new byte[]{0,0,0,0} ).put( responseBytes );
					
					((Buffer) buffer).position( 0 );
					
					rawUid = buffer.getLong();
					
					StringBuilder uidString = new StringBuilder();
					
					uidString.append( rawUid );
					
					uidString.append( " | " );
					
					for ( int idx = 4; idx < responseBytes.length; idx++ )
					{
						// Adding 0x100 before formatting and dropping the leading digit pads each
						// byte to two hex digits, so 0x0A becomes 0A.
						uidString.append( Integer.toString( (responseBytes[idx] & 0xFF) + 0x100, 16).substring(1).toUpperCase() );
					}
					
					return ( uidString.toString() );
				}
				
			}
		}
		catch (Exception e)
		{
			InternalDev.devLog( e );
		}
		
		try
		{
			Reader_LEGIC.setApplState ( com, (byte)2 );
		}
		catch (Exception e)
		{
			InternalDev.devLog( e );
		}
		
		return (null);
	}

	
	/**
	 * Holds the result of findLocation: the source type and the list position, with -1 for both
	 * when no source listed the UID.
	 */
	static final class TagLocation
	{	
		private byte[]uid;

		final byte type, index;

		TagLocation ( final byte[] uid, final byte type, final byte index )
		{
			this.uid = uid;
			this.type = type;
			this.index = index;
		}
	}

}
