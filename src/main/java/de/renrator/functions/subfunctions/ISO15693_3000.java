/*
 * Builds ISO 15693 tag commands and sends them to the reader in one of two ways: as command groups
 * encoded by the shared mProtocol_3000, or as raw frames passed through Transparent_3000.execute.
 * Most command-group primitives read the reply's result byte: 0 means success, 36 maps to null or
 * false, and other codes raise ReaderErrorException. The byte-level read and write methods start
 * by calling readUID, which records the tag type in GlobalFunctionsParameters.TagType. They then
 * use that shared value to build TagParameters, which turns byte offsets into block numbers.
 * Unaligned writes first read the neighbouring tag bytes and merge them in, so that only whole
 * blocks are rewritten.
 */
package de.renrator.functions.subfunctions;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.ISO15693_InvAnticollResult;
import de.renrator.utils.ISO15693_InvAnticollResult.ISO15693_InvAnticoll_Collision;
import de.renrator.utils.TagParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static de.renrator.functions.RFIDFunctions_3000.mProtocol_3000;

/**
 * This class contains the ISO15693-Commands for the 3000 Reader.
 *
 */

public class ISO15693_3000 {

    /**
     * ISO15693 - get UID
     *
     * @param comInterface
     * @return returns the UID or null if no tag is on air
     * @throws de.renrator.exceptions.MssException
     */
    public static byte[] readUID(CommunicationInterface comInterface) throws MssException {
        // The request carries no options and no data; the shared protocol encoder builds the whole
        // command.
        byte[] command = mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO15693_UID, null, null, null);
        byte[] recData = comInterface.sendAndReceive(command, comInterface.isBtInterface(), false);
        // A null reply means no frame came back at all, and it is reported as a communication
        // failure rather than as an absent tag.
        if (recData == null) throw new CommunicationException();
        if (mProtocol_3000.getResultByte(recData) == 0x00) {
            // Records the detected tag type in the shared GlobalFunctionsParameters.TagType; the
            // byte-level methods below rely on this value after their own readUID call.
            GlobalFunctionsParameters.TagType = TagParameters.identifyTagISO15693Type(mProtocol_3000.getDataBytes(recData), false);
            return mProtocol_3000.getDataBytes(recData);
        } else if (mProtocol_3000.getResultByte(recData) == 36) {
            return null;
        } else throw new ReaderErrorException(mProtocol_3000.getResultByte(recData));
    }

    /**
     * ISO15693 - Inventory/Anticollision, returns the raw result as byte[]
     * Depending on the passed parameters:
     * <p/>
     * 1. If the passed parameters are null, only level 0 will be executed.
     * 2. If the passed parameters contain a collision mask for the next anticollision, then this level is
     * executed.
     *
     * @param comInterface
     * @param collisionMaskBitLength
     * @param collisionMaskBytes
     * @return returns the inventory anticollision result
     * @throws de.renrator.exceptions.MssException
     */
    public static byte[] inventoryAnticollision_Bytes(CommunicationInterface comInterface, byte collisionMaskBitLength, byte[] collisionMaskBytes) throws MssException {
        // Eight option bytes are always sent, and the values set below are fixed whatever the
        // collision mask is.
        byte[] l_bOptions = new byte[8];
        byte[] l_bData = null;
        byte[] l_bRetData = null;

        // Mask data is sent only when the bit length is positive and the mask holds at least
        // bitLength/8 whole bytes, using integer division: 12 bits need 1 byte and 16 bits need 2.
        // Otherwise l_bData stays null and level 0 is run.
        if ((collisionMaskBitLength > 0) && (collisionMaskBytes != null) && (collisionMaskBytes.length >= collisionMaskBitLength / 8)) {
            l_bData = new byte[collisionMaskBytes.length + 1];

            // The data holds the bit length followed by every mask byte; for example, bit length
            // 12 with mask {0xA5, 0x03} gives {12, 0xA5, 0x03}.
            l_bData[0] = collisionMaskBitLength;

            System.arraycopy(collisionMaskBytes, 0, l_bData, 1, collisionMaskBytes.length);
        }

        // inventory command options
        l_bOptions[0] = (byte) 0x82;
        l_bOptions[1] = 0x01;
        l_bOptions[2] = 0x01;
        l_bOptions[3] = 0x01;
        l_bOptions[4] = 0x00;
        l_bOptions[5] = 0X0A;
        l_bOptions[6] = 0x00;
        l_bOptions[7] = 0x00;

        // Sent as a transparent command group, with the fixed options and the optional mask as its
        // fields.
        byte[] command = mProtocol_3000.getCommandToSend(CMDGroup_3000.Transparent_RC663, null, l_bOptions, l_bData);
        byte[] recData = comInterface.sendAndReceive(command, comInterface.isBtInterface(), false);
        if (recData == null) throw new CommunicationException();
        // Result 37 is accepted alongside 0, and its data bytes are returned the same way; any
        // other code raises ReaderErrorException.
        if ((mProtocol_3000.getResultByte(recData) == 0x00) || (mProtocol_3000.getResultByte(recData) == 37)) {
            l_bRetData = mProtocol_3000.getDataBytes(recData);
        } else throw new ReaderErrorException(mProtocol_3000.getResultByte(recData));

        return l_bRetData;
    }

    /**
     * @see #inventoryAnticollision_Bytes
     */
    public static ISO15693_InvAnticollResult inventoryAnticollision(CommunicationInterface comInterface, byte collisionMaskBitLength, byte[] collisionMaskBytes) throws MssException {
        // The raw reply is handed to ISO15693_InvAnticollResult together with the mask that
        // produced it; the list variant below reads its UID list and its collided-mask list.
        byte[] l_bRetData = inventoryAnticollision_Bytes(comInterface, collisionMaskBitLength, collisionMaskBytes);

        return new ISO15693_InvAnticollResult(collisionMaskBitLength, collisionMaskBytes, l_bRetData);

    }

    /**
     * ISO15693- get UID list
     *
     * @param comInterface
     * @return returns a list of uid's or null if no tag is on air
     */
    public static List<byte[]> inventoryAnticollision(CommunicationInterface comInterface) {
        // UIDs accumulate across all anticollision levels, and an empty list is returned as null.
        List<byte[]> l_vRetUidList = new ArrayList<byte[]>();
        ISO15693_InvAnticollResult l_vInvAnticollResult = null;

        try {

            // Level 0: bit length 0 and a null mask make inventoryAnticollision_Bytes send no mask
            // data.
            l_vInvAnticollResult = inventoryAnticollision(comInterface, (byte) 0, null);

            if (!l_vInvAnticollResult.getUidList().isEmpty()) {
                l_vRetUidList.addAll(l_vInvAnticollResult.getUidList());
            }

            if (!l_vInvAnticollResult.getCollidedMaskList().isEmpty()) {

                // This copy serves as a FIFO work queue. Each collided mask is taken from the
                // front, and any new collisions its sub-inventory reports are appended at the
                // back, so the loop ends only when no level reports further collisions.
                List<ISO15693_InvAnticoll_Collision> l_vColMaskList = new ArrayList<ISO15693_InvAnticoll_Collision>(l_vInvAnticollResult.getCollidedMaskList());
                ISO15693_InvAnticoll_Collision l_vCollidedMask = null;
                ISO15693_InvAnticollResult l_vSubAnticollResult = null;


                while (!l_vColMaskList.isEmpty()) {
                    l_vCollidedMask = l_vColMaskList.get(0);

                    // Each sub-inventory sends the bit length and bytes of one collided mask.
                    l_vSubAnticollResult = inventoryAnticollision(comInterface, l_vCollidedMask.getCollisionMaskBitLength(), l_vCollidedMask.getCollisionMaskBytes());

                    if (!l_vSubAnticollResult.getUidList().isEmpty()) {
                        l_vRetUidList.addAll(l_vSubAnticollResult.getUidList());
                    }

                    if (!l_vSubAnticollResult.getCollidedMaskList().isEmpty()) {
                        l_vColMaskList.addAll(l_vSubAnticollResult.getCollidedMaskList());
                    }

                    // Removal happens after the appends, so index 0 is still the mask that was
                    // just processed.
                    l_vColMaskList.remove(0);
                }
            }
        } catch (MssException e) {
            InternalDev.devLog(e);
        }
        // An empty result, including one where the level 0 inventory itself failed, becomes null.
        return l_vRetUidList.isEmpty() ? null : l_vRetUidList;
    }

    /**
     * ISO15693 - read block
     *
     * @param comInterface
     * @param blockNumber
     * @return read result
     * @throws de.renrator.exceptions.MssException
     */
    public static byte[] readBlock(CommunicationInterface comInterface, byte blockNumber) throws MssException {
        // The block number goes in the single option byte, and no data field is sent.
        byte[] bOptions = new byte[]{blockNumber};
        byte[] command = mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO15693_ReadBlock, null, bOptions, null);
        byte[] recbuffer = comInterface.sendAndReceive(command, comInterface.isBtInterface(), false);
        if (recbuffer == null) throw new CommunicationException();
        // Same result mapping as readUID: 0 returns the data bytes, 36 returns null, and anything
        // else throws.
        if (mProtocol_3000.getResultByte(recbuffer) == 0x00) return mProtocol_3000.getDataBytes(recbuffer);
        else if (mProtocol_3000.getResultByte(recbuffer) == 36) return null;
        else throw new ReaderErrorException(mProtocol_3000.getResultByte(recbuffer));
    }

    /**
     * ISO15693 - read block addressed via transparent commands
     *
     * @param comInterface
     * @param bTagType
     * @param bUID
     * @param bBlockNumber
     * @return read block data
     * @throws de.renrator.exceptions.MssException
     */
    public static byte[] readBlockAddressed_transp(CommunicationInterface comInterface, int bTagType, byte[] bUID, byte bBlockNumber) throws MssException {
        byte[] l_bReceiveBuffer = null;
        byte[] l_bData = null;
        // Position starts at 2, just after the flag byte and the command byte.
        int Position = 2;

        // The tag type selects the frame: the listed types use a single-block read and type 22
        // uses a multiple-block read. Any other type throws WrongParameterException before
        // anything is sent.
        switch (bTagType) {
            case 4:
            case 160:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:

                // The frame is flag, command, UID and block number, so an 8-byte UID gives 11
                // bytes. A null bUID fails here with a NullPointerException.
                l_bData = new byte[3 + bUID.length];

                l_bData[0] = 0x22; //addressed
                l_bData[1] = 0x20; //command read single block

                for (byte b : bUID) {
                    l_bData[Position] = b;
                    Position++;
                }

                l_bData[Position] = bBlockNumber;

                break;

            case 22:

                // This frame is one byte longer than the single-block frame because a trailing
                // 0x00 follows the block number, so an 8-byte UID gives 12 bytes.
                l_bData = new byte[4 + bUID.length];

                l_bData[0] = 0x22; //addressed
                l_bData[1] = 0x23; //command read multiple blocks

                for (byte b : bUID) {
                    l_bData[Position] = b;
                    Position++;
                }
                l_bData[Position] = bBlockNumber;
                Position++;
                l_bData[Position] = 0x00;

                break;

            default:
                throw new WrongParameterException();
        }

        // transparent exchange with fixed communication settings
        l_bReceiveBuffer = Transparent_3000.execute(comInterface, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x0A, null, l_bData);
        if (l_bReceiveBuffer == null) throw new CommunicationException();
        // The first reply byte is a status, and on 0 the rest is returned; for example, a 5-byte
        // reply yields its last 4 bytes. Any nonzero status is reported as
        // ReaderErrorException(36), whatever its value, so null is never returned.
        if (l_bReceiveBuffer[0] == 0x00) {
            byte[] l_bRetData = new byte[l_bReceiveBuffer.length - 1];
            System.arraycopy(l_bReceiveBuffer, 1, l_bRetData, 0, l_bRetData.length);
            return l_bRetData;
        } else throw new ReaderErrorException(36);
    }

    /**
     * ISO15693 - read multiple ISO15693 blocks
     *
     * @param comInterface
     * @param bBlockType
     * @param bBlockLength
     * @param bBlockStart
     * @param bUID
     * @param bMaxRecordLength
     * @return read result
     * @throws de.renrator.exceptions.MssException
     */
    public static byte[] readBlocks(CommunicationInterface comInterface, byte bBlockType, byte bBlockLength, byte bBlockStart, byte[] bUID, byte bMaxRecordLength) throws MssException {
        // Byte 0 is 0x00 here but 0x01 in writeBlocks, which uses the same command group. Bytes 1
        // to 3 carry block type, block length and start block, byte 4 is 0x00, and byte 5 is the
        // maximum record length.
        byte[] l_bOptions = new byte[6];
        byte[] l_bData = null;

        l_bOptions[0] = 0x00;
        l_bOptions[1] = bBlockType;
        l_bOptions[2] = bBlockLength;
        l_bOptions[3] = bBlockStart;
        l_bOptions[4] = 0x00;
        l_bOptions[5] = bMaxRecordLength;
        // Only an 8-byte UID is inserted; a null UID or a UID of any other length leaves the
        // six-byte options unchanged.
        if (bUID != null) {
            if (bUID.length == 8) {
                // Grows the options to 15 bytes: byte 4 becomes the UID length 8, bytes 5 to 12
                // hold the UID, and byte 13 the maximum record length. Byte 14 stays 0 from
                // Arrays.copyOf.
                l_bOptions = Arrays.copyOf(l_bOptions, (l_bOptions.length + 9));
                l_bOptions[4 + 0] = 0x08;
                l_bOptions[5 + 0] = bUID[0];
                l_bOptions[6 + 0] = bUID[1];
                l_bOptions[7 + 0] = bUID[2];
                l_bOptions[8 + 0] = bUID[3];
                l_bOptions[9 + 0] = bUID[4];
                l_bOptions[10 + 0] = bUID[5];
                l_bOptions[11 + 0] = bUID[6];
                l_bOptions[12 + 0] = bUID[7];
                l_bOptions[13 + 0] = bMaxRecordLength;
            }
        }

        // l_bData is always null here, so the command carries options only.
        byte[] command = mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO15693_RWBlocks, null, l_bOptions, l_bData);
        byte[] recbuffer = comInterface.sendAndReceive(command, comInterface.isBtInterface(), false);
        if (recbuffer == null) throw new CommunicationException();
        if (mProtocol_3000.getResultByte(recbuffer) == 0x00) return mProtocol_3000.getDataBytes(recbuffer);
        else if (mProtocol_3000.getResultByte(recbuffer) == 36) return null;
        else throw new ReaderErrorException(mProtocol_3000.getResultByte(recbuffer));
    }

    /**
     * ISO15693 - write block
     *
     * @param comInterface
     * @param blockNumber
     * @param data
     * @return write result
     * @throws de.renrator.exceptions.MssException
     */
    public static boolean writeBlock(CommunicationInterface comInterface, byte blockNumber, byte[] data) throws MssException {
        // The block number is the only option byte, and the block content goes into the data field
        // unchanged.
        byte[] bOptions = new byte[]{blockNumber};
        byte[] command = mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO15693_WriteBlock, null, bOptions, data);
        byte[] recbuffer = comInterface.sendAndReceive(command, comInterface.isBtInterface(), false);
        if (recbuffer == null) throw new CommunicationException();
        // Returns true on result 0 and false on 36; other result codes throw.
        if (mProtocol_3000.getResultByte(recbuffer) == 0x00) return true;
        else if (mProtocol_3000.getResultByte(recbuffer) == 36) return false;
        else throw new ReaderErrorException(mProtocol_3000.getResultByte(recbuffer));
    }

    /**
     * ISO15693 - write block addressed via transparent command
     *
     * @param comInterface     - communication interface
     * @param bTagType         - tag type
     * @param bUID             - UID of the tag to write to
     * @param bBlockNumber     - number of the block to write
     * @param abBytes_to_write - data to write
     * @return true if the write was successful
     * @throws de.renrator.exceptions.MssException
     */
    public static boolean writeBlockAddressed_transp(CommunicationInterface comInterface, int bTagType, byte[] bUID, byte bBlockNumber, byte[] abBytes_to_write) throws MssException {
        byte[] l_bReceiveBuffer = null;
        byte[] l_bData = null;
        int Position = 2;


        // Unlike the read variant, type 22 shares the single-block write frame with the other
        // listed types. Any unlisted type throws WrongParameterException.
        switch (bTagType) {
            case 4:
            case 22:
            case 160:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:

                // The frame is flag, command, UID, block number and data, so an 8-byte UID and a
                // 4-byte block give 15 bytes.
                l_bData = new byte[3 + bUID.length + abBytes_to_write.length];

                l_bData[0] = 0x22; //addressed
                l_bData[1] = 0x21; //command write

                for (byte b : bUID) {
                    l_bData[Position] = b;
                    Position++;
                }

                l_bData[Position] = bBlockNumber;
                Position++;

                for (byte b : abBytes_to_write) {
                    l_bData[Position] = b;
                    Position++;
                }
                break;

            default:
                throw new WrongParameterException();
        }

        // transparent exchange with fixed communication settings
        l_bReceiveBuffer = Transparent_3000.execute(comInterface, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x0A, null, l_bData);
        if (l_bReceiveBuffer == null) throw new CommunicationException();
        // Only status 0 counts as success; any other status throws ReaderErrorException(36), so
        // this method never returns false.
        if (l_bReceiveBuffer[0] == 0x00) return true;
        else throw new ReaderErrorException(36);
    }

    /**
     * ISO15693 - write multiple blocks
     *
     * @param comInterface
     * @param bBlockType
     * @param bBlockLength
     * @param bBlockStart
     * @param bUID
     * @param bData
     * @return write result
     * @throws de.renrator.exceptions.MssException
     */
    public static boolean writeBlocks(CommunicationInterface comInterface, byte bBlockType, byte bBlockLength, byte bBlockStart, byte[] bUID, byte[] bData) throws MssException {
        // The options start at 5 bytes, with 0x01 in byte 0 where readBlocks has 0x00. An 8-byte
        // UID grows them to 13 bytes, with the UID length 8 in byte 4 and the UID in bytes 5 to
        // 12.
        byte[] l_bOptions = new byte[5];

        l_bOptions[0] = 0x01;
        l_bOptions[1] = bBlockType;
        l_bOptions[2] = bBlockLength;
        l_bOptions[3] = bBlockStart;
        l_bOptions[4] = 0x00;
        if (bUID != null) {
            if (bUID.length == 8) {
                l_bOptions = Arrays.copyOf(l_bOptions, (l_bOptions.length + 8));
                l_bOptions[4 + 0] = 0x08;
                l_bOptions[5 + 0] = bUID[0];
                l_bOptions[6 + 0] = bUID[1];
                l_bOptions[7 + 0] = bUID[2];
                l_bOptions[8 + 0] = bUID[3];
                l_bOptions[9 + 0] = bUID[4];
                l_bOptions[10 + 0] = bUID[5];
                l_bOptions[11 + 0] = bUID[6];
                l_bOptions[12 + 0] = bUID[7];
            }
        }

        // The data field is the payload length in one byte followed by the payload; the cast keeps
        // only the low eight bits of the length.
        byte[] bDataToSend = new byte[bData.length + 1];

        bDataToSend[0] = (byte) bData.length;
        System.arraycopy(bData, 0, bDataToSend, 1, bData.length);

        byte[] command = mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO15693_RWBlocks, null, l_bOptions, bDataToSend);
        byte[] recbuffer = comInterface.sendAndReceive(command, comInterface.isBtInterface(), false);
        if (recbuffer == null) throw new CommunicationException();
        if (mProtocol_3000.getResultByte(recbuffer) == 0x00) return true;
        else if (mProtocol_3000.getResultByte(recbuffer) == 36) return false;
        else throw new ReaderErrorException(mProtocol_3000.getResultByte(recbuffer));
    }

    /**
     * ISO15693 - lock block
     *
     * @param comInterface
     * @param blockNumber
     * @return lock result
     * @throws de.renrator.exceptions.MssException
     */

    public static boolean lockBlock(CommunicationInterface comInterface, byte blockNumber) throws MssException {
        // The block number is the only option byte, and the result mapping matches writeBlock.
        byte[] bOptions = new byte[]{blockNumber};
        byte[] command = mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO15693_LockBlock, null, bOptions, null);
        byte[] recbuffer = comInterface.sendAndReceive(command, comInterface.isBtInterface(), false);
        if (recbuffer == null) throw new CommunicationException();
        if (mProtocol_3000.getResultByte(recbuffer) == 0x00) return true;
        else if (mProtocol_3000.getResultByte(recbuffer) == 36) return false;
        else throw new ReaderErrorException(mProtocol_3000.getResultByte(recbuffer));
    }

    /**
     * ISO15693 - read bytes
     *
     * @param comInterface
     * @param bUID         - UID of the tag to read from
     * @param bOffset      - offset-byte inside the tag where to start reading
     * @param bLength      - amount of bytes to read
     * @return read bytes
     * @throws de.renrator.exceptions.MssException
     */
    public static byte[] readBytes(CommunicationInterface comInterface, byte[] bUID, int bOffset, int bLength) throws MssException {
        // The result buffer holds exactly bLength bytes; extra bytes from the last block are
        // counted but not stored.
        byte[] l_bRetData = new byte[bLength];
        int l_iWriteOffset = 0;
        int l_iReadOffset = 0;
        int l_iBlockNumber = 0;

        // readUID also refreshes GlobalFunctionsParameters.TagType, which setOption and
        // TagParameters use below, so this call has to stay before them.
        byte[] l_bUID_read = readUID(comInterface);

        if (l_bUID_read != null) {
            // The UID must match the tag in the field byte for byte. A length or content mismatch
            // throws, while no tag at all returns null, and a null bUID throws
            // NullPointerException here.
            if (bUID.length == l_bUID_read.length) {
                for (int i = 0; i < bUID.length; ++i) {
                    if (bUID[i] != l_bUID_read[i]) {
                        throw new WrongParameterException("Wrong UID");
                    }
                }
            } else {
                throw new WrongParameterException("Wrong UID");
            }
        } else {
            return null;
        }

        // The reader is configured for the detected tag type before any block is read.
        Reader_3000.setOption(comInterface, GlobalFunctionsParameters.TagType);

        TagParameters Parameters = new TagParameters(GlobalFunctionsParameters.TagType);
        // The byte offset is split into a block index and a skip count within that block, and
        // TagParameters._offset is added to the index. For example, block length 4 and offset 6
        // give skip 2 and block 1 plus _offset.
        l_iReadOffset = bOffset % Parameters._iblocklength != 0 ? bOffset % Parameters._iblocklength : 0;
        l_iBlockNumber = bOffset / Parameters._iblocklength;
        l_iBlockNumber += Parameters._offset;

        // Reads consecutive blocks until bLength bytes have been counted. With block length 4,
        // offset 6 and length 5, the first block skips 2 bytes and stores 2. The next block stores
        // 3 and counts its last byte without storing it, so the write offset reaches 6 and the
        // loop ends.
        do {
            byte l_bReceiveBuffer[] = readBlock(comInterface, (byte) l_iBlockNumber);

            if (l_bReceiveBuffer != null) {
                for (byte b : l_bReceiveBuffer) {
                    if (l_iReadOffset > 0) {
                        --l_iReadOffset;
                    } else {
                        if (l_iWriteOffset < bLength)
                            l_bRetData[l_iWriteOffset] = b;

                        ++l_iWriteOffset;
                    }
                }
            } else {
                // A block read that yields null (result 36) abandons the whole read and discards
                // the bytes already collected.
                return null;
            }
            ++l_iBlockNumber;
        }
        while (l_iWriteOffset < bLength);

        return l_bRetData;
    }

    /**
     * ISO15693 - read bytes using transparent communication
     *
     * @param comInterface
     * @param bUID         - UID of the tag to read from
     * @param bOffset      - offset-byte inside the tag where to start reading
     * @param bLength      - amount of bytes to read
     * @return read bytes
     * @throws de.renrator.exceptions.MssException
     */
    public static byte[] readBytesAddressed_transp(CommunicationInterface comInterface, byte[] bUID, int bOffset, int bLength) throws MssException {
        byte[] l_bRetData = new byte[bLength];
        int l_iWriteOffset = 0;
        int l_iReadOffset = 0;
        int l_iBlockNumber = 0;

        byte[] l_bUID_read = readUID(comInterface);

        if (l_bUID_read != null) {
            if (bUID.length == l_bUID_read.length) {
                for (int i = 0; i < bUID.length; ++i) {
                    if (bUID[i] != l_bUID_read[i]) {
                        throw new WrongParameterException("Wrong UID");
                    }
                }
            } else {
                throw new WrongParameterException("Wrong UID");
            }
        } else {
            return null;
        }

        Reader_3000.setOption(comInterface, GlobalFunctionsParameters.TagType);

        TagParameters Parameters = new TagParameters(GlobalFunctionsParameters.TagType);
        // The offset is split into skip count and start block exactly as in readBytes.
        l_iReadOffset = bOffset % Parameters._iblocklength != 0 ? bOffset % Parameters._iblocklength : 0;
        l_iBlockNumber = bOffset / Parameters._iblocklength;
        l_iBlockNumber += Parameters._offset;

        do {
            // Blocks are read with addressed transparent frames built from the tag type that
            // readUID recorded. readBlockAddressed_transp throws instead of returning null, so the
            // buffer needs no null check here.
            byte l_bReceiveBuffer[] = readBlockAddressed_transp(comInterface, GlobalFunctionsParameters.TagType, bUID, (byte) l_iBlockNumber);

            for (byte b : l_bReceiveBuffer) {
                if (l_iReadOffset > 0) {
                    --l_iReadOffset;
                } else {
                    if (l_iWriteOffset < bLength)
                        l_bRetData[l_iWriteOffset] = b;

                    ++l_iWriteOffset;
                }
            }
            ++l_iBlockNumber;
        }
        while (l_iWriteOffset < bLength);

        return l_bRetData;
    }

    /**
     * ISO15693 - read bytes using multiple block command
     *
     * @param comInterface
     * @param bUID         - UID of the tag to read from
     * @param bOffset      - offset-byte inside the tag where to start reading
     * @param bLength      - amount of bytes to read
     * @return read bytes
     * @throws de.renrator.exceptions.MssException
     */
    public static byte[] readBytes_rwBlocks(CommunicationInterface comInterface, byte[] bUID, int bOffset, int bLength) throws MssException {
        byte[] l_bRetData = new byte[bLength];
        int l_iWriteOffset = 0;
        int l_iReadOffset = 0;
        int l_iBlockNumber = 0;
        int l_iRequestLength = 0;
        boolean l_bAddressed = false;


        byte[] l_bUID_read = readUID(comInterface);

        if (l_bUID_read != null) {
            if (bUID.length == l_bUID_read.length) {
                for (int i = 0; i < bUID.length; ++i) {
                    if (bUID[i] != l_bUID_read[i]) {
                        throw new WrongParameterException("Wrong UID");
                    }
                }
            } else {
                throw new WrongParameterException("Wrong UID");
            }
        } else {
            return null;
        }

        // Unlike readBytes, there is no Reader_3000.setOption call here; only the tag parameters
        // are used.
        TagParameters l_TagParameters = new TagParameters(GlobalFunctionsParameters.TagType);

        int l_iTagType = l_TagParameters._itagtype;
        // The listed tag types are read in addressed mode and passed to readBlocks as block type
        // 0x01; all other types use 0x00.
        l_bAddressed = l_iTagType == 4 || l_iTagType == 7 || l_iTagType == 22 || l_iTagType == 160 || l_iTagType == 252 || l_iTagType == 216 || l_iTagType == 217;

        l_iReadOffset = bOffset % l_TagParameters._iblocklength != 0 ? bOffset % l_TagParameters._iblocklength : 0;
        l_iBlockNumber = bOffset / l_TagParameters._iblocklength;
        l_iBlockNumber += l_TagParameters._offset;

        // The request length covers the skipped leading bytes plus bLength, and the loop below
        // rounds it up to whole blocks. For example, block length 4, offset 6 and length 5 give 7,
        // rounded to 8, so two blocks come back in one command.
        l_iRequestLength = l_iReadOffset != 0 ? (bLength + l_iReadOffset) : bLength;

        while (l_iRequestLength % l_TagParameters._iblocklength != 0) {
            ++l_iRequestLength;
        }
        // Block length, start block and request length are each cast to one byte, so only their
        // low eight bits are sent.
        byte[] recbuffer = readBlocks(comInterface, (byte) (l_bAddressed ? 0x01 : 0x00), (byte) l_TagParameters._iblocklength, (byte) l_iBlockNumber, bUID, (byte) l_iRequestLength);

        if (recbuffer != null) {
            // Runs the same skip-then-copy pass as readBytes, but over one multi-block reply;
            // bytes beyond bLength are dropped.
            for (byte b : recbuffer) {
                if (l_iReadOffset > 0) {
                    --l_iReadOffset;
                } else {
                    if (l_iWriteOffset < bLength)
                        l_bRetData[l_iWriteOffset] = b;

                    ++l_iWriteOffset;
                }
            }
        } else {
            return null;
        }

        return l_bRetData;
    }

    /**
     * ISO15693 - write bytes - requires UID to verify the correct tag
     *
     * @param comInterface
     * @param bUID         - UID of the tag to write to
     * @param bOffset      - offset-byte inside the tag where to start writing
     * @param bData        - data to write
     * @param bLockBits    - lock every written block
     * @return true if write succeeded
     * @throws de.renrator.exceptions.MssException
     */
    public static boolean writeBytes(CommunicationInterface comInterface, byte[] bUID, int bOffset, byte[] bData, boolean bLockBits) throws MssException {
        // l_bData_To_Write grows to whole blocks by merging existing tag bytes before and after
        // bData, and l_iBlockLength tracks its length.
        byte[] l_bData_To_Write = bData;
        int l_iLength = bData.length;
        int l_iOffset = bOffset;
        int l_iAllignmentCount = 0;
        byte[] l_bAdditionalDataByte = null;
        int l_iWriteOffset = 0;
        byte[] l_bOldData = null;
        int l_iWriteCount = 0;
        int l_iBlockLength = l_iLength;

        byte[] l_bUID_read = readUID(comInterface);

        if (l_bUID_read != null) {
            if (bUID.length == l_bUID_read.length) {
                for (int i = 0; i < bUID.length; ++i) {
                    if (bUID[i] != l_bUID_read[i]) {
                        throw new WrongParameterException("Wrong UID");
                    }
                }
            } else {
                throw new WrongParameterException("Wrong UID");
            }
        } else {
            // With no tag in the field, the write fails with false rather than an exception.
            return false;
        }

        Reader_3000.setOption(comInterface, GlobalFunctionsParameters.TagType);
        TagParameters Parameters = new TagParameters(GlobalFunctionsParameters.TagType);

        // Unaligned start: the offset moves back to the block boundary. The bytes from the
        // boundary up to bOffset are read from the tag and put in front of bData, so the first
        // block keeps its old leading bytes.
        if (l_iOffset % Parameters._iblocklength != 0) {
            int l_iAlignedOffset = l_iOffset / Parameters._iblocklength * Parameters._iblocklength;

            // Example with block length 4, offset 6 and 5 data bytes: the aligned offset is 4,
            // l_iLength becomes 7, and 2 old bytes are read from offset 4.
            l_iLength = l_iLength + (l_iOffset - l_iAlignedOffset);
            l_iOffset = l_iAlignedOffset;

            // readBytes repeats the UID check and the setOption call before it reads.
            l_bOldData = readBytes(comInterface, bUID, l_iOffset, (bOffset - l_iOffset));

            if (l_bOldData == null) {
                return false;
            }

            l_bData_To_Write = new byte[l_bOldData.length + bData.length];

            System.arraycopy(l_bOldData, 0, l_bData_To_Write, 0, l_bOldData.length);

            System.arraycopy(bData, 0, l_bData_To_Write, l_bOldData.length, bData.length);

            // Continuing the example, l_iBlockLength becomes 7.
            l_iBlockLength += l_bOldData.length;
        }

        // Unaligned end: the bytes missing up to the next block boundary are read from the tag
        // just after the data and appended, so the last block keeps its old trailing bytes. In the
        // example, 7 rounds up to 8, one byte is read from offset 11, and the buffer becomes 8
        // bytes.
        if ((l_iBlockLength % Parameters._iblocklength) != 0) {
            int l_iAllignedLength = ((l_iBlockLength / Parameters._iblocklength) + 1) * Parameters._iblocklength;

            l_iAllignmentCount = l_iAllignedLength - l_iBlockLength;

            l_bAdditionalDataByte = readBytes(comInterface, bUID, (l_iOffset + l_iLength), (l_iAllignedLength - l_iBlockLength));

            if (l_bAdditionalDataByte == null) {
                return false;
            }

            byte l_bTransmitBufferTemp[] = new byte[l_iBlockLength + l_iAllignmentCount];
            System.arraycopy(l_bData_To_Write, 0, l_bTransmitBufferTemp, 0, l_bData_To_Write.length);
            System.arraycopy(l_bAdditionalDataByte, 0, l_bTransmitBufferTemp, l_bData_To_Write.length, l_bAdditionalDataByte.length);
            l_bData_To_Write = l_bTransmitBufferTemp;

            l_iBlockLength += l_iAllignmentCount;
        }
        // The start block is the aligned offset divided by the block length, plus
        // TagParameters._offset; in the example that is 1 plus _offset.
        l_iWriteOffset = l_iOffset / Parameters._iblocklength;
        l_iWriteOffset += Parameters._offset;

        byte l_bTransmitBuffer[] = new byte[Parameters._iblocklength];

        do {

            // Fills one block from the merged buffer and pads with 0x00 once the buffer runs out;
            // l_iWriteCount advances by a full block on each pass.
            for (int i = 0; i < Parameters._iblocklength; ++i) {
                if (l_iWriteCount < l_bData_To_Write.length) {
                    l_bTransmitBuffer[i] = l_bData_To_Write[l_iWriteCount];
                } else {
                    l_bTransmitBuffer[i] = 0x00;
                }
                ++l_iWriteCount;
            }

            // Stops with false at the first block the reader refuses with result 36, and blocks
            // written before it stay changed.
            if (!writeBlock(comInterface, (byte) l_iWriteOffset, l_bTransmitBuffer))
                return false;

            // Each block is locked right after it is written, and the lock result is not checked.
            if (bLockBits)
                lockBlock(comInterface, (byte) l_iWriteOffset);

            ++l_iWriteOffset;
        }
        while (l_iWriteCount < l_iBlockLength);

        return true;
    }

    /**
     * ISO15693 - write bytes using transparent communication - requires UID to verify the correct tag
     *
     * @param comInterface
     * @param bUID         - UID of the tag to write to
     * @param bOffset      - offset-byte inside the tag where to start writing
     * @param bData        - data to write
     * @param bLockBits    - lock every written block
     * @return true if write succeeded
     * @throws de.renrator.exceptions.MssException
     */
    public static boolean writeBytesAddressed_transp(CommunicationInterface comInterface, byte[] bUID, int bOffset, byte[] bData, boolean bLockBits) throws MssException {
        byte[] l_bData_To_Write = bData;
        int l_iLength = bData.length;
        int l_iOffset = bOffset;
        int l_iAllignmentCount = 0;
        byte[] l_bAdditionalDataByte = null;
        int l_iWriteOffset = 0;
        byte[] l_bOldData = null;
        int l_iWriteCount = 0;
        int l_iBlockLength = l_iLength;

        byte[] l_bUID_read = readUID(comInterface);

        if (l_bUID_read != null) {
            if (bUID.length == l_bUID_read.length) {
                for (int i = 0; i < bUID.length; ++i) {
                    if (bUID[i] != l_bUID_read[i]) {
                        throw new WrongParameterException("Wrong UID");
                    }
                }
            } else {
                throw new WrongParameterException("Wrong UID");
            }
        } else {
            return false;
        }

        Reader_3000.setOption(comInterface, GlobalFunctionsParameters.TagType);
        TagParameters Parameters = new TagParameters(GlobalFunctionsParameters.TagType);

        // Same alignment steps as writeBytes, but the old leading and trailing bytes are read
        // through readBytesAddressed_transp.
        if (l_iOffset % Parameters._iblocklength != 0) {
            int l_iAlignedOffset = l_iOffset / Parameters._iblocklength * Parameters._iblocklength;

            l_iLength = l_iLength + (l_iOffset - l_iAlignedOffset);
            l_iOffset = l_iAlignedOffset;

            l_bOldData = readBytesAddressed_transp(comInterface, bUID, l_iOffset, (bOffset - l_iOffset));

            if (l_bOldData == null) {
                return false;
            }

            l_bData_To_Write = new byte[l_bOldData.length + bData.length];

            System.arraycopy(l_bOldData, 0, l_bData_To_Write, 0, l_bOldData.length);

            System.arraycopy(bData, 0, l_bData_To_Write, l_bOldData.length, bData.length);

            l_iBlockLength += l_bOldData.length;
        }

        if ((l_iBlockLength % Parameters._iblocklength) != 0) {
            int l_iAllignedLength = ((l_iBlockLength / Parameters._iblocklength) + 1) * Parameters._iblocklength;

            l_iAllignmentCount = l_iAllignedLength - l_iBlockLength;

            l_bAdditionalDataByte = readBytesAddressed_transp(comInterface, bUID, (l_iOffset + l_iLength), (l_iAllignedLength - l_iBlockLength));

            if (l_bAdditionalDataByte == null) {
                return false;
            }

            byte l_bTransmitBufferTemp[] = new byte[l_iBlockLength + l_iAllignmentCount];
            System.arraycopy(l_bData_To_Write, 0, l_bTransmitBufferTemp, 0, l_bData_To_Write.length);
            System.arraycopy(l_bAdditionalDataByte, 0, l_bTransmitBufferTemp, l_bData_To_Write.length, l_bAdditionalDataByte.length);
            l_bData_To_Write = l_bTransmitBufferTemp;

            l_iBlockLength += l_iAllignmentCount;
        }
        l_iWriteOffset = l_iOffset / Parameters._iblocklength;
        l_iWriteOffset += Parameters._offset;

        // One buffer is reused for every block and refilled completely on each pass.
        byte l_bTransmitBuffer[] = new byte[Parameters._iblocklength];

        do {

            for (int i = 0; i < Parameters._iblocklength; ++i) {
                if (l_iWriteCount < l_bData_To_Write.length) {
                    l_bTransmitBuffer[i] = l_bData_To_Write[l_iWriteCount];
                } else {
                    l_bTransmitBuffer[i] = 0x00;
                }
                ++l_iWriteCount;
            }

            // Each block is written in an addressed transparent frame built from the tag type
            // recorded by readUID.
            if (!writeBlockAddressed_transp(comInterface, GlobalFunctionsParameters.TagType, bUID, (byte) l_iWriteOffset, l_bTransmitBuffer))
                return false;

            // Locking still uses the command-group lockBlock rather than a transparent frame, and
            // its result is ignored.
            if (bLockBits)
                lockBlock(comInterface, (byte) l_iWriteOffset);

            ++l_iWriteOffset;
        }
        while (l_iWriteCount < l_iBlockLength);

        return true;
    }

    /**
     * ISO15693 - write bytes using multiple block command - requires UID to verify the correct tag
     *
     * @param comInterface
     * @param bUID         - UID of the tag to write to
     * @param bOffset      - offset-byte inside the tag where to start writing
     * @param bData        - data to write
     * @return true if write succeeded
     * @throws de.renrator.exceptions.MssException
     */
    public static boolean writeBytes_rwBlocks(CommunicationInterface comInterface, byte[] bUID, int bOffset, byte[] bData) throws MssException {
        byte[] l_bData_To_Write = bData;
        int l_iOffset = bOffset;
        int l_iAllignmentCount = 0;
        byte[] l_bAdditionalDataByte = null;
        int l_iWriteOffset = 0;
        byte[] l_bOldData = null;

        byte[] l_bUID_read = readUID(comInterface);

        if (l_bUID_read != null) {
            if (bUID.length == l_bUID_read.length) {
                for (int i = 0; i < bUID.length; ++i) {
                    if (bUID[i] != l_bUID_read[i]) {
                        throw new WrongParameterException("Wrong UID");
                    }
                }
            } else {
                throw new WrongParameterException("Wrong UID");
            }
        } else {
            return false;
        }

        // There is no Reader_3000.setOption call here; the tag parameters alone drive the
        // alignment.
        TagParameters Parameters = new TagParameters(GlobalFunctionsParameters.TagType);

        // The leading bytes from the block boundary up to bOffset are read with readBytes_rwBlocks
        // and put in front of bData.
        if (l_iOffset % Parameters._iblocklength != 0) {
            int l_iAlignedOffset = l_iOffset / Parameters._iblocklength * Parameters._iblocklength;

            l_iOffset = l_iAlignedOffset;

            l_bOldData = readBytes_rwBlocks(comInterface, bUID, l_iOffset, (bOffset - l_iOffset));

            if (l_bOldData == null) {
                return false;
            }

            l_bData_To_Write = new byte[l_bOldData.length + bData.length];

            System.arraycopy(l_bOldData, 0, l_bData_To_Write, 0, l_bOldData.length);

            System.arraycopy(bData, 0, l_bData_To_Write, l_bOldData.length, bData.length);
        }

        // Alignment here is based on the merged array's length rather than a separate counter.
        // With block length 4, offset 6 and 5 bytes, there are 2 old plus 5 new bytes, so one more
        // byte is read from offset 4 + 7 = 11 and appended.
        if ((l_bData_To_Write.length % Parameters._iblocklength) != 0) {
            int l_iAllignedLength = ((l_bData_To_Write.length / Parameters._iblocklength) + 1) * Parameters._iblocklength;

            l_iAllignmentCount = l_iAllignedLength - l_bData_To_Write.length;

            l_bAdditionalDataByte = readBytes_rwBlocks(comInterface, bUID, (l_iOffset + l_bData_To_Write.length), (l_iAllignedLength - l_bData_To_Write.length));

            if (l_bAdditionalDataByte == null) {
                return false;
            }

            byte[] l_bTransmitBufferTemp = new byte[l_bData_To_Write.length + l_iAllignmentCount];
            System.arraycopy(l_bData_To_Write, 0, l_bTransmitBufferTemp, 0, l_bData_To_Write.length);
            System.arraycopy(l_bAdditionalDataByte, 0, l_bTransmitBufferTemp, l_bData_To_Write.length, l_bAdditionalDataByte.length);
            l_bData_To_Write = l_bTransmitBufferTemp;
        }
        // The start block is computed as in writeBytes: the aligned offset divided by the block
        // length, plus TagParameters._offset.
        l_iWriteOffset = l_iOffset / Parameters._iblocklength;
        l_iWriteOffset += Parameters._offset;

        // All blocks go out in one writeBlocks command with block type 0x00, and its true or false
        // result is returned directly.
        return writeBlocks(comInterface, (byte) 0x00, (byte) Parameters._iblocklength, (byte) l_iWriteOffset, bUID, l_bData_To_Write);
    }
}
