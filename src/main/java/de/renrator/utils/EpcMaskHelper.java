package de.renrator.utils;

/**
 * Builds the mask (filter) data that the v4 UHF_ReadEPC command carries in masked mode.<BR /><BR />
 * 
 * <PRE>
 * 	Memory bank (1 Byte): 0 reserved, 1 EPC, 2 TID, 3 user
 * 	Offset (2 Bytes): bit address in the bank, big-endian
 * 	Length (1 Byte): mask length in bits
 * 	Mask (ceil(Length / 8) Bytes): the mask bits, first bit in the most significant bit
 * </PRE>
 * e.g. bank 1, offset 24, 8 bits, mask {0x02} gives 01 00 18 08 02.
 */
public class EpcMaskHelper
{
	/**
	 * @param maskBank Memory bank of the mask
	 * @param maskOffset Bit address of the mask in the bank
	 * @param maskLength Mask length in bits (0..255)
	 * @param maskData Mask bytes; missing bytes are sent as 0 and bytes beyond the length are left out
	 * @return The filter bytes
	 */
	public static byte[] getEpcFilterBytes(byte maskBank, int maskOffset, byte maskLength, byte[] maskData)
	{
		int maskByteCount = ((maskLength & 0xFF) + 7) / 8;
		byte[] filter = new byte[4 + maskByteCount];
		filter[0] = maskBank;
		filter[1] = (byte) (maskOffset >> 8);
		filter[2] = (byte) maskOffset;
		filter[3] = maskLength;
		if (maskData != null)
			System.arraycopy(maskData, 0, filter, 4, Math.min(maskData.length, maskByteCount));
		return filter;
	}
}
