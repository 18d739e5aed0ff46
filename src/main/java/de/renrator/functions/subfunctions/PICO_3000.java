/*
 * Reads the UID of a PICO tag through the 3000 reader protocol, classifies the tag from a block
 * read, and builds byte-addressed reads and writes on top of block commands. readUID sets
 * GlobalFunctionsParameters.TagType. readBlock and writeBlock consult that value to force flag bit
 * 0x08, and readBytes and writeBytes turn it into a block length and first block number through
 * TagParameters. readBytes and writeBytes first call readUID and compare the result with the
 * caller's tagId, so every byte operation re-reads and re-classifies the tag. writeBytes widens
 * unaligned requests to whole blocks by calling readBytes for the surrounding bytes.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.GlobalFunctionsParameters;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.TagParameters;

public class PICO_3000
{
    public static byte[] readUID(CommunicationInterface CI) throws MssException
    {
        byte[] result = null;

        byte[] senddata = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.PICO_ReadUID, null, null, null);

        byte[] receivedata = CI.sendAndReceive(senddata, CI.isBtInterface(), false);

        if (receivedata == null)
            throw new CommunicationException();

        if (RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata) == 0)
        {
            result = RFIDFunctions_3000.mProtocol_3000.getDataBytes(receivedata);

            // read 2nd Block
            byte[] result2ndBlock = readBlock(CI, (byte) 0, (byte) 1);
            // A null block after a successful UID read is treated as a communication failure, not
            // as an absent tag.
            if (result2ndBlock == null)
                throw new CommunicationException();

            // When both system mask bits 0x200 and 8 are set, the second check runs last and its
            // type wins; with neither set, TagType keeps its previous value. In each branch, bit
            // 0x20 of byte 5 of the block picks between two types.
            if ((GlobalFunctionsParameters.getSystemMask() & 0x200L) != 0)
            {
                if ((result2ndBlock[5] & 0x20) == 0)
                    GlobalFunctionsParameters.TagType = 18;
                else
                    GlobalFunctionsParameters.TagType = 249;
            }

            if ((GlobalFunctionsParameters.getSystemMask() & 8L) != 0)
            {
                if ((result2ndBlock[5] & 0x20) == 0)
                    GlobalFunctionsParameters.TagType = 243;
                else
                    GlobalFunctionsParameters.TagType = 248;
            }
        }
        else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata) == 0x24)
            result = null;
        else
        {
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata));
        }

        return result;
    }

    public static byte[] readBlock(CommunicationInterface CI, byte flags, byte offset) throws MssException
    {
        byte[] result = null;
        byte[] head = new byte[2];
        byte[] data = null;

        head[0] = flags;
        head[1] = offset;

        // A TagType of 249 forces bit 0x08 into the flags and keeps the other bits. This applies
        // even to the block read inside readUID, which runs while TagType still holds the value
        // from an earlier call.
        if (GlobalFunctionsParameters.TagType == 249)
        {
            if ((head[0] & 0x08) == 0)
            {
                head[0] |= 0x08;
            }
        }

        byte[] senddata = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.PICO_ReadBlock8, null, head, data);

        byte[] receivedata = CI.sendAndReceive(senddata, CI.isBtInterface(), false);

        if (receivedata == null)
            throw new CommunicationException();

        // Result 0 returns the block's data bytes and 0x24 returns null; readBytes treats null as
        // a failed block and decides whether to retry.
        if (RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata) == 0)
            result = RFIDFunctions_3000.mProtocol_3000.getDataBytes(receivedata);
        else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata) == 0x24)
            result = null;
        else
        {
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata));
        }

        return result;
    }

    public static boolean writeBlock(CommunicationInterface CI, byte flags, byte offset, byte[] data) throws MssException
    {
        boolean result = false;
        byte[] head = new byte[2];

        head[0] = flags;
        head[1] = offset;

        if (GlobalFunctionsParameters.TagType == 249)
        {
            if ((head[0] & 0x08) == 0)
            {
                head[0] |= 0x08;
            }
        }

        byte[] senddata = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.PICO_WriteBlock8, null, head, data);

        byte[] receivedata = CI.sendAndReceive(senddata, CI.isBtInterface(), false);

        if (receivedata == null)
            throw new CommunicationException();

        // 0x24 is reported as false instead of an exception, which lets writeBytes retry the same
        // block.
        if (RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata) == 0)
            result = true;
        else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata) == 0x24)
            result = false;
        else
        {
            throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(receivedata));
        }

        return result;
    }


    public static byte[] readBytes(CommunicationInterface CI, byte[] tagId, int address, int length) throws MssException
    {
        int curraddress = 0;
        int offset = 0;
        int blocknumber = 0;

        byte[] result = new byte[length];

        // The tag is re-read on every call. No tag returns null, and a tagId of different length
        // or content throws WrongParameterException. tagId must not be null.
        byte[] uid = readUID(CI);

        if (uid == null)
            return null;

        if (tagId.length != uid.length)
        {
            throw new WrongParameterException("Wrong UID");
        }
        else
        {
            for (int i = 0; i < tagId.length; i++)
            {
                if (tagId[i] != uid[i])
                    throw new WrongParameterException("Wrong UID");
            }
        }

        TagParameters params = new TagParameters(GlobalFunctionsParameters.TagType);

        // Example: with a block length of 8 and address 13, offset is 5, so the first 5 bytes of
        // the first block read are skipped, and blocknumber is 1 plus _offset.
        if ((address % params._iblocklength) != 0)
            offset = address % params._iblocklength;
        else
            offset = 0;

        blocknumber = (address / params._iblocklength) + params._offset;

        byte[] data = null;

        int i = 0;
        byte flags = 0;
        while (true)
        {
            // Block numbers above 255 do not fit the offset byte, so bit 0x40 is set and 0xfd is
            // subtracted; for example, block 256 is sent as offset 3 with that bit.
            if (blocknumber <= 255)
                data = readBlock(CI, flags, (byte) blocknumber);
            else
            {
                if ((flags & 0x40) == 0)
                    flags |= 0x40;
                data = readBlock(CI, flags, (byte) (blocknumber - 0xfd));
            }

            if (data != null)
            {
                // Bit 0x10 is set after the first block that reads successfully and stays in the
                // flags for later blocks.
                if ((flags & 0x10) == 0)
                    flags |= 0x10;

                for (i = 0; i < data.length; i++)
                {
                    if (offset > 0)
                    {
                        offset--;
                        continue;
                    }

                    // Bytes beyond length are counted but dropped, because the last block may run
                    // past the requested range.
                    if (curraddress < length) result[curraddress] = data[i];
                    curraddress++;
                }

                blocknumber++;
            }
            else
            {
                // A failed block after at least one success clears all flags and retries the same
                // block number, since blocknumber is not advanced. A failure while bit 0x10 is
                // clear, whether on the first block or on a retry, returns null.
                if ((flags & 0x10) != 0)
                    flags = 0;
                else
                    return null;
            }

            // The check comes after a block is read, so a length of 0 still reads one block and
            // returns an empty array.
            if (curraddress >= length)
                break;
        }

        return result;
    }

    public static boolean writeBytes(CommunicationInterface CI, byte[] tagId, int address, byte[] data, boolean lock) throws MssException
    {
        int curraddress = 0;
        byte flags = 0;
        int blocknumber = 0;
        int currposition = 0;


        // lock = true is rejected before any reader traffic; a missing tag then returns false,
        // after the same UID check as in readBytes.
        if (lock)
            throw new WrongParameterException("Lock not supported.");

        int length = data.length;

        byte[] uid = readUID(CI);

        if (uid == null)
            return false;

        if (tagId.length != uid.length)
        {
            throw new WrongParameterException("Wrong UID");
        }
        else
        {
            for (int i = 0; i < tagId.length; i++)
            {
                if (tagId[i] != uid[i])
                    throw new WrongParameterException("Wrong UID");
            }
        }

        TagParameters params = new TagParameters(GlobalFunctionsParameters.TagType);

        // verify if address matches block border
        if ((address % params._iblocklength) != 0)
        {
            // Example with block length 8: address 13 with 4 data bytes gives newaddress 8, so the
            // 5 bytes at 8..12 are read and prepended, and address and length become 8 and 9. That
            // nested readBytes re-reads the UID and the tag type.
            int newaddress = (address / params._iblocklength) * params._iblocklength;
            byte[] leftover = readBytes(CI, tagId, newaddress, address - newaddress);
            if (leftover == null)
                return false;

            // concat old data with new data
            byte[] wholedata = new byte[leftover.length + data.length];
            System.arraycopy(leftover, 0, wholedata, 0, leftover.length);
            System.arraycopy(data, 0, wholedata, leftover.length, data.length);

            // adjust parameters
            data = wholedata;
            length = data.length;
            address = newaddress;
        }

        // verify if address/length combination matches block border
        if ((length % params._iblocklength) != 0)
        {
            // Continuing the example, length 9 rounds up to 16, so the 7 bytes from address 17 are
            // read and appended, giving two whole blocks.
            int newlength = ((length / params._iblocklength) + 1) * params._iblocklength;
            byte[] trailing = readBytes(CI, tagId, address + length, newlength - length);
            if (trailing == null)
                return false;

            byte[] wholedata = new byte[newlength];
            System.arraycopy(data, 0, wholedata, 0, data.length);
            System.arraycopy(trailing, 0, wholedata, data.length, trailing.length);

            // adjust parameters
            data = wholedata;
            length = data.length;
        }

        blocknumber = (address / params._iblocklength) + params._offset;

        byte[] localdata = new byte[params._iblocklength];

        boolean writeOK = true;
        while (true)
        {
            // refill the block buffer only after a successful write; a failed write is retried
            if (writeOK)
            {
                for (int i = 0; i < params._iblocklength; i++)
                {
                    if (currposition < data.length)
                        localdata[i] = data[currposition];
                    else
                        localdata[i] = 0x00;
                    currposition++;
                }
            }

            if (blocknumber <= 255)
                writeOK = writeBlock(CI, flags, (byte) blocknumber, localdata);
            else
            {
                if ((flags & 0x40) == 0)
                    flags |= 0x40;
                writeOK = writeBlock(CI, flags, (byte) (blocknumber - 0xfd), localdata);
            }

            // curraddress advances only after a successful write, so the loop ends once all padded
            // data has been written. Blocks above 255 use the same bit 0x40 and 0xfd shift as
            // readBytes.
            if (writeOK)
            {
                if ((flags & 0x10) == 0)
                    flags |= 0x10;

                blocknumber++;
                curraddress = currposition;
            }
            else
            {
                // As in readBytes, a failed write after a success clears the flags and retries the
                // same buffer and block once. A failure while bit 0x10 is clear returns false,
                // possibly after earlier blocks were already written.
                if ((flags & 0x10) != 0)
                    flags = 0;
                else
                    return false;
            }

            if (curraddress >= length)
                break;
        }

        return true;
    }
}
