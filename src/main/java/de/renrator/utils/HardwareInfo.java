package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

/**
 * Class representing the hardware info of RFID readers.<BR /><BR />
 * 
 * The HW info is composed as follows:<BR />
 * <PRE>
 * 	Device Type (2 Bytes)
 * 
 * 	HW Info (2 Bytes):
 * 		First byte is the HW_Config
 * 		Second byte is the HW_Index
 * 
 * 	FW Info (3 Bytes):
 *  	First byte is the Major version number
 *  	Second byte is the Minor version number
 *  	Third byte is the Build number
 * 
 * 	Protocol Info Bits (1 Byte)
 * 		Masks
 * 			Protocol 4.1: 0x4
 * 			Protocol 3000: 0x2
 * 			Protocol 2000: 0x1
 * 
 * 	ASIC Info Data: available ASIC count 	(1 Byte)
 * 	ASIC Info Data: info length 			(1 Byte)
 * 	ASIC Info Data: ...  					(x Bytes) info length
 *  ...
 * </PRE>
 */
public class HardwareInfo
{
	private final byte[] rawBytes;
	
	private final byte[] deviceType;
	private final byte hwConfig;
	private final byte hwIndex;
	private final byte fwMajor;
	private final byte fwMinor;
	private final byte fwBuild;
	private final byte protocolFlags;
	private ASICInfo[] asics;
	
	/**
	 * Creates a HardwareInfo instance from the given data contained by the raw byte array
	 * 
	 * @param rawBytes Raw data from the reader
	 * 
	 * @exception CommunicationException - If the reader sends unknown or wrong data
	 */
	public HardwareInfo(byte[] rawBytes) throws MssException
	{
        if (rawBytes.length < 9)
            throw new CommunicationException();  
        this.rawBytes = rawBytes;
        this.deviceType = new byte[2];
        this.deviceType[0] = rawBytes[0];
        this.deviceType[1] = rawBytes[1];
        this.hwConfig = rawBytes[2];
        this.hwIndex = rawBytes[3];
        this.fwMajor = rawBytes[4];
        this.fwMinor = rawBytes[5];
        this.fwBuild = rawBytes[6];
        this.protocolFlags = rawBytes[7];
        byte asicCount = rawBytes[8];
        if(asicCount > 0)
        {
        	asics = new ASICInfo[asicCount];
            int asicOffset = 9; // ASIC entries start after the ASIC count byte
            for(int asicIndex=0; asicIndex<this.asics.length; asicIndex++)
            {
                if(asicOffset >= rawBytes.length)
                    throw new CommunicationException();
                int asicinfolen = rawBytes[asicOffset] & 0xFF;
                if(asicinfolen > rawBytes.length - asicOffset - 1)
                    throw new CommunicationException();
                byte[] asicinfo = new byte[asicinfolen];
                for (int i = 0; i < asicinfolen; i++)
                    asicinfo[i] = rawBytes[asicOffset + 1 + i];
                this.asics[asicIndex] = new ASICInfo(asicinfo);
                asicOffset += asicinfolen + 1;
            }
        }
	}

	/**
	 * String representation of the device type
	 * 
	 * @return The device type: two hex bytes separated by a dot
	 */
	public String getDeviceType()
	{
        String hexstr = "";
        hexstr += Integer.toString((deviceType[0] & 0xff) + 0x100, 16).substring(1).toUpperCase();
        hexstr += "." + Integer.toString((deviceType[1] & 0xff) + 0x100, 16).substring(1).toUpperCase();
        return hexstr;
	}
	
    /**
     * String representation of the HW info
     * 
     * @return The HW info: HWconfig.HWindex
     */
    public String getHwInfo()
    {
        String hexstr = "";
        hexstr += Integer.toString((hwConfig & 0xff) + 0x100, 16).substring(1).toUpperCase();
        hexstr += "." + Integer.toString((hwIndex & 0xff) + 0x100, 16).substring(1).toUpperCase();
        return hexstr;
    }
    
	/**
	 * String representation of the FW info
	 * 
	 * @return The FW info: FWMajor.FWMinor.FWBuild
	 */
    public String getFwInfo()
    {
        String hexstr = "";
        hexstr += Integer.toString((fwMajor & 0xff) + 0x100, 16).substring(1).toUpperCase();
        hexstr += "." + Integer.toString((fwMinor & 0xff) + 0x100, 16).substring(1).toUpperCase();
        hexstr += "." + Integer.toString((fwBuild & 0xff) + 0x100, 16).substring(1).toUpperCase();
        return hexstr;
    }
	
	/**
	 * Returns a reference to the raw hardware information byte array
	 * 
	 * @return byte[] The information received from the reader, may contain ASIC info
	 */
	public byte[] getBytes()
	{
		return this.rawBytes;
	}
	
	/**
	 * Returns a string of hexadecimal characters / bytes
	 * 
	 * @return The byte array's contents in the form of a string of hexadecimal characters
	 */
	public String toHexString()
	{
		return HelperFunctions.bytesToHexStr(this.rawBytes);
	}
	
	/**
	 * Returns a string representation of the hardware info
	 * 
	 * @return The hardware info string (multiline)
	 */
	@Override
	public String toString()
	{
		String str = "";
		// Device info
		str += "Device Type: " + getDeviceType() + "\n";
        // HW info
        str += "HW Info: " + getHwInfo() + "\n";
        // FW info
        str += "FW Info: " + getFwInfo() + "\n";
		// Supported protocol(s)
		str += "Supported Protocol(s):\n";
		if((this.protocolFlags & 0x1) != 0)
			str += "   Protocol 2000\n";
		if((this.protocolFlags & 0x2) != 0)
			str += "   Protocol 3000\n";
		if((this.protocolFlags & 0x4) != 0)
			str += "   Protocol 4.1\n";
		// ASIC info
		str += "ASIC(s):\n";
		StringBuilder asicInfoSb = new StringBuilder(str);
		if(this.asics != null)
		{
			for(ASICInfo asic : this.asics)
			{
				asicInfoSb.append(asic.toString());
				asicInfoSb.append("\n");
			}
		}
		str = asicInfoSb.toString();
		return str;
	}    
}
