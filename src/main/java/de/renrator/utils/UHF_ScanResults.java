/*
 * Parses a reader's scan reply buffer into a list of UHF_TagScanInfo entries, one per PC/EPC
 * found, each tagged with the antenna it was read on. Instances come only from the two static
 * factories. Both share one parse loop and differ only in which UHF_TagScanInfo initializer they
 * call and in the optional RSSI sort. The getters then read the resulting list.
 */
package de.renrator.utils;

import de.renrator.InternalDev;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * class providing UHF scan results in form of a List
 *
 */
public class UHF_ScanResults {

    private final List<UHF_TagScanInfo> foundTags;

    private UHF_ScanResults() {
        foundTags = new ArrayList<>();
    }

    public int getFoundTagsCount(){
        return foundTags.size();
    }

    public UHF_TagScanInfo getFoundTag(int aIndex){
        return foundTags.get(aIndex);
    }

    public List<UHF_TagScanInfo> getFoundTags(){
        // Returns the internal list itself, so changes made through it alter this result, unlike
        // getFoundTagsOnAntenna, which returns clones.
        return foundTags;
    }

    /**
     * Builds a new list of clones of the entries whose antenna number matches. An entry whose
     * clone throws is logged and left out, and an unused antenna number yields an empty list.
     */
    public List<UHF_TagScanInfo> getFoundTagsOnAntenna(int aAntennaNr){
        List<UHF_TagScanInfo> retval = new ArrayList<>();
        for(UHF_TagScanInfo item:foundTags){
            if(item.getAntennaNumber()==aAntennaNr){
                try {
                    retval.add(item.clone());
                } catch (Exception ex) {
                    InternalDev.devLog(ex);
                }
            }
        }
        return retval;
    }

    /**
     * Expects byte 0 to be the total tag count, followed by groups of: antenna number, tag count
     * in that group, and that many entries of a length byte followed by its PC/EPC bytes. Returns
     * null only for a null buffer; an empty buffer yields an empty result.
     */
    public static UHF_ScanResults newInstance_PcEpcAntenna(final byte[] aBuff) {
        if (aBuff == null)
            return null;

        UHF_ScanResults retval = new UHF_ScanResults();
        byte tagsAmount = aBuff.length > 0 ? aBuff[0] : 0;        
        try{
            int idx = 1;            
            // Parsing stops once the list size equals the announced count or the index passes the
            // buffer end. An exception from short or malformed data is logged, and whatever was
            // parsed so far is returned.
            while (retval.foundTags.size() != tagsAmount) {
                if(idx>aBuff.length-1)
                    break;

                //get antenna number
                byte antennaNr = aBuff[idx];
                idx++;

                byte tagsAmount_inner = aBuff[idx];
                idx++;
                
                for (int i = 0; i < tagsAmount_inner; i++) {
                    //get pc/epc
                    byte pcEpcLength = aBuff[idx];
                    byte[] pcEpcBytes = new byte[pcEpcLength];
                    for (int i2 = 0; i2 < pcEpcLength; i2++) {
                        pcEpcBytes[i2] = aBuff[idx + 1 + i2];
                    }
                    retval.foundTags.add(UHF_TagScanInfo.initializeNew_PcEpcAntenna(pcEpcBytes, antennaNr));
                    idx        += 1;
                    // Steps over the length byte and then its data. Example: a length byte 2 at
                    // index 3, with data at 4 and 5, moves idx from 3 to 4, then to 6.
                    idx        += aBuff[idx - 1];
                }
            }
        } catch (Exception ex) {
            InternalDev.devLog(ex);
        }
        
        return retval;
    }

    public static UHF_ScanResults newInstance_PcEpcAntennaRssi(final byte[] aBuff) {
        if (aBuff == null)
            return null;

        UHF_ScanResults retval = new UHF_ScanResults();
        byte tagsAmount = aBuff.length > 0 ? aBuff[0] : 0;     
        try{
            int idx = 1;            
            while (retval.foundTags.size() != tagsAmount) {
                if(idx>aBuff.length-1)
                    break;
                //get antenna number
                byte antennaNr = aBuff[idx];
                idx++;

                byte tagsAmount_inner = aBuff[idx];
                idx++;

                for (int i = 0; i < tagsAmount_inner; i++) {
                    //get pc/epc
                    byte pcEpcLength = aBuff[idx];
                    byte[] pcEpcBytes = new byte[pcEpcLength];
                    for (int i2 = 0; i2 < pcEpcLength; i2++) {
                        pcEpcBytes[i2] = aBuff[idx + 1 + i2];
                    }
                    retval.foundTags.add(UHF_TagScanInfo.initializeNew_PcEpcAntennaRssi(pcEpcBytes, antennaNr));
                    idx        += 1;
                    idx        += aBuff[idx - 1];
                }
            }
        } catch (Exception ex) {
            InternalDev.devLog(ex);
        }
        
        // When GlobalParameters.AutoSortUhfScanUsingRSSI is set, the list is sorted ascending by
        // getRSSI, lowest value first; Collections.sort keeps parse order for equal values.
        if(GlobalParameters.AutoSortUhfScanUsingRSSI)
        {
            try{
                if(retval.foundTags.isEmpty()) return retval;
                Collections.sort(retval.foundTags, (UHF_TagScanInfo o1, UHF_TagScanInfo o2) -> Double.compare(o1.getRSSI(), o2.getRSSI()));
            } catch (Exception ex) {
                InternalDev.devLog(ex);
            }
        }
        return retval;
    }
}
