package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

import java.util.Arrays;

/**
 * Class representing the ID info of RFID readers.<BR /><BR />
 * 
 * The ID info is composed as follows (8 bytes):<BR />
 * <PRE>
 * 	Reader ID (3 Bytes): 24-bit little-endian, e.g. 01 02 03 = 197121
 * 
 * 	HW Info (2 Bytes):
 * 		First byte is the HW_Config
 * 		Second byte is the HW_Index
 * 
 * 	FW Info (3 Bytes):
 *  	First byte is the Major version number
 *  	Second byte is the Minor version number
 *  	Third byte is the Build number
 * </PRE>
 * The 3000 command 0xF6 and the v4 reader information answer carry these 8 bytes as data; LEGIC
 * readers carry them in IDB index 2 after two leading bytes.
 */
public class ReaderIDInfo
{
	private final byte[] rawBytes;
	
	/**
	 * Creates a ReaderIDInfo instance from the given data contained by the raw byte array
	 * 
	 * @param data Raw data from the reader
	 * 
	 * @exception CommunicationException - If the reader sends fewer than 8 bytes
	 */
	public ReaderIDInfo(byte[] data) throws MssException
	{
		if (data.length < 8)
			throw new CommunicationException();
		this.rawBytes = Arrays.copyOf(data, data.length);
	}
	
	/**
	 * Replaces the HW and FW info with the more precise values of the hardware information, so
	 * getHwInfo(), getFwInfo() and getBytes() report them from now on.
	 * 
	 * @param hwInfo Hardware information read from the reader
	 */
	public void setHwInfo(HardwareInfo hwInfo)
	{
		// HardwareInfo holds HW_Config, HW_Index, Major, Minor, Build at bytes 2..6
		System.arraycopy(hwInfo.getBytes(), 2, this.rawBytes, 3, 5);
	}
	
	/**
	 * String representation of the reader ID
	 * 
	 * @return The reader ID as a decimal number
	 */
	public String getReaderID()
	{
		int readerId = rawBytes[0] & 0xFF;
		readerId += (rawBytes[1] & 0xFF) << 8;
		readerId += (rawBytes[2] & 0xFF) << 16;
		return Integer.toString(readerId);
	}
	
    /**
     * String representation of the HW info
     * 
     * @return The HW info: HWconfig.HWindex
     */
    public String getHwInfo()
    {
        return HelperFunctions.bytesToHexStr(Arrays.copyOfRange(rawBytes, 3, 5)).replace(' ', '.');
    }
    
	/**
	 * String representation of the FW info
	 * 
	 * @return The FW info: FWMajor.FWMinor.FWBuild
	 */
    public String getFwInfo()
    {
        return HelperFunctions.bytesToHexStr(Arrays.copyOfRange(rawBytes, 5, 8)).replace(' ', '.');
    }
	
	/**
	 * Returns a reference to the ID information byte array
	 * 
	 * @return byte[] The ID information; [3] is HW_Config and [4] is HW_Index
	 */
	public byte[] getBytes()
	{
		return this.rawBytes;
	}
}
