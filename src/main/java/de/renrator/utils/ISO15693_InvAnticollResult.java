package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Result of one ISO15693 inventory round with 16 slots (3000 command 0x7D, option 0x82).<BR /><BR />
 * 
 * The reader's answer data is laid out as follows:
 * <PRE>
 * 	UID count n (1 Byte)
 * 	UIDs (n x 8 Bytes): each in the order that command 0x20 returns it (least significant byte first, E0 last)
 * 	Collision count m (1 Byte)
 * 	Slot numbers (m x 1 Byte): 0..15, the slots in which several tags answered
 * </PRE>
 * e.g. 01 06 05 04 03 02 01 04 E0 01 07 is one UID and a collision in slot 7. Empty data means
 * nothing was found.<BR />
 * As in ISO 15693, a mask of L bits is compared with the lowest L bits of the UID, and the slot is
 * given by the 4 UID bits that follow. A collision in slot s therefore yields the mask of the round
 * with s added at bits L..L+3; mask bytes are least significant first. For example, round mask
 * 4 bits {0x05} and slot 7 give 8 bits {0x75}.
 */
public class ISO15693_InvAnticollResult
{
	/**
	 * A mask that several tags answered to; it is queried in a later round.
	 */
	public static class ISO15693_InvAnticoll_Collision
	{
		private final byte collisionMaskBitLength;
		private final byte[] collisionMaskBytes;
		
		ISO15693_InvAnticoll_Collision(byte collisionMaskBitLength, byte[] collisionMaskBytes)
		{
			this.collisionMaskBitLength = collisionMaskBitLength;
			this.collisionMaskBytes = collisionMaskBytes;
		}
		
		public byte getCollisionMaskBitLength()
		{
			return collisionMaskBitLength;
		}
		
		public byte[] getCollisionMaskBytes()
		{
			return collisionMaskBytes;
		}
	}
	
	private final List<byte[]> uidList = new ArrayList<byte[]>();
	private final List<ISO15693_InvAnticoll_Collision> collidedMaskList = new ArrayList<ISO15693_InvAnticoll_Collision>();
	
	/**
	 * @param collisionMaskBitLength Bit length of the mask sent in this round (0 = no mask)
	 * @param collisionMaskBytes The mask sent in this round, null for none
	 * @param rawInventoryData The answer data of the round
	 * @exception CommunicationException - If the data ends before its counts say
	 */
	public ISO15693_InvAnticollResult(byte collisionMaskBitLength, byte[] collisionMaskBytes, byte[] rawInventoryData) throws MssException
	{
		if (rawInventoryData == null || rawInventoryData.length == 0)
			return;
		int uidCount = rawInventoryData[0] & 0xFF;
		int pos = 1;
		if (rawInventoryData.length < pos + uidCount * 8 + 1)
			throw new CommunicationException();
		for (int i = 0; i < uidCount; i++, pos += 8)
			uidList.add(Arrays.copyOfRange(rawInventoryData, pos, pos + 8));
		int collisionCount = rawInventoryData[pos++] & 0xFF;
		if (rawInventoryData.length < pos + collisionCount)
			throw new CommunicationException();
		
		int bitLength = collisionMaskBitLength > 0 ? collisionMaskBitLength : 0;
		// A UID has 64 bits, so a full mask cannot be split any further
		if (bitLength + 4 > 64)
			return;
		long mask = 0;
		for (int i = 0; collisionMaskBytes != null && i < collisionMaskBytes.length && i < 8; i++)
			mask |= (collisionMaskBytes[i] & 0xFFL) << (8 * i);
		mask &= (1L << bitLength) - 1;
		for (int i = 0; i < collisionCount; i++)
		{
			long newMask = mask | ((long) (rawInventoryData[pos + i] & 0x0F) << bitLength);
			byte[] newMaskBytes = new byte[(bitLength + 4 + 7) / 8];
			for (int k = 0; k < newMaskBytes.length; k++)
				newMaskBytes[k] = (byte) (newMask >> (8 * k));
			collidedMaskList.add(new ISO15693_InvAnticoll_Collision((byte) (bitLength + 4), newMaskBytes));
		}
	}
	
	public List<byte[]> getUidList()
	{
		return uidList;
	}
	
	public List<ISO15693_InvAnticoll_Collision> getCollidedMaskList()
	{
		return collidedMaskList;
	}
}
