package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;

import java.util.List;

/**
 * Picks the LEGIC UID search by the configured protocol type.
 */
public class ISO14443B_LEGIC {

	/**
	 * reads the UID's of all available Legic Tags
	 * @param device
	 * @return List of UId's
	 * @throws MssException
	 */
	public static List<byte[]> readUIDs(CommunicationInterface device)
			throws MssException {
		// Protocol type 12290 uses the Tlv3 search. Every other type falls back to the Txp3
		// search.
		if (GlobalFunctionsParameters.getProtocolType() == 12290)
			return Os50Tlv3Search.listTlv3Values(device);
		else
			return Os40Txp3Search.listTxp3Entries(device);
	}
	
	/**
	 * reads the UID's of all Available Legic Tags
	 * @param device
	 * @return array of bytes containing all UIDs as returned by reader
	 * @throws MssException
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface device)
			throws MssException {
		// Same protocol-type split as readUIDs, but returns the reader's raw bytes.
		if (GlobalFunctionsParameters.getProtocolType() == 12290)
			return Os50Tlv3Search.searchTlv3Data(device);
		else
			return Os40Txp3Search.searchTxp3Data(device);
	}
}
