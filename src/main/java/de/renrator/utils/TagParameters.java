/*
 * Turns a numeric tag-type code into a fixed description of a tag: display name, manufacturer,
 * system label, memory size in bytes, block length and an offset. All of these are public final
 * fields set once by the constructor. The static identifyTagISO15693Type reads chosen bytes of an
 * ISO 15693 UID and returns such a code. Every code it can return has its own constructor case, so
 * its result can be passed straight to new TagParameters without landing in the Unknown branch.
 * toString formats part of the stored description as text.
 */
package de.renrator.utils;

/**
 * provides the parameters of a tag type (name, manufacturer, system and memory layout)
 * and a method to identify the type of an ISO 15693 compatible tag from its UID
 */
public class TagParameters {
    /**
     * Exactly one switch branch runs for tagType, and it assigns all seven final fields. The
     * compiler needs every path to assign each final field exactly once. A new case must therefore
     * set all seven and end with break, because falling into the next case would assign them twice
     * and fail to compile.
     */
    public TagParameters(final int tagType) {


        // The full int is compared, so only the exact listed values match; 0 and any other value
        // go to the Unknown branch at the end.
        switch (tagType) {
            //// ISO 15693
            case 0x04://I-Code SLI
                // In this ISO 15693 group every case stores its own label in _itagtype, so the
                // code survives a round trip through the object.
                Name = "I-Code\u2122 SLI";
                Manufacturer = "NXP";
                // 112 bytes at 4 bytes per block gives 28 blocks; my-D custom-mode below gives
                // 1000 / 8 = 125 blocks.
                _imaxlength = 112;
                _iblocklength = 4;
                _itagtype = 0x04;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0x05://my-D custom-mode
                Name = "my-D (custom-mode)";
                Manufacturer = "infineon";
                _imaxlength = 1000;
                _iblocklength = 8;
                _itagtype = 0x05;
                System = "ISO 15693 compatible";
                // Non-zero _offset values occur only in a few branches: 3 here and for both
                // PicoTag codes, 13 for 0x16, and 4 for the ISO 14443 A types; all others keep 0.
                _offset = 3;
                break;
            case 0x07://Tag-it
                Name = "Tag-it";
                Manufacturer = "Texas Instruments";
                _imaxlength = 256;
                _iblocklength = 4;
                _itagtype = 0x07;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0x08://iId-F
                Name = "iID\u00ae-F";
                Manufacturer = "Fujitsu";
                _imaxlength = 2000;
                _iblocklength = 8;
                _itagtype = 0x08;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0x16://iId-M
                Name = "iID\u00ae-M";
                Manufacturer = "renrator";
                _imaxlength = 288;
                _iblocklength = 8;
                _itagtype = 0x16;
                System = "ISO 15693 compatible";
                _offset = 13;
                break;
            case 0x36://iID-A
                Name = "iID\u00ae-A";
                Manufacturer = "renrator";
                _imaxlength = 1024;
                _iblocklength = 4;
                _itagtype = 0x36;
                // Unlike its neighbours, 0x36 reports its own name as System instead of "ISO 15693
                // compatible", even though identifyTagISO15693Type can return this code.
                System = "iID\u00ae-A";
                _offset = 0;
                break;
            case 0x41://I-Code UID
                Name = "I-Code\u2122 UID";
                Manufacturer = "NXP";
                // The block length equals the whole 12-byte size, giving a single block.
                _imaxlength = 12;
                _iblocklength = 12;
                _itagtype = 0x41;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;

            case 0xA0://ST25
                // 0xA0 is the code identifyTagISO15693Type returns when UID byte 6 is 0x02.
                Name = "ST25";
                Manufacturer = "STMicroelectronics";
                _imaxlength = 256;
                _iblocklength = 4;
                _itagtype = 0xA0;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            //////////////////////////////////
            case 0xD5://I-Code SLI-L
                Name = "I-Code\u2122 SLI-L";
                Manufacturer = "NXP";
                _imaxlength = 32;
                _iblocklength = 4;
                _itagtype = 0xD5;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0xD4://I-Code SLI-S
                Name = "I-Code\u2122 SLI-S";
                Manufacturer = "NXP";
                _imaxlength = 160;
                _iblocklength = 4;
                _itagtype = 0xD4;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0xD6://I-Code SLI-XS
                Name = "I-Code\u2122 SLI-XS";
                Manufacturer = "NXP";
                _imaxlength = 160;
                _iblocklength = 4;
                _itagtype = 0xD6;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0xD7://I-Code SLI-XL
                Name = "I-Code\u2122 SLI-XL";
                Manufacturer = "NXP";
                _imaxlength = 32;
                _iblocklength = 4;
                _itagtype = 0xD7;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0xD8://I-Code SLI-X
                Name = "I-Code\u2122 SLI-X";
                Manufacturer = "NXP";
                _imaxlength = 112;
                _iblocklength = 4;
                _itagtype = 0xD8;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0xD9://I-Code SLI-X2
                Name = "I-Code\u2122 SLI-X2";
                Manufacturer = "NXP";
                _imaxlength = 112;
                _iblocklength = 4;
                _itagtype = 0xD9;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0xf5://my-D ISO-mode
                // 0xF5 is the ISO-mode counterpart of 0x05: 992 bytes in 4-byte blocks with offset
                // 0, against 1000 bytes in 8-byte blocks with offset 3.
                Name = "my-D (ISO-mode)";
                Manufacturer = "infineon";
                _imaxlength = 992;
                _iblocklength = 4;
                _itagtype = 0xf5;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0xf6://iId-L
                Name = "iID\u00ae-L";
                Manufacturer = "renrator";
                // 0x8000 & 0xFFFF is just 32768, because the mask leaves a positive int below
                // 0x10000 unchanged; at 64 bytes per block that is 512 blocks.
                _imaxlength = 0x8000 & 0xFFFF;
                _iblocklength = 64;
                _itagtype = 0xf6;
                System = "iID\u00ae-L";
                _offset = 0;
                break;
            case 0xf8://iId-G
                Name = "iID\u00ae-G";
                Manufacturer = "renrator";
                _imaxlength = 4000;
                _iblocklength = 16;
                _itagtype = 0xf8;
                System = "iID\u00ae-G";
                _offset = 0;
                break;
            case 0xfb://iId-Q1
                Name = "iID\u00ae-Q1";
                Manufacturer = "renrator";
                _imaxlength = 208;
                _iblocklength = 4;
                _itagtype = 0xfb;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            case 0xfc://iId-Q2
                Name = "iID\u00ae-Q2";
                Manufacturer = "renrator";
                _imaxlength = 128;
                _iblocklength = 4;
                _itagtype = 0xfc;
                System = "ISO 15693 compatible";
                _offset = 0;
                break;
            ////////////////
            //// ISO 14443
            case 0x12://PicoTag
                Name = "PicoTag\u2122";
                Manufacturer = "inside contactless";
                _imaxlength = 2056;
                _iblocklength = 8;
                _itagtype = 0x12;
                System = "PicoTag\u2122";
                _offset = 3;
                break;
            case 0xF9://PicoTag
                // Both PicoTag codes, 0x12 and 0xF9, give the same name, system, block length and
                // offset. Only the size differs: 2056 versus 4112 bytes, that is 257 versus 514
                // blocks of 8.
                Name = "PicoTag\u2122";
                Manufacturer = "inside contactless";
                _imaxlength = 4112;
                _iblocklength = 8;
                _itagtype = 0xF9;
                System = "PicoTag\u2122";
                _offset = 3;
                break;

            case 0xC1://Mifare Ultralight C
                // From here through 0xCB, every MIFARE and NTAG case stores 0xF7, the generic
                // ISO14443A code, in _itagtype rather than its own label. So new
                // TagParameters(p._itagtype) for an Ultralight C object yields the generic 48-byte
                // "ISO14443A" entry, not Ultralight C again.
                Name = "MIFARE\u00ae Ultralight C";
                Manufacturer = "NXP";
                _imaxlength = 144;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xC0://Mifare Ultralight
                Name = "MIFARE\u00ae Ultralight";
                Manufacturer = "NXP";
                _imaxlength = 48;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB0://Ntag 203
                Name = "NTAG\u00ae 203";
                Manufacturer = "NXP";
                _imaxlength = 144;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB1://Ntag 213
                Name = "NTAG\u00ae 213";
                Manufacturer = "NXP";
                _imaxlength = 144;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB2://Ntag 215
                Name = "NTAG\u00ae 215";
                Manufacturer = "NXP";
                _imaxlength = 504;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB3://Ntag 216
                Name = "NTAG\u00ae 216";
                Manufacturer = "NXP";
                _imaxlength = 888;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB4://ntag I2C 1k
                Name = "NTAG\u00ae I2C 1K";
                Manufacturer = "NXP";
                _imaxlength = 888;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB5://ntag I2C 2k
                Name = "NTAG\u00ae I2C 2K";
                Manufacturer = "NXP";
                _imaxlength = 1776;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB6://ntag 210
                Name = "NTAG\u00ae 210";
                Manufacturer = "NXP";
                _imaxlength = 48;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB7://ntag 212
                Name = "NTAG\u00ae 212";
                Manufacturer = "NXP";
                _imaxlength = 128;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB8://ntag 213F
                Name = "NTAG\u00ae 213F";
                Manufacturer = "NXP";
                _imaxlength = 144;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xB9://ntag 216F
                Name = "NTAG\u00ae 216F";
                Manufacturer = "NXP";
                _imaxlength = 888;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xC2://Mifare Standard 1K
                Name = "MIFARE\u00ae Standard 1K";
                Manufacturer = "NXP";
                _imaxlength = 1024;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xC3://Mifare Standard 4K
                Name = "MIFARE\u00ae Standard 4K";
                Manufacturer = "NXP";
                _imaxlength = 4096;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xC4://Mifare Classic 1K
                Name = "MIFARE\u00ae Classic 1K";
                Manufacturer = "NXP";
                _imaxlength = 1024;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xC5://Mifare Classic 4K
                Name = "MIFARE\u00ae Classic 4K";
                Manufacturer = "NXP";
                _imaxlength = 4096;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xC6://Mifare Mini
                Name = "MIFARE\u00ae Mini";
                Manufacturer = "NXP";
                _imaxlength = 320;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xC7://Mifare Plus 2K
                Name = "MIFARE\u00ae Plus 2K";
                Manufacturer = "NXP";
                _imaxlength = 2048;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xC8://Mifare Plus 4K
                Name = "MIFARE\u00ae Plus 4K";
                Manufacturer = "NXP";
                _imaxlength = 4096;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xC9://Mifare DESFire 2K
                Name = "MIFARE\u00ae DESFire\u00ae 2K";
                Manufacturer = "NXP";
                _imaxlength = 2048;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xCA://Mifare DESFire 4K
                Name = "MIFARE\u00ae DESFire\u00ae 4K";
                Manufacturer = "NXP";
                _imaxlength = 4096;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xCB://Mifare DESFire 8K
                Name = "MIFARE\u00ae DESFire\u00ae 8K";
                Manufacturer = "NXP";
                _imaxlength = 8192;
                _iblocklength = 4;
                _itagtype = 0xF7;
                System = "MIFARE\u00ae";
                _offset = 4;
                break;
            case 0xf7://generic
                // The generic ISO14443A entry shares block length 4 and offset 4 with every MIFARE
                // and NTAG case above, so those two fields agree whichever of the two codes
                // describes such a tag.
                Name = "ISO14443A";
                Manufacturer = "NXP";
                _imaxlength = 48;
                _iblocklength = 4;
                _itagtype = 0xf7;
                System = "ISO14443A";
                _offset = 4;
                break;
            case 0xfa://generic
                Name = "ISO14443B";
                Manufacturer = "renrator";
                // 0x2000 & 0xFFFF is 8192; at 32 bytes per block that is 256 blocks.
                _imaxlength = 0x2000 & 0xFFFF;
                _iblocklength = 32;
                _itagtype = 0xfa;
                System = "ISO14443B";
                _offset = 0;
                break;
            case 0xf0://iID-D
                Name = "iID\u00ae-D";
                Manufacturer = "renrator";
                _imaxlength = 2080;
                _iblocklength = 16;
                _itagtype = 0xf0;
                System = "iID\u00ae-D";
                _offset = 0;
                break;
            case 0xF2://iId-N
                Name = "iID\u00ae-N";
                Manufacturer = "renrator";
                // iID-N, like LEGIC Prime below, sets both size and block length to 0, whereas the
                // Unknown branch keeps block length 4. A block count computed as size over block
                // length is therefore undefined for these two codes.
                _imaxlength = 0;
                _iblocklength = 0;
                _itagtype = 0xf2;
                System = "iID\u00ae-N";
                _offset = 0;
                break;
            ///////////////////
            //// Other
            case 0xf3://iID-G
                // 0xF3 and 0xF8 both carry the name iID-G with 16-byte blocks, but 0xF3 holds 2000
                // bytes and 0xF8 holds 4000.
                Name = "iID\u00ae-G";
                Manufacturer = "renrator";
                _imaxlength = 2000;
                _iblocklength = 16;
                _itagtype = 0xf3;
                System = "iID\u00ae-G";
                _offset = 0;
                break;
            case 0xf4://LEGIC Prime UID
                Name = "LEGIC\u00ae Prime";
                Manufacturer = "LEGIC\u00ae Identsystems";
                _imaxlength = 0;
                _iblocklength = 0;
                _itagtype = 0xf4;
                System = "LEGIC\u00ae Prime UID";
                _offset = 0;
                break;
            /////////////////////
            case 0:
            // Code 0 and every unlisted code land here. _itagtype is forced to 0 whatever was
            // passed, so an unrecognised code is not kept, and block length 4 comes with a size of
            // 0.
            default:
                Name = "Unknown";
                Manufacturer = "";
                _imaxlength = 0;
                _iblocklength = 4;
                _itagtype = 0;
                System = "Unknown";
                _offset = 0;
                break;

        }
    }

