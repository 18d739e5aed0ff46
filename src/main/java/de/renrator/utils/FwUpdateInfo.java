/*
 * Reads a reader firmware package given as XML, checks its embedded image against a stored MD5
 * value, and answers two questions about it: which bytes to send for an update, and whether it
 * suits a given reader. Either constructor parses the stream into fields and then verifies the
 * digest; only readFields assigns the fields, and only during construction. The image stays as
 * Base64 text in firmwareData and is decoded afresh by every method that needs bytes. getFwBytes
 * resizes the image by hardware configuration and index. checkCompatibilityWith first requires an
 * exact header match, then reads a version byte and a compatibility code from a
 * configuration-specific window inside the image.
 */
package de.renrator.utils;

import android.util.Base64;

import de.renrator.InternalDev;
import de.renrator.exceptions.MssException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Class representing data from a .RFF (Reader Firmware File).
 * To use this class, create an instance from the file data.
 * Once a class has been instantiated, getters are available to retrieve the data.
 */
public class FwUpdateInfo
{
    // dev note: the assumption for this class is that 1 RFF file only supports a single HW_Config
    private String description;
    /**
     * Header values are kept as signed Java bytes. readFields stores the low eight bits of the
     * parsed decimal value, so 191 in the file becomes (byte)0xBF, which the switches below
     * compare against cast constants.
     */
    private byte hwConfig;
    private byte hwIndex;
    private String md5;
    private byte fwConfig;
    private byte fwIndex;
    private byte fwBuild;
    
    /**
     * Base64 text of the image exactly as read from the FWData element; it is not decoded at load
     * time.
     */
    private String firmwareData;
    
