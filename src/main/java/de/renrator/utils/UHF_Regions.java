package de.renrator.utils;

/**
 * all the known regions for uhf tag identification
 *
 */
public enum UHF_Regions {

    /// Available region values.
    Europa(0x00),
    USA(0x01),
    Brazil(0x02),
    Russia(0x03),
    Japan(0x04),
    China(0x05),
    USA_Upper(0x06),
    /// <summary>
    /// India
    /// </summary>
    India(0x07),
    /// <summary>
    /// Turkey
    /// </summary>
    Turkey(0x08),
    /// <summary>
    /// Taiwan
    /// </summary>
    Taiwan(0x09),
    /// <summary>
    /// Argentina
    /// </summary>
    Argentina(0x0A),
    /// <summary>
    /// Thailand
    /// </summary>
    Thailand(0x0B),
    /// <summary>
    /// South Korea
    /// </summary>
    SouthKorea(0x0C),
    /// <summary>
    /// Malaysia
    /// </summary>
    Malaysia(0x0D),
    /// <summary>
    /// no region selected
    /// </summary>
    NO_REGION(0xff),
    /// <summary>
    /// unknown region
    /// </summary>
    UNKNOWN(0x7FFFFFFF);

    public final byte value;
    private UHF_Regions(int aVal) {
        // (byte)0x7FFFFFFF and (byte)0xFF are both -1, so UNKNOWN and NO_REGION share one value.
        value = (byte)aVal;
    }
    
    public static UHF_Regions valueOf(final byte aByte) {
        // The search runs in declaration order, so -1 returns NO_REGION. A byte matching no region
        // returns UNKNOWN.
        for (UHF_Regions region : UHF_Regions.values())
            if(region.value==aByte)
                return region;
        return UNKNOWN;
    }
}