    /**
     * These fields are public final and written only by the constructor, so an instance never
     * changes after creation. _itagtype need not equal the constructor argument: MIFARE and NTAG
     * codes store 0xF7, and unlisted codes store 0.
     */
    public final int _itagtype;
    public final String Name;
    public final String Manufacturer;
    /**
     * Size in bytes, which toString prints as Memory(RW); it is 0 for Unknown, iID-N and LEGIC
     * Prime.
     */
    public final int _imaxlength;
    public final int _iblocklength;
    public final String System;
    /**
     * Holds 0, 3, 4 or 13 depending on the branch taken; no other member in this class reads it.
     */
    public final int _offset;


    @Override
    public String toString() {
        // Prints manufacturer, name, system and size only; block length, offset and _itagtype are
        // left out. For code 0x04 the last line reads "Memory(RW): 112 Bytes".
        String retval = "Tag Parameters:" +
                "\n   Manufacturer: " + "" + Manufacturer +
                "\n   Tag Type: " + "" + Name +
                "\n   Tag System: " + "" + System +
                "\n   Memory(RW): " + "" + _imaxlength + " Bytes";
        return retval;
    }

    /**
     * Derives a tag-type code by switching on UID byte 6 and, for some values, reading bytes 4, 5
     * and 7. The array switched on needs at least seven entries, and eight when byte 6 is 0x05, or
     * indexing throws ArrayIndexOutOfBoundsException.
     */
    public static int identifyTagISO15693Type(byte[] aCombinedUid, boolean isLSBFirst) {
        // When isLSBFirst is true, the parameter is replaced by the array
        // HelperFunctions.getInverted returns, and every index below refers to that array instead
        // of the caller's.
        if (isLSBFirst)
            aCombinedUid = HelperFunctions.getInverted(aCombinedUid);

        switch (aCombinedUid[6]) {
            case 0x16:
                // iID-M family, sub type in bits 2..6 of byte 5
                int subType = aCombinedUid[5] >> 2 & 0x1f;
                if (subType == 9) return 0xFC;
                if (subType == 10) return 0xFB;
                return 0x16;
            case 0x08:
                return 0x08;
            case 0x2:
                return 0xA0;
            case 0x04://I-Code SLI-x
                // Byte 5 picks the I-Code variant: values 1, 2 and 3 are refined using byte 4, and
                // any other value ends at the plain SLI return below.
                byte type_byte = aCombinedUid[5];
                if (type_byte == 1) {
                    // Takes bits 3 and 4 of byte 4, giving 0..3. Example: byte 4 = 0x10 gives 0x10
                    // & 0x18 = 0x10, shifted right by 3 = 2, returning 0xD8 (SLI-X). A result of 3
                    // matches none of the checks and drops to the final return 0x04.
                    int tpg = (aCombinedUid[4] & 0x18) >> 3;
                    //0x00:I-Code SLI
                    //0x01:I-Code SLI-x2 //0x a6 0f 80 01 15 a0 04 e0
                    //0x10:I-Code SLI-x
                    if (tpg == 0x00) return 0x04;
                    if (tpg == 0x01) return 0xD9;
                    if (tpg == 0x02) return 0xD8;
                } else if (type_byte == 2) {
                    //i-Code SLI-S 0xa6 0f 5a 00 04 e0 00 d5
                    //i-Code SLI-L 0xa6 0f a8 81 01 e0 00 d5
                    if (aCombinedUid[4] == 0x0)
                        return 0xD4;
                    // Any non-zero byte 4 gives SLI-XS (0xD6); only exactly 0 gives SLI-S (0xD4).
                    return 0xD6;
                } else if (type_byte == 3) {
                    if (aCombinedUid[4] == 0x0)
                        return 0xD5;
                    // Same test as for type 2: byte 4 of 0 gives SLI-L (0xD5), anything else gives
                    // SLI-XL (0xD7).
                    return 0xD7;
                }
                // Reached for type byte 1 when the bit value is 3, and for any type byte other
                // than 1, 2 or 3.
                return 0x04;

            case 0x05:
                // Byte 7 equal to 0x60 selects custom mode on its own. Otherwise
                // GlobalParameters.MyD_CustomMode decides, so the same UID can map to 0x05 or 0xF5
                // depending on that shared setting at call time.
                if (aCombinedUid[7] == 0x60)//my-D custom-mode
                    return 0x05;
                if(GlobalParameters.MyD_CustomMode)
                    return 0x05;
                // With neither condition met, the my-D tag is reported in ISO mode.
                return 0xF5;

            case 0x36://iID-A
                return 0x36;
        }
        // Every byte 6 value without a case is reported as Tag-it, so the method never returns 0
        // or an Unknown code.
        return 0x07;
    }
}
