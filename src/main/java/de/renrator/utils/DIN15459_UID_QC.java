package de.renrator.utils;

/**
 * Class DIN15459_UID_QC
 * <pre>This class represents a DIN 15459 UID issued by "QC"</pre>
 */
public class DIN15459_UID_QC extends DIN15459_UID
{
    String companyId;
    byte[] rawUid = null;
    @Override
    public byte[] getUidBytes() { return rawUid; }
    String companyProductInfo;

    //region Getters
    public String getCompanyId()
    {
        return companyId;
    }
    public String getCompanyProductInfo()
    {
        return companyProductInfo;
    }
    //endregion

    //region Constructor
    public DIN15459_UID_QC()
    {
        //region default constructor
        companyId = "";
        companyProductInfo = "";
        //endregion
    }
    public DIN15459_UID_QC(String uid)
    {
        this(new DIN15459_UID(uid));
    }
    public DIN15459_UID_QC(byte[] uid)
    {
        this(new DIN15459_UID(uid));
    }
    /**
     * Copies the base fields and splits the company data. Its first four characters are the
     * company ID and the rest is product info, e.g. "MICS123" gives "MICS" and "123". Other
     * agencies and company data shorter than four characters are rejected.
     */
    public DIN15459_UID_QC(DIN15459_UID uid)
    {
        if(uid.getIssuingAgencyCode().compareTo("QC") != 0)
        {
            throw new IllegalArgumentException("Issuing Agency MUST be \"QC\"");
        }
        if (uid.getCompanyData().length() < 4)
        {
            throw new IllegalArgumentException("CompanyID length must be 4 for Euro Data Council CIDs");
        }
        dataIdentifier = uid.getDataIdentifier();
        issuingAgencyCode = uid.getIssuingAgencyCode();
        companyData = uid.getCompanyData();
        companyId = uid.getCompanyData().substring(0, 4);
        companyProductInfo = uid.getCompanyData().substring(4);
        // getUidBytes returns this field, which is null when the source had no encoded bytes.
        rawUid = uid.uidBytes; // always keep raw UID
    }
    //endregion

    /**
     * returns true if this UID meets MSS-QC definition with Company ID of MICS
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public boolean getIsMssUid()
    {
        // companyId always has four characters here, so this matches the base check that the
        // company data starts with MICS.
        return dataIdentifier.compareTo("25S") == 0 && issuingAgencyCode.compareTo("QC") == 0 && companyId.compareTo("MICS") == 0;
    }
    /**
     * Return the UID stored in this instance
     * @return The base UID as String
     */
    @Override
    public String getUidString()
    {
        return dataIdentifier + issuingAgencyCode + companyId + companyProductInfo;
    }

    /**
     * Return this UID as MICS UID
     * @return The MICS UID, or null if this is no MSS UID
     */
    public DIN15459_UID_QCMICS getMssUid()
    {
        // Null when this is not an MSS UID.
        if(getIsMssUid())
        {
            return new DIN15459_UID_QCMICS(this);
        }
        return null;
    }
}
