package de.renrator.utils;

import de.renrator.InternalDev;

/**
 * Contains the Uhf Tag Unique Identifier in full length of bytes as well as the single components
 * of an UHF Tag's PC and UII header
 */
public class UHF_TagUII implements Cloneable
{
    // MEMBERS

    private byte[] pc;
    private byte[] xpc; // optional
    private byte[] xpcExtension; // optional
    private byte[] uiiBytes; // Only the UII - without PC/XPC!

    // CONSTRUCTORS

    // uii = [PC, (XPC), UII]
    public UHF_TagUII(byte[] uii) {
        // PC section
        if (uii.length < 2) throw new IllegalArgumentException("Not enough bytes!");
        // PC is always the first 2 bytes. Bit 0x02 of pc[0] announces an XPC.
        pc = new byte[]{uii[0], uii[1]};
        int currentOffset = 2;

        // XPC section - PC.2
        if ((pc[0] & 0x02) != 0) {
            // XPC, if any, is 2 bytes
            if (uii.length < 4) throw new IllegalArgumentException("Not enough bytes!");
            xpc = new byte[]{uii[2],uii[3]};
            currentOffset = 4;

            // XPC indicator - XPC.1
            if ((xpc[0] & 0x80) != 0) {
                // Extension bit set - extension exists
                if (uii.length < 6) throw new IllegalArgumentException("Not enough bytes!");
                // The extension is read only when an XPC exists and bit 0x80 of xpc[0] is set.
                xpcExtension  = new byte[]{uii[4],uii[5]};
                currentOffset = 6;
            }
        }

        // UII - minus the length of all other items
        uiiBytes = new byte[uii.length - currentOffset];
        // The remaining bytes may be empty when the input holds only PC/XPC, for example 6 bytes
        // with both flags set.
        System.arraycopy(uii, currentOffset, this.uiiBytes, 0, uii.length - currentOffset);
    }

    @Override
    public UHF_TagUII clone() throws CloneNotSupportedException {
        // Arrays are copied so that changes to the clone never reach this object. Optional parts
        // stay null when absent.
        UHF_TagUII result = (UHF_TagUII) super.clone();

        // Clone
        result.pc = this.pc.clone();
        if (this.xpc != null)
            result.xpc = this.xpc.clone();
        else
            result.xpc = null;
        if (this.xpcExtension != null)
            result.xpcExtension = this.xpcExtension.clone();
        else
            result.xpcExtension = null;
        result.uiiBytes = this.uiiBytes.clone();

        return result;
    }

    // PROPERTIES

    public boolean getIsUid() { return (pc[0] & 0x01) != 0; }
    /**
     * Bit 0x01 of pc[0] alone decides UID versus EPC, so exactly one of these two is true.
     */
    public boolean getIsEpc() { return !getIsUid(); }

    public byte getAFI() {
        if (!getIsUid())
            throw new IllegalStateException("Object does not represent an ISO UID");
        return pc[1];
    }

    public byte GetEpcAttributeBits() {
        if (!getIsEpc())
            throw new IllegalStateException("Object does not represent an EPC");
        // The upper seven bits of pc[1] are shifted down, giving 0..127. For example, 0x31 gives
        // 0x18, and the HazMat bit is 1.
        return (byte)((pc[1] & 0xFE) >> 1);
    }

    public boolean getIsEpcHazMat() {
        if (!getIsEpc())
            throw new IllegalStateException("Object does not represent an EPC");
        return (pc[1] & 0x01) != 0;
    }

    /**
     * Any exception from UID parsing is passed to InternalDev.devLog and reported as false.
     */
    public boolean getIsUid_QC() {
        try
        {
            if (getIsUid()) return getUid().getIsQcUid();
        } catch (Exception ex) { InternalDev.devLog(ex); }
        return false;
    }
    public boolean getIsUid_Mss() {
        try
        {
            if (getIsUid()) return getUid().getIsMssUid();
        } catch (Exception ex) { InternalDev.devLog(ex); }
        return false;
    }

    /**
     * Returns the PC
     */
    public byte[] getPcBytes() {
        // Returns the internal array itself, so changes by the caller alter this object.
        return pc;
    }

    /**
     * Implements a joined raw copy of the XPC and XPC extension array.
     * Both XPC and XPC extension are expected to be present.
     */
    public byte[] getXpcBytes() {
        // Both parts are required. If either is null, this throws NullPointerException.
        byte[] result = new byte[4];
        System.arraycopy(this.xpc, 0, result, 0, this.xpc.length);
        // Append the extension
        System.arraycopy(this.xpcExtension, 0, result, this.xpc.length, this.xpcExtension.length);

        return result;
    }

    /**
     * Returns the UII without PC and XPC
     */
    public byte[] getUiiBytes() {
        return uiiBytes;
    }

    // OVERRIDDEN FUNCTIONS

    @Override
    public String toString() {
        // Prior to the UID string, we enumerate the PC, XPC and XPC extension
        String s = "PC: 0x";
        // Adding 0x100 and dropping the first digit zero-pads each byte to two hex digits. For
        // example, 0x0A becomes "10a", which becomes "0A".
        s += Integer.toString((pc[0] & 0x00FF) + 0x0100, 16).substring(1).toUpperCase()
                + Integer.toString((pc[1] & 0x00FF) + 0x0100, 16).substring(1).toUpperCase();
        // optional: XPC
        if(this.xpc != null) {
            s += ", XPC: 0x";
            // The extension is appended with no separator, so an XPC then shows 8 hex digits.
            s += Integer.toString((xpc[0] & 0x00FF) + 0x0100, 16).substring(1).toUpperCase()
                    + Integer.toString((xpc[1] & 0x00FF) + 0x0100, 16).substring(1).toUpperCase();
            // optional: XPC extension
            if(this.xpcExtension != null)
                s += Integer.toString((xpcExtension[0] & 0x00FF) + 0x0100, 16).substring(1).toUpperCase()
                        + Integer.toString((xpcExtension[1] & 0x00FF) + 0x0100, 16).substring(1).toUpperCase();
        }

        s += " | UII: ";
        // Unlike getIsUid_QC, exceptions from UID parsing propagate here.
        if (getIsUid())
            s += getUid().getUidString();
        else
            s += HelperFunctions.bytesToHexStr(uiiBytes);

        return s;
    }

    /**
     * Converts {@link #uiiBytes} to a {@code DIN15459_UID}, a {@code DIN15459_UID_QC} (Quality Code UID) or
     * the specialised quality code UID returned by {@code getMssUid()}.
     * @return Generated UID or {@code null} if {@code getIsUid()} is false.
     */
    public DIN15459_UID getUid()
    {
        // If we are not an UID, do not return a UID!
        if (!getIsUid()) return null;

        // The Mss check is reached only for QC UIDs, so the most specific type is returned.
        DIN15459_UID uid = new DIN15459_UID(uiiBytes);
        if (uid.getIsQcUid()) {
            // QC UID
            DIN15459_UID_QC qcUid = uid.getQcUid();
            if (qcUid.getIsMssUid()) {
                // Specialised QC UID
                return qcUid.getMssUid();
            }

            // Return QC UID
            return qcUid;
        }
        return uid;
    }
}
