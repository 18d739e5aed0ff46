/*
 * Runs the LEGIC_DIRECT_OS50 search with parameter bytes {0x00, 0x01, 0x03} and pulls values out
 * of the TLV-encoded reply. searchTlv3Data returns the raw reply and sets the shared
 * GlobalFunctionsParameters.TagType to 250 when data comes back. listTlv3Values parses that reply
 * with Tlv.getTlvList.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

final class Os50Tlv3Search
{
	public static List<byte[]> listTlv3Values(CommunicationInterface ci) throws MssException
	{
		List<byte[]> mResultList = new ArrayList<byte[]>();
		
		byte[] mReceivedData = searchTlv3Data(ci);
		if(mReceivedData != null)
		{
			// Each top-level TLV of type 0x00 is parsed again as a nested list, and the value of
			// its type 0x01 child is collected. Other top-level types and entries without that
			// child are skipped.
			for(Tlv mTlvTopLevel : Tlv.getTlvList(mReceivedData))
			{
				if(mTlvTopLevel.getT() == 0x00)
				{
					Tlv mTlvValue = Tlv.findTlvWithType(Tlv.getTlvList(mTlvTopLevel.getV()), (byte)0x01);
					if(mTlvValue != null)
						mResultList.add(mTlvValue.getV());
				}
			}
		}
		
		return mResultList;
	}
	
	/**
	 * Returns null for a non-zero result or an empty reply, which leaves listTlv3Values with an
	 * empty list.
	 */
	public static byte[] searchTlv3Data(CommunicationInterface ci) throws MssException
	{
		CommandAnswerInfo mInfo = LEGIC_DIRECT_OS50.search(ci, ci.isBtInterface(), new byte[] {0x00,0x01,0x03});
		
		if(mInfo.getResult() == 0x00)
		{
			if(mInfo.getData().length != 0)
			{
				GlobalFunctionsParameters.TagType = 250;
				return mInfo.getData();
			}
			else
				return null;
		}
		else
			return null;
	}
}
