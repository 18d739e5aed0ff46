/*
 * Wraps LEGIC_DIRECT_OS40 commands for the reader's application state and its IDB data, passing
 * ci.isBtInterface() along each time. The getters throw ReaderErrorException with the reader's
 * result when it is non-zero, while the setters report that case as false. readReaderID builds on
 * getIDB with index 0x2.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.ReaderIDInfo;

public class Reader_LEGIC
{
	public static ReaderIDInfo readReaderID(CommunicationInterface ci) throws MssException
	{
		// Drops the first two bytes of IDB 0x2 and wraps the rest in ReaderIDInfo. A reply shorter
		// than two bytes gives a negative array size and throws NegativeArraySizeException.
		byte[] mIDB = getIDB(ci, (byte)0x2);
		byte[] mData = new byte[mIDB.length - 2];
		System.arraycopy(mIDB,2,mData,0,mData.length);
		
		return new ReaderIDInfo(mData);
	}
	
	public static byte getApplState(CommunicationInterface ci) throws MssException
	{
		CommandAnswerInfo mInfo = LEGIC_DIRECT_OS40.applState(ci, ci.isBtInterface(), (byte)0x00);

		if(mInfo.getResult() == 0x00)
		{
			// Only the first data byte of a successful reply is returned as the state.
			return mInfo.getData()[0];
		}
		else
			throw new ReaderErrorException(mInfo.getResult());
	}
	
	public static boolean setApplState(CommunicationInterface ci, byte nState) throws MssException
	{
		CommandAnswerInfo mInfo = LEGIC_DIRECT_OS40.applState(ci, ci.isBtInterface(), nState);

		return mInfo.getResult() == 0x00;
	}
	
	public static boolean setIDB(CommunicationInterface ci, byte nIndex, byte[] nData) throws MssException
	{
		CommandAnswerInfo mInfo = LEGIC_DIRECT_OS40.setIDB(ci, ci.isBtInterface(), nIndex, nData);

		return mInfo.getResult() == 0x00;
	}
	
	public static byte[] getIDB(CommunicationInterface ci, byte nIndex) throws MssException
	{
		CommandAnswerInfo mInfo = LEGIC_DIRECT_OS40.getIDB(ci, ci.isBtInterface(), nIndex);
		
		if(mInfo.getResult() == 0x00)
			return mInfo.getData();
		else
		{
			throw new ReaderErrorException(mInfo.getResult());
		}
	}
}
