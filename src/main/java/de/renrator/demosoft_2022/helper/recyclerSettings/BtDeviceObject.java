/*
 * Mutable model of one Bluetooth device row: a name, fixed address text, an optional signal
 * strength and a selection flag that DeviceRecyclerAdapter reads and changes.
 */
package de.renrator.demosoft_2022.helper.recyclerSettings;

import java.util.Locale;

public class BtDeviceObject {

    private String mDeviceName;
    private final String mMacText;
    /**
     * Integer.MAX_VALUE marks that no RSSI has been set; getRssiText then returns an empty string,
     * which DeviceRecyclerViewHolder uses to hide the RSSI title.
     */
    private int mRssi = Integer.MAX_VALUE;
    private boolean mSelected;

    public BtDeviceObject(String deviceName, String macText) {
        this.mDeviceName = deviceName;
        this.mMacText = macText;
    }

    public void setRssi(int rssi) {
        this.mRssi = rssi;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public void setName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public String getDeviceName() {
        return(mDeviceName);
    }

    public String getMacText() {
        return(mMacText);
    }

    public String getRssiText() {
        if (mRssi < Integer.MAX_VALUE) {
            // For example, an RSSI of -67 becomes "-67".
            return(String.format(Locale.getDefault(), "%1d", mRssi));
        } else {
            return("");
        }
    }

    public boolean isSelected() {
        return(mSelected);
    }
}