    /**
     * Create FwUpdateInfo through byte array
     * @param fileContent An array of bytes, with data from a valid RFF file
     */
    public FwUpdateInfo(byte[] fileContent) throws MssException
    {
        // The catch block below catches any exception from parsing, decoding or the digest check,
        // including the MssException thrown just below for a mismatch. It replaces each one with a
        // single MssException carrying a generic message, so callers cannot tell the causes apart.
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(fileContent);
            parseStream(bais);

            // The digest check must run after parseStream, because it reads both md5 and
            // firmwareData, which readFields fills in.
            if(!this.checkMd5()) // check integrity
                throw new MssException("MD5 check failed");
        }
        catch(Exception e)
        {
            throw new MssException("Exception decoding RFF contents");
        }
    }
    
    /**
     * Create FwUpdateInfo through inputstream
     * @param inputStream An inputstream with data from a valid RFF file
     */
    public FwUpdateInfo(InputStream inputStream) throws MssException
    {
        try
        {
            // Same sequence as the byte-array constructor; parseStream closes the passed stream
            // whether parsing succeeds or fails.
            parseStream(inputStream);

            if(!this.checkMd5()) // check integrity
                throw new MssException("MD5 check failed");
        }
        catch(Exception e)
        {
            throw new MssException("Exception decoding RFF contents");
        }
    }

    /**
     * Builds a DOM tree from the whole stream and copies the needed element texts into the fields;
     * the parser errors it declares are left to the constructors to wrap.
     */
    private void parseStream(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException
    {
        // try-with-resources closes the given stream when parsing ends, which includes the
        // caller's own stream in the InputStream constructor.
        try (InputStream stream = inputStream)
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            try
            {
                // With general and parameter entities turned off, the parser does not fetch
                // external content named in the document. A parser that rejects these features
                // throws ParserConfigurationException, which is ignored, and parsing then goes on
                // with the parser's defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(ParserConfigurationException e)
            {
                // Feature not supported by this parser
            }
            DocumentBuilder builder;
            builder = dbf.newDocumentBuilder();
            // parse reads the stream to its end; malformed XML raises SAXException.
            Document doc = builder.parse(stream);

            // Normalize the XML structure
            doc.getDocumentElement().normalize();

            readFields(doc);
        }
    }

    /**
     * Each value comes from the first element with that tag name anywhere in the document; later
     * duplicates are ignored. A missing tag makes item(0) return null, so getTextContent throws
     * NullPointerException, which the constructors turn into MssException.
     */
    private void readFields(Document doc)
    {
        md5 = doc.getElementsByTagName("MD5").item(0).getTextContent();
        // Integer.parseInt reads decimal text, so a hex form such as BF, or surrounding
        // whitespace, throws NumberFormatException. Values above 127 wrap when cast, e.g. 255
        // becomes -1.
        hwConfig = (byte)Integer.parseInt(doc.getElementsByTagName("HW_CONFIG").item(0).getTextContent());
        hwIndex = (byte)Integer.parseInt(doc.getElementsByTagName("HW_INDEX").item(0).getTextContent());
        fwConfig = (byte)Integer.parseInt(doc.getElementsByTagName("FW_CONFIG").item(0).getTextContent());
        fwIndex = (byte)Integer.parseInt(doc.getElementsByTagName("FW_INDEX").item(0).getTextContent());
        fwBuild = (byte)Integer.parseInt(doc.getElementsByTagName("FW_BUILD").item(0).getTextContent());
        description = doc.getElementsByTagName("Description").item(0).getTextContent();
        firmwareData = doc.getElementsByTagName("FWData").item(0).getTextContent();
    }

    /**
     * Decodes on every call, so getFwBytes, checkMd5 and checkCompatibilityWith each do the full
     * decoding and each get their own array.
     */
    private byte[] decodeFirmware()
    {
        // Android's Base64 decoder with DEFAULT flags; input it cannot decode throws
        // IllegalArgumentException, which the constructors turn into MssException.
        return Base64.decode(firmwareData, Base64.DEFAULT);
    }

    /**
     * Returns true only when the stored MD5 text, upper-cased, equals the hex digest of the
     * decoded image with every whitespace character removed. Any other outcome, including a
     * missing MD5 algorithm, yields false.
     */
    private boolean checkMd5()
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(decodeFirmware());
            byte[] md5Hash = digest.digest();
            // Only the stored side is upper-cased, and whitespace is stripped only from the
            // computed hex string; apart from that, the two strings must be identical.
            if(this.md5.toUpperCase().compareTo(HelperFunctions.bytesToHexStr(md5Hash).replaceAll("\\s", "")) == 0)
                return true;
        }
        catch(NoSuchAlgorithmException e)
        {
            // The failure is only logged; the method then returns false, which makes the
            // constructor throw.
            InternalDev.devLog(e);
        }

        return false;
    }
    
    /**
     * Get the description of the contained FW (does not get parsed/interpreted currently)
     * @return The FW file description, if available
     */
    public String getDescription()
    {
        return description;
    }
    
    /**
     * Get the HW info of the contained FW, similar to ReaderIDInfo.getHwInfo()
     * @return The HW info, 2 byte: [HW Config].[HW Index]
     */
    public String getHwInfo()
    {
        // Spaces between the hex pairs become dots, e.g. hwConfig 0xBF and hwIndex 0x20 give BF.20
        // when the helper separates bytes with single spaces.
        return HelperFunctions.bytesToHexStr(new byte[] {hwConfig, hwIndex}).replaceAll(" ", ".");
    }
    
    /**
     * Get the FW info of the contained FW, similar to ReaderIDInfo.getFwInfo()
     * @return The FW info, 3 byte: [Major].[Minor].[Build], e.g. FF.7F.11 = 255.127.17
     */
    public String getFwInfo()
    {
        // fwConfig fills the Major position and fwIndex the Minor position of the documented
        // format.
        return HelperFunctions.bytesToHexStr(new byte[] {fwConfig, fwIndex, fwBuild}).replaceAll(" ", ".");
    }
    
    /**
     * Returns the FW bytes
     * @return The firmware, padded or truncated to the size needed for FW update
     */
    public byte[] getFwBytes()
    {
        // The image size depends on the target hardware (HW_Config / HW_Index)
        byte[] fw = decodeFirmware();

        // Arrays.copyOf pads with zero bytes or cuts off the tail. A 70000-byte image for config
        // 0xB3 returns 79872 bytes, the last 9872 of them zero, while a 90000-byte image loses its
        // last 10128 bytes. Combinations not listed return the decoded image at its own length.
        switch(this.hwConfig)
        {
            case (byte)0xA1:
                return Arrays.copyOf(fw, 118784);

            case (byte)0xB3:
                return Arrays.copyOf(fw, 79872);

            // For these configurations the size depends on the index: 1 to 5 give 79872 bytes, 17
            // to 21 give 339968, and any other index gets the unchanged image.
            case (byte)0xB0:
            case (byte)0xB6:
            case (byte)0xCE:
            case (byte)0xAA:
            case (byte)0xAE:
                switch(this.hwIndex)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        return Arrays.copyOf(fw, 79872);
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        return Arrays.copyOf(fw, 339968);
                    default:
                        return fw;
                }

            case (byte)0xBF:
                switch(this.hwIndex)
                {
                    // Index constants above 127 need the byte cast, because an int label such as
                    // 0xA0 does not fit a byte and would not compile as a case of a byte switch.
                    case (byte)0xA0:
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        return Arrays.copyOf(fw, 79872);
                    case (byte)0xA1:
                    case 18:
                    case 20:
                    case 22:
                    case 24:
                        return Arrays.copyOf(fw, 339968);
                    default:
                        return fw;
                }
            // 0xD0 always uses the largest size, whatever hwIndex holds.
            case (byte)0xD0:
                return Arrays.copyOf(fw, 339968);
            // For 0xD3, only indexes 1, 17, 18, 33 and 34 are padded to 339968; any other index
            // keeps the image's own length.
            case (byte)0xD3:
                switch(this.hwIndex)
                {
                    case 1:
                    case 17:
                    case 18:
                    case 33:
                    case 34:
                        return Arrays.copyOf(fw, 339968);
                    default:
                        return fw;
                }
            case (byte)0xB8:
            case (byte)0xB9:
                return Arrays.copyOf(fw, 167936);
            case (byte)0xBC:
            case (byte)0xBD:
                return Arrays.copyOf(fw, 79872);
            // Only indexes 0x21 and 0x22 get the larger size. Every other index, including
            // unlisted ones, is sized to 79872 rather than left at its own length.
            case (byte)0xC7:
                if(this.hwIndex == 0x21 || this.hwIndex == 0x22)
                    return Arrays.copyOf(fw, 167936);
                else
                    return Arrays.copyOf(fw, 79872);
            // Indexes 1-5 and 9-13 map to 79872 bytes, and 33-37 and 41-45 (0x21-0x25, 0x29-0x2D)
            // map to 167936; checkCompatibilityWith splits its window offsets along the same
            // groups.
            case (byte)0xC8:
                switch(this.hwIndex)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        return Arrays.copyOf(fw, 79872);
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                        return Arrays.copyOf(fw, 167936);
                    default:
                        return fw;
                }
            case (byte)0xCA:
            case (byte)0xCB:
                return Arrays.copyOf(fw, 167936);
            case (byte)0xA8:
                return Arrays.copyOf(fw, 167936);
            case (byte)0xA9:
            case (byte)0xAB:
            case (byte)0xAC:
                return Arrays.copyOf(fw, 79872);
            // The labels mix notations: 0x11 to 0x14 equal 17 to 20, and 0x1A and 0x1B equal 26
            // and 27.
            case (byte)0xAD:
                switch(this.hwIndex)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        return Arrays.copyOf(fw, 79872);
                    case 0x11:
                    case 0x12:
                    case 0x13:
                    case 0x14:
                    case 0x1A:
                    case 0x1B:
                        return Arrays.copyOf(fw, 339968);
                    default:
                        return fw;
                }
            case (byte)0xC2:
            case (byte)0xC3:
                return Arrays.copyOf(fw, 79872);
            case (byte)0xC4:
                switch(this.hwIndex)
                {
                    case 1:
                    case 2:
                    case 33:
                    case 34:
                        return Arrays.copyOf(fw, 79872);
                    case 17:
                    case 18:
                    case 49:
                    case 50:
                        return Arrays.copyOf(fw, 339968);
                    default:
                        return fw;
                }
                
            // Configurations with no rule here, such as 0xD8, which checkCompatibilityWith does
            // handle, get the decoded image unchanged.
            default:
                return fw;
        }
    }
    
    /**
     * Check if the FW is compatible with the given HW (based on the ReaderIDInfo)
     * @param readerIdInfo ReaderIdInfo instance of the connected reader
     * @return If the FW is compatible with the HW
     */
    public boolean checkCompatibilityWith(ReaderIDInfo readerIdInfo)
    {
        // Uses the bytes at indexes 3 and 4 of the reader's ID data as HW_Config and HW_Index, so
        // that array must hold at least five bytes.
        return checkCompatibilityWith(readerIdInfo.getBytes()[3], readerIdInfo.getBytes()[4]);
    }
    
    /**
     * Check if the FW is compatible with the given HW (based on byte array, same principle as ReaderIdInfo.getBytes()[3] and [4])
     * @param hwConfig HW_Config byte, e.g. 0xBF
     * @param hwIndex HW_Index byte, e.g. 0x20
     * @return If the FW is compatible with the HW
     */
    public boolean checkCompatibilityWith(byte hwConfig, byte hwIndex)
    {
        // The reader must match the file's own HW_Config and HW_Index exactly; the image is
        // decoded only after this cheap test passes.
        if(hwConfig != this.hwConfig || hwIndex != this.hwIndex)
            return false;
        
        byte[] fw = decodeFirmware();

        // Select the firmware section holding the compatibility information
        byte[] textSection = null;
        // Each branch copies a fixed window from the decoded image. copyOfRange throws
        // ArrayIndexOutOfBoundsException when the image is shorter than the start offset, and pads
        // with zeros when only the end lies past it. An index not listed in an inner switch, or a
        // configuration not listed here, leaves textSection null, so the method returns false.
        switch(this.hwConfig)
        {
            // This window is 20 bytes, below the 40-byte threshold further down, so its bytes are
            // read without the two-of-four reduction.
            case (byte)0xA1:
                textSection = Arrays.copyOfRange(fw, 131042, 131062);
                break;
            case (byte)0xB3:
            case (byte)0xBC:
            case (byte)0xBD:
            case (byte)0xA9:
            case (byte)0xAB:
            case (byte)0xAC:
            case (byte)0xC2:
            case (byte)0xC3:
                textSection = Arrays.copyOfRange(fw, 88000, 88040);
                break;
            // Only indexes 1, 17 and 18 select a window; any other 0xB6 index leaves textSection
            // null and gives false.
            case (byte)0xB6:
                switch(this.hwIndex)
                {
                    case 1:
                        textSection = Arrays.copyOfRange(fw, 88000, 88040);
                        break;
                    case 17:
                        textSection = Arrays.copyOfRange(fw, 351700, 351740);
                        break;
                    case 18:
                        textSection = Arrays.copyOfRange(fw, 179208, 179248);
                        break;
                }
                // This outer break is required: the inner break only leaves the index switch.
                // Without it, control would fall into the next configuration's case and overwrite
                // textSection.
                break;
            case (byte)0xBF:
                switch(this.hwIndex)
                {
                    case (byte)0xA0:
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        textSection = Arrays.copyOfRange(fw, 88000, 88040);
                        break;
                    case (byte)0xA1:
                    case 18:
                    case 20:
                    case 22:
                    case 24:
                        textSection = Arrays.copyOfRange(fw, 351700, 351740);
                        break;
                }
                break;
            case (byte)0xB0:
            case (byte)0xCE:
            case (byte)0xAA:
            case (byte)0xAE:
                switch(this.hwIndex)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        textSection = Arrays.copyOfRange(fw, 88000, 88040);
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                        textSection = Arrays.copyOfRange(fw, 351700, 351740);
                        break;
                }
                break;
            case (byte)0xD0:
            case (byte)0xD3:
            case (byte)0xD8:
                textSection = Arrays.copyOfRange(fw, 351700, 351740);
                break;
            case (byte)0xF2:
            case (byte)0xDD:
            case (byte)0xDE:
                // The window runs from a fixed offset to one byte before the end, so its length
                // varies with the image. An image shorter than 518145 bytes puts the end before
                // the start, and copyOfRange throws IllegalArgumentException.
                textSection = Arrays.copyOfRange(fw, 518144, fw.length-1);
                break;
            case (byte)0xB8:
            case (byte)0xB9:
            case (byte)0xCA:
            case (byte)0xA8:
                textSection = Arrays.copyOfRange(fw, 176064, 176104);
                break;
            case (byte)0xC7:
                if(this.hwIndex == 0x21 || this.hwIndex == 0x22)
                    textSection = Arrays.copyOfRange(fw, 179208, 179248);
                else
                    textSection = Arrays.copyOfRange(fw, 88000, 88040);
                break;
            case (byte)0xC8:
                switch(this.hwIndex)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        textSection = Arrays.copyOfRange(fw, 88000, 88040);
                        break;
                    case 0x21:
                    case 0x22:
                    case 0x23:
                    case 0x24:
                    case 0x25:
                    case 0x29:
                    case 0x2A:
                    case 0x2B:
                    case 0x2C:
                    case 0x2D:
                        textSection = Arrays.copyOfRange(fw, 179208, 179248);
                        break;
                }
                break;
            case (byte)0xCB:
                textSection = Arrays.copyOfRange(fw, 179208, 179248);
                break;
            case (byte)0xF5:
            case (byte)0xF6:
                // Same variable-length window as above, starting at 511980; images shorter than
                // 511981 bytes make copyOfRange throw IllegalArgumentException.
                textSection = Arrays.copyOfRange(fw, 511980, fw.length-1);
                break;
            case (byte)0xAD:
                switch(this.hwIndex)
                {
                    case 0x01:
                    case 0x02:
                    case 0x03:
                    case 0x04:
                        textSection = Arrays.copyOfRange(fw, 88000, 88040);
                        break;
                    case 0x11:
                    case 0x12:
                    case 0x13:
                    case 0x14:
                    case 0x1A:
                    case 0x1B:
                    case 0x21:
                    case 0x22:
                    case 0x23:
                    case 0x24:
                        textSection = Arrays.copyOfRange(fw, 351700, 351740);
                        break;
                }
                break;
            // Indexes 1, 2, 33 and 34 use the low window and 17, 18, 49 and 50 the high one, the
            // same split as in getFwBytes.
            case (byte)0xC4:
                switch(this.hwIndex)
                {
                    case 1:
                    case 2:
                    case 33:
                    case 34:
                        textSection = Arrays.copyOfRange(fw, 88000, 88040);
                        break;
                    case 17:
                    case 18:
                    case 49:
                    case 50:
                        textSection = Arrays.copyOfRange(fw, 351700, 351740);
                        break;
                }
                break;
        }

        // Transform bytes: keep the first two bytes of every four
        if(textSection != null)
        {
            // A window of 40 bytes or more is halved by keeping bytes 0, 1, 4, 5, 8, 9 and so on.
            // A 40-byte window becomes 20 bytes, and its last pair comes from positions 36 and 37.
            if(textSection.length >= 40)
            {
                byte[] sortedTextSection = new byte[textSection.length / 2];
                // The condition i + 1 < length keeps each pair write inside the new array; since k
                // is always 2 * i, k + 1 also stays inside the source.
                for(int i = 0, k = 0; i + 1 < sortedTextSection.length; i += 2, k += 4)
                {
                    sortedTextSection[i] = textSection[k];
                    sortedTextSection[i+1] = textSection[k+1];
                }
                // After the reduction, textSection[1] and textSection[3] come from source
                // positions 1 and 5; a 20-byte window is read at positions 1 and 3 directly. A
                // window shorter than four bytes can come only from the variable-length cases, and
                // it makes these reads throw ArrayIndexOutOfBoundsException.
                textSection = sortedTextSection;
            }

            // Check version
            if(textSection[1] != 0x01)
                return false;

            // Each HW_Config accepts its own code and all codes of the following checks
            switch(this.hwConfig)
            {
                // Matching starts at the configuration's label and falls through every later
                // check. So 0xA9 accepts every code listed, from 0x00 to 0x12. 0xA1 accepts 0x04,
                // 0x05, 0x09, 0x0A, 0x0B, 0x10, 0x11 and 0x12 but rejects 0x03, and 0xF5 accepts
                // only 0x12.
                case (byte)0xA9:
                case (byte)0xAC:
                    if(textSection[3] == 0x00)
                        return true;
                case (byte)0xAB:
                case (byte)0xC7:
                case (byte)0xC8:
                case (byte)0xCB:
                    if(textSection[3] == 0x01)
                        return true;
                case (byte)0xA8:
                case (byte)0xCA:
                    if(textSection[3] == 0x02)
                        return true;
                case (byte)0xB0:
                case (byte)0xB3:
                case (byte)0xB6:
                case (byte)0xBF:
                case (byte)0xD8:
                case (byte)0xBC:
                case (byte)0xBD:
                case (byte)0xAA:
                case (byte)0xAD:
                case (byte)0xAE:
                    if(textSection[3] == 0x03)
                        return true;
                case (byte)0xA1:
                    if(textSection[3] == 0x04)
                        return true;
                case (byte)0xB8:
                case (byte)0xB9:
                    if(textSection[3] == 0x05)
                        return true;
                case (byte)0xC2:
                case (byte)0xC3:
                    if(textSection[3] == 0x09)
                        return true;
                case (byte)0xC4:
                    if(textSection[3] == 0x0A)
                        return true;
                case (byte)0xCE:
                case (byte)0xD0:
                case (byte)0xD3:
                    if(textSection[3] == 0x0B)
                        return true;
                case (byte)0xDD:
                case (byte)0xDE:
                    if(textSection[3] == 0x10)
                        return true;
                case (byte)0xF2:
                    if(textSection[3] == 0x11)
                        return true;
                case (byte)0xF5:
                case (byte)0xF6:
                    if(textSection[3] == 0x12)
                        return true;
            }
        }

        // Reached when no window was chosen, or when the code byte matched none of the checks from
        // the configuration's label onward.
        return false;
    }
}
