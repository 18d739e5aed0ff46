package de.renrator.utils;

/**
 * Class that implements the vendor specific UID format
 * for a DIN15459 Unique Identifier with the Quality Code "Customer Specific" storage mode.<BR />
 * <BR />
 * .getUidString() will return a formatted String representation:<BR />
 * <BR />
 * <PRE>
 * 25SQCMICS [ProductGroup] [ProductCode] [ProductVersion] [SerialNumber]
 * 25SQCMICS [ProductGroup] [ProductCode] [SerialNumber]
 * </PRE>
 */
public class DIN15459_UID_QCMICS extends DIN15459_UID_QC
{
    private final char productGroup;
    /**
     * The productCode is used to distinguish all possible products within one group.<BR />
     * <BR />
     * It is followed by the ProductVersion, if delivered...
     */
    private final char productCode;
    /**
     * The Productversion identifies a specific version, if this product is available in different versions...
     * This field is optional! If it is ' ', no product version is given.<BR />
     * <BR />
     * It is followed by the SerialNumber.
     */
    private final char productVersion;
    /**
     * This string will identify (if necessary for the product group) an individual product.<BR />
     * <BR />
     * This string is the last field in the '*ProductInfo'.
     */
    private final String serialNumber;
    
    /**
     * Creates this class from a given DIN15459_UID_QC instance
     * 
     * @param qcInstance - The DIN15459_UID_QC instance with the company ID "MICS"
     * 
     * @exception IllegalArgumentException If anything in the QC-Data is incompatible with the defined QCMICS class
     */
    public DIN15459_UID_QCMICS(DIN15459_UID_QC qcInstance)
    {
        if(qcInstance.getDataIdentifier().compareTo("25S") != 0)
            throw new IllegalArgumentException("DataIdentifier MUST be \"25S\"");
        if(qcInstance.getCompanyId().compareTo("MICS") != 0)
            throw new IllegalArgumentException("CompanyID MUST be \"MICS\". Use \"DIN15459_UID\" class instead");
            
        dataIdentifier = qcInstance.getDataIdentifier();
        issuingAgencyCode = qcInstance.getIssuingAgencyCode();
        companyData = qcInstance.getCompanyData();
            
        companyId = qcInstance.getCompanyData().substring(0, 4);
        companyProductInfo = qcInstance.getCompanyData().substring(4);
        rawUid = qcInstance.getUidBytes(); // always keep raw UID
        if(companyProductInfo.length() < 2)
            throw new IllegalArgumentException("Not enough ProductInfo chars!");

        productGroup = qcInstance.getCompanyProductInfo().charAt(0);
        productCode = qcInstance.getCompanyProductInfo().charAt(1);
        switch(productGroup)
        {
            // These product groups carry a product version before the serial number
            case 'H':
            case 'U':
            case 'X':
            case 'K':
            case 'L':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
                if(companyProductInfo.length() < 3)
                    throw new IllegalArgumentException("Not enough ProductInfo chars!");
                this.productVersion = qcInstance.getCompanyProductInfo().charAt(2);
                this.serialNumber = qcInstance.getCompanyProductInfo().substring(3);
                break;
            
            default:
                this.productVersion = ' ';
                this.serialNumber = qcInstance.getCompanyProductInfo().substring(2);
                if(this.productCode == 'B')
                {
                    if(this.serialNumber.length() < 10)
                        throw new IllegalArgumentException("Not enough SerialNumber chars!");
                    // The first 4 chars hold the CRC16 (hex) of the remaining serial number chars
                    if(HelperFunctions.bytesToHexStr(HelperFunctions.getCrc16(65535, 45249, this.serialNumber.substring(4).getBytes(), false)).replace(" ", "").compareTo(this.serialNumber.substring(0, 4)) != 0)
                        throw new IllegalArgumentException("Something is wrong with the SerialNumber");
                }
        }
    }
    
    /**
     * Constructs a DIN15459_UID_QCMICS instance from a given raw byte array which contains a complete RFID UID
     * 
     * @param rawBytes - Byte array read from an RFID tag
     * 
     * @exception IllegalArgumentException If anything in the QC-Data is incompatible with the defined QCMICS class
     */
    public DIN15459_UID_QCMICS(byte[] rawBytes)
    {
        this(new DIN15459_UID_QC(rawBytes));
    }
    
    /**
     * Constructs a DIN15459_UID_QCMICS instance from a given String representation
     * 
     * @param uidString - Formatted String understood by the uidString constructor of the parent class
     * 
     * @exception IllegalArgumentException If anything in the QC-Data is incompatible with the defined QCMICS class
     */
    public DIN15459_UID_QCMICS(String uidString)
    {
        this(new DIN15459_UID_QC(uidString));
    }
    
    /**
     * Returns the vendor specific ProductGroup.
     * 
     * @return The vendor specific ProductGroup
     */
    public char getProductGroup()
    {
        return productGroup;
    }

    /**
     * Returns the vendor specific ProductCode within the ProductGroup.
     * 
     * @return The product code that is used to distinguish all possible products within one group
     */
    public char getProductCode()
    {
        return productCode;
    }
    
    /**
     * Returns the vendor specific Product Version.
     * Is ' ' if there is no product version given in the UID
     * 
     * @return The product version, which distinguishes between different product versions of the same product
     */
    public char getProductVersion()
    {
        return productVersion;
    }

    /**
     * Returns the vendor specific SerialNumber.
     * 
     * @return The SerialNumber, which distinguishes between different instances of the same product
     */
    public String getSerialNumber()
    {
        return serialNumber;
    }
    
    
    /**
     * Returns formatted String representation of this UID instance, e.g. for debug purposes
     * 
     * @return String representation, consisting of "25SQCMICS", ProductGroup, ProductCode, ProductVersion (if existing) and SerialNumber
     */
    @Override
    public String getUidString()
    {
        String str = "";
        
        str += "25SQCMICS " + productGroup + " " + productCode + " ";
        if(productVersion != ' ')
            str +=  productVersion + " " + serialNumber;
        else
            str += serialNumber;
        
        return str;
    }
}
