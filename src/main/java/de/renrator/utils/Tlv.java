package de.renrator.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A type-length-value entry as used by LEGIC OS50 search, select and envelope data.<BR /><BR />
 * 
 * <PRE>
 * 	T (1 Byte): type
 * 	L (1 Byte): length of V, 0..255
 * 	V (L Bytes): value, which may itself be a list of TLVs
 * </PRE>
 * For example T=0, L=1, V=2 is 00 01 02.
 */
public class Tlv
{
	private final byte type;
	private final byte[] value;
	
	public Tlv(byte type, byte[] value)
	{
		this.type = type;
		this.value = value;
	}
	
	/**
	 * Splits the data into consecutive TLVs. A last entry whose value runs past the end of the
	 * data is dropped.
	 * 
	 * @param data The TLV bytes
	 * @return The TLVs in order, empty for empty data
	 */
	public static List<Tlv> getTlvList(byte[] data)
	{
		List<Tlv> tlvList = new ArrayList<Tlv>();
		int pos = 0;
		while (pos + 2 <= data.length)
		{
			int length = data[pos + 1] & 0xFF;
			if (pos + 2 + length > data.length)
				break;
			tlvList.add(new Tlv(data[pos], Arrays.copyOfRange(data, pos + 2, pos + 2 + length)));
			pos += 2 + length;
		}
		return tlvList;
	}
	
	/**
	 * @return The first TLV of the given type, or null if the list holds none
	 */
	public static Tlv findTlvWithType(List<Tlv> tlvList, byte type)
	{
		for (Tlv tlv : tlvList)
		{
			if (tlv.getT() == type)
				return tlv;
		}
		return null;
	}
	
	public byte getT()
	{
		return type;
	}
	
	public byte[] getV()
	{
		return value;
	}
	
	/**
	 * @return T, L and V as one byte array
	 */
	public byte[] getTlvByteArray()
	{
		byte[] tlvBytes = new byte[value.length + 2];
		tlvBytes[0] = type;
		tlvBytes[1] = (byte) value.length;
		System.arraycopy(value, 0, tlvBytes, 2, value.length);
		return tlvBytes;
	}
}
