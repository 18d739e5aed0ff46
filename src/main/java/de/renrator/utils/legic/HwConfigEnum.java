/*
 * Holds named byte constants for hardware configuration codes, with no methods or instance state,
 * so the class acts only as a namespace of fixed values to compare a byte against.
 */
package de.renrator.utils.legic;

/**
 * Contains all supported hardware configuration byte codes
 */
public class HwConfigEnum
{
    /**
     * Codes are written as negative decimals because Java bytes are signed; every value here lies
     * in -128..-1, so its unsigned form is 128 or more, for example -84 is 0xAC. All 38 values
     * differ, so a byte matches at most one name.
     */
    public final static byte UHF300011 = -84;

    public final static byte UNI13_500 = -60;
    public final static byte UNI13_700 = -83;

    public final static byte Q10_I2C = -75;

    public final static byte Q11_Module = -64;
    public final static byte TC78_Module = -10;
    public final static byte CT47_Module = -11;
    public final static byte MTD_Module = -55;
    public final static byte TC77_Module = -45;
    public final static byte TC77_ModuleHF  = -40;

    public final static byte U70_Module = -65;
    public final static byte U80_Module = -50;

    public final static byte Wearable = -49;
    public final static byte IND_0906 = -85;
    public final static byte IND_0906_128 = -53;
    public final static byte POCKETwork_v2_2017 = -54;
    public final static byte Multiantena_UHF = -57;
    public final static byte POCKETworkPRO = -14;

    public static final byte POCKETwork = -88;
    public final static byte POCKETsmart = -89;

    public final static byte DESKTOPsmart_LEGIC = -81;
    public final static byte DESKTOPsmart700 = -74;
    public final static byte INDUSTRYpro8_UHF = -56;

    public final static byte PENmotion = -95;

    public final static byte M30_HEAD_700 = -82;
    public final static byte M18_HEAD_700 = -80;
    public final static byte PENsolid_HF = -71;
    public final static byte PENsolid_UHF = -72;
    public final static byte PENmini700 = -86;
    public final static byte PENsolidPRO_HF = -34;
    public final static byte PENsolidPRO_UHF = -35;

    public final static byte IKA_1_Reader = -68;
    public final static byte IKA_2_Reader = -77;
    public final static byte IKA_3_Reader = -67;

    /**
     * The cast is needed because 0xD0 is the int 208, outside the byte range; it narrows to -48,
     * the value a negative decimal literal would give.
     */
    public final static byte BeeReader = (byte) 0xD0;

    public final static byte IT_G500_BM = -62;
    public final static byte IT_G500_BML = -61;

    /**
     * The same narrowing turns 0xA9, the int 169, into -87.
     */
    public final static byte IT_800 = (byte) 0xA9;
}
