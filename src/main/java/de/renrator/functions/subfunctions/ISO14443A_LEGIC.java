/*
 * Lists tag identifiers by delegating to one of two search helpers, chosen on each call by
 * GlobalFunctionsParameters.getProtocolType(): value 12290 uses Os50TlvSearch, and any other value
 * uses Os40TxpSearch.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;

import java.util.List;

public class ISO14443A_LEGIC {
	
	public static List<byte[]> readUIDs(CommunicationInterface _comIf) throws MssException
	{
    	if(GlobalFunctionsParameters.getProtocolType() == 12290)
    	{
    		return Os50TlvSearch.listTlvValues(_comIf);
    	}
    	else
		{
			return Os40TxpSearch.listTxpEntries(_comIf);
		}
	}
	
	/**
	 * Same choice as readUIDs, but returns the raw search data bytes instead of a list.
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface _comIf) throws MssException
	{
    	if(GlobalFunctionsParameters.getProtocolType() == 12290)
    	{
    		return Os50TlvSearch.searchTlvData(_comIf);
    	}
    	else
		{
			return Os40TxpSearch.searchTxpData(_comIf);
		}
	}

}
