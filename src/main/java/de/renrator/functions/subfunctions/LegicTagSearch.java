package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal class to handle Legic tag search and get UIDs available.<br>
 */
final class LegicTagSearch 
{
	/**
	 * Gets UIDs of all Legic tags found by the reader.<br>
	 * The search data is scanned for TLVs of type 0x00; inside each of them the TLV of
	 * type 0x01 holds the UID.
	 * @param ci : {@link CommunicationInterface} used for the communication with the reader.
	 * @return a List of byte[] where each item is the UID of a found tag. Returns an empty list
	 * if no tag was found.<br>
	 * @throws MssException
	 */
	public static List<byte[]> getTagUids(CommunicationInterface ci) throws MssException
	{
		ArrayList<byte[]> result = new ArrayList<byte[]>();
		
		byte[] anTagData = searchTagData(ci);
		if (anTagData != null)
		{
			// Only top-level TLVs of type 0x00 are inspected. Their values are parsed again as a
			// nested TLV list.
			for (Tlv tlv : Tlv.getTlvList(anTagData))
			{
				if (tlv.getT() == (byte)0)
				{					
					// Look for the UID TLV inside this one
					Tlv tlvMid = Tlv.findTlvWithType(Tlv.getTlvList(tlv.getV()), (byte)1); 
					// Entries with no type 0x01 TLV are skipped silently. The list is never null,
					// only empty.
					if (tlvMid != null)
						result.add(tlvMid.getV());
				}				
			}
		}
		
		return result;
	}
	
	/**
	 * Runs a Legic search and returns the raw answer data.<br>
	 * @param ci : An instance of the currently used {@link CommunicationInterface}. 
	 * @return byte[] : the search answer data, or null if the search failed or returned no data.
	 * @throws MssException
	 */
	public static byte[] searchTagData(CommunicationInterface ci) throws MssException
	{
		byte[] anCmdSearchTagData = {0x00, (byte)0x01, 0x00};
		
		CommandAnswerInfo ai = LEGIC_DIRECT_OS50.search(ci, ci.isBtInterface(), anCmdSearchTagData);
		
		// A non-zero search result returns null without throwing.
		if (ai.getResult() == (byte)0x00)
		{
			// An empty answer is treated like no tag, and TagType is left unchanged in that case.
			if (ai.getData().length == 0)
				return null;
			
			// The global TagType parameter is updated by this function.
			GlobalFunctionsParameters.TagType = 244;
			
			return ai.getData();
		}
		
		return null;
	}
}
