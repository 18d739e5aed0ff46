/*
 * Runs the LEGIC_DIRECT_OS40 transponder search with selector 0x02 and splits the reply into
 * separate entries. searchTxpData sends the command and returns the raw reply. On a hit it also
 * sets the shared GlobalFunctionsParameters.TagType to 247. listTxpEntries calls it and walks the
 * count and length layout.
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;

import java.util.ArrayList;
import java.util.List;

final class Os40TxpSearch
{
	/**
	 * Returns an empty list when the search finds nothing. Example: reply {2, 1, A, 2, B, C}
	 * yields [A] and [B, C].
	 */
	public static List<byte[]> listTxpEntries(CommunicationInterface ci) throws MssException
	{
		List<byte[]> mResultList = new ArrayList<byte[]>();
		
		byte[] mReceivedData = searchTxpData(ci);
		if(mReceivedData != null)
		{
			// First byte: entry count, then length-prefixed entries
			byte nCount = mReceivedData[0];
			int nIndex = 1;
			for(int i = 0; i < nCount; i++)
			{
				try
				{
					byte[] mEntryCopy = new byte[mReceivedData[nIndex]];
					for(int n = 0; n < mEntryCopy.length; n++)
						mEntryCopy[n] = mReceivedData[n+nIndex+1];
					mResultList.add(mEntryCopy);
					// Steps past the length byte and the entry bytes, so nIndex lands on the next
					// length prefix: from 1 with length 1 it moves to 3.
					nIndex += mReceivedData[nIndex] + 1;
				}
				catch(Exception ex)
				{
					// A length that runs past the end of the reply makes the copy throw; the
					// exception is logged and the entries parsed so far are returned.
					InternalDev.devLog(ex);
					return mResultList;
				}
			}
			return mResultList;
		}
		else
			return mResultList;
	}
	
	/**
	 * Returns null for a non-zero reader result and for a zero first byte, so TagType changes only
	 * when entries were found.
	 */
	public static byte[] searchTxpData(CommunicationInterface ci) throws MssException
	{
		CommandAnswerInfo mInfo = LEGIC_DIRECT_OS40.searchTxp(ci, ci.isBtInterface(), (byte)0x02);
		
		if(mInfo.getResult() == 0x00)
		{
			if(mInfo.getData()[0] != 0)
			{
				GlobalFunctionsParameters.TagType = 247;
				return mInfo.getData();
			}
			else
				return null;
		}
		else
			return null;
	}
}
