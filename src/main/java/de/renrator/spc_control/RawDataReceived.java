package de.renrator.spc_control;

/**
 * One data message of an SPC reader: the text between the data prefix and suffix that
 * SpcInterfaceControl is set to, without them, and the ID of the reader that sent it.
 */
public class RawDataReceived
{
	private final int readerId;
	private final String data;
	
	public RawDataReceived(int readerId, String data)
	{
		this.readerId = readerId;
		this.data = data;
	}
	
	public int getReaderId()
	{
		return readerId;
	}
	
	public String getData()
	{
		return data;
	}
}
