package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;

public class ISO14443A_v4 {
	
	public static byte[] readUID(CommunicationInterface _comIf) throws MssException
	{
		byte[] response = _comIf.sendAndReceive(RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte)0x50, CMDList_v4.HF_ISO14443A_UID, StdParams_v4.GET, null), _comIf.isBtInterface(), false);
		if(response == null)
		{
			throw new CommunicationException();
		}
		if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) == 0)
		{
			// On success the global TagType is set to the generic ISO14443A type, as
			// ISO14443A_3000.readUID does, so later TagParameters lookups follow the last tag read.
			// Result 0x24 returns null; other results throw.
			GlobalFunctionsParameters.TagType = 0xF7;
			return RFIDFunctions_v4.mProtocol_v4.getDataBytes(response);
		}
		else
		{
			if(RFIDFunctions_v4.mProtocol_v4.getResultByte(response) != 0x24)
				throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(response));
			return null;
		}
	}
}
