package de.renrator.utils;

import de.renrator.InternalDev;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class DIN15459_UID
 * <pre>This class represents a DIN 15459 UID of transponders</pre>
 */
public class DIN15459_UID
{
    String dataIdentifier;
    byte[] uidBytes = null;
    String issuingAgencyCode;
    String companyData;
    //region Getters
    public String getDataIdentifier()
    {
        return dataIdentifier;
    }
    public String getIssuingAgencyCode()
    {
        return issuingAgencyCode;
    }
    public String getCompanyData()
    {
        return companyData;
    }
    public byte[] getUidBytes() { return uidBytes; }
    //endregion

    //region Constructor
    DIN15459_UID()
    {
        //region default constructor -> called from derived classes
        dataIdentifier = "";
        issuingAgencyCode = "";
        companyData = "";
        //endregion
    }
    /**
     * Splits e.g. "25SQCMICS123" into data identifier "25S", issuing agency code "QC" and company
     * data "MICS123". If no data identifier is found, the three strings stay null.
     */
    public DIN15459_UID(String uid)
    {
        //region Find Data Identifier
        Pattern p = Pattern.compile("\\b\\d{0,3}[A-Z]");
        Matcher m = p.matcher(uid);
        if (m.find())
        {
            dataIdentifier = m.group();
            String remaining = uid.substring(dataIdentifier.length());
            if(remaining.isEmpty() || remaining.charAt(0) < '0') // nothing, or all chars before Number
            {
                throw new IllegalArgumentException("IAC not supported");
            }
            // The first character fixes the agency code length: a digit or A-J gives one
            // character, K three, L-U two, anything above U three.
            if(remaining.charAt(0) <= '9') // all numbers
            {
                issuingAgencyCode = remaining.substring(0, 1);
                companyData = remaining.substring(1);
            }
            else if(remaining.charAt(0) <= 'J') // all chars from A to J
            {
                issuingAgencyCode = remaining.substring(0, 1);
                companyData = remaining.substring(1);
            }
            else if(remaining.charAt(0) <= 'K') // K
            {
                issuingAgencyCode = remaining.substring(0, 3);
                companyData = remaining.substring(3);
            }
            else if(remaining.charAt(0) <= 'U') // L - U
            {
                issuingAgencyCode = remaining.substring(0, 2);
                companyData = remaining.substring(2);
            }
            else // V and above
            {
                issuingAgencyCode = remaining.substring(0, 3);
                companyData = remaining.substring(3);
            }
        }
        //endregion

        try
        {
            //noinspection ConstantConditions
            uidBytes = HelperFunctions.fromASCII_To6bitASCII(uid).getArray();
        }
        catch (Exception e)
        {
            // Encoding failures are only logged; uidBytes then stays null.
            InternalDev.devLog(e);
        }
    }
    public DIN15459_UID(byte[] uidBytes)
    {
        // The string is decoded from offset 0, and the given array then replaces the re-encoded
        // bytes.
        this(HelperFunctions.from6bitASCII_ToASCII(uidBytes, 0));
        this.uidBytes = uidBytes; // always keep raw UID
    }
    //endregion

    /**
     * returns true if this UID meets MSS-QC definition (QC identifier) regardless of MICS company ID
     */
    public boolean getIsQcUid()
    {
        // Requires data identifier "25S" and agency "QC"; any company data matches.
        return "25S".equals(dataIdentifier) && "QC".equals(issuingAgencyCode);
    }

    /**
     * returns true if this UID meets MSS-QC definition with MICS company ID
     */
    public boolean getIsMssUid()
    {
        return "25S".equals(dataIdentifier) && "QC".equals(issuingAgencyCode) && companyData.startsWith("MICS");
    }

    /**
     * Return the UID stored in this instance
     * @return The base UID as String
     */
    public String getUidString()
    {
        return dataIdentifier + issuingAgencyCode + companyData;
    }

    /**
     * Returns null rather than throwing when this UID is not a QC UID.
     */
    public DIN15459_UID_QC getQcUid()
    {
        if(getIsQcUid())
        {
            return new DIN15459_UID_QC(this);
        }
        return null;
    }
}
