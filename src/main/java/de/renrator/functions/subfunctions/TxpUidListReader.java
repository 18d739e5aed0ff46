/*
 * Lists transponder UIDs found by an OS40 transponder search. readTxpData issues the search and
 * returns its data only when the result is 0 and the first byte, the entry count, is non-zero; in
 * that case it also sets the global TagType to 244. readUidList splits that data into UIDs.
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;

import java.util.ArrayList;
import java.util.List;

final class TxpUidListReader
{  				
	public static List<byte[]> readUidList( final CommunicationInterface com ) throws MssException
	{
		final List<byte[]>  returnList = new ArrayList<byte[]>();

		final byte[] txpData = readTxpData( com );

		if ( txpData != null )
		{
			byte[] complete_Uid = null;

			byte idx;
			byte idx2;


			// After the count byte, each entry is a length byte followed by that many UID bytes,
			// so 02 03 A B C 01 D gives two UIDs.
			byte availTags = txpData[0];
			{				
				int position = 1;
				// data is listed in following order:
				//    complete length (1  byte)
				//    complete UID    (length bytes)   
				for (idx = 0; idx < availTags; idx++) 
				{
					// Data that is too short, or a length byte above 0x7F (negative as a byte),
					// throws here, and the loop ends with the UIDs parsed so far.
					try	
					{
						complete_Uid = new byte[txpData[position]];
					
						for (idx2 = 0; idx2 < complete_Uid.length; idx2++) 
						{
							complete_Uid[idx2] = txpData[position +1 + idx2];
						}
						
						returnList.add ( complete_Uid );
						
						position += (txpData[position] + 1);
					} catch (Exception e)	{
						InternalDev.devLog( e );
						// return the UIDs which have already been determined
						break;
					}
				}
			}
		}
		
		return ( returnList );
	}

	public static byte[] readTxpData ( final CommunicationInterface com ) throws MssException
	{
		byte[] returnValue = null;
		
		final CommandAnswerInfo txpScanAnswer = LEGIC_DIRECT_OS40.searchTxp( com, com.isBtInterface(), (byte)0 ); 
	     
	    if ( txpScanAnswer.getResult() == 0 )
	    {
	    	returnValue = txpScanAnswer.getData();
	    	
	    	if ( returnValue[0] == 0 )
	    	{
	    		returnValue = null;
	    	}
	    	else
	    	{
	          // set tag type
	          GlobalFunctionsParameters.TagType = 244;
	    	}
      	}
		
      	return ( returnValue );
	}
}
