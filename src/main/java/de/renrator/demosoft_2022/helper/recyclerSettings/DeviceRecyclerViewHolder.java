/*
 * Holds the views of one device row and applies data from DeviceRecyclerAdapter: name, address,
 * optional RSSI and a selected background. The views are looked up once in the constructor, so
 * binding only sets text, visibility and colour.
 */
package de.renrator.demosoft_2022.helper.recyclerSettings;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.renrator.demosoft_2022.R;

public class DeviceRecyclerViewHolder extends RecyclerView.ViewHolder {

    /**
     * Kept so the click listener and the selection background apply to the whole row.
     */
    View mRootView;
    private final TextView mTextName;
    private final TextView mTextMac;
    private final TextView mTextTitleRssi;
    private final TextView mTextRssi;

    public DeviceRecyclerViewHolder(View rootView) {
        super(rootView);
        mRootView = rootView;
        mTextName = rootView.findViewById(R.id.bleDevice_TextName);
        mTextMac = rootView.findViewById(R.id.bleDevice_TextMac);
        mTextTitleRssi = rootView.findViewById(R.id.bleDevice_rssiTitle);
        mTextRssi = rootView.findViewById(R.id.bleDevice_TextRssi);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mRootView.setOnClickListener(listener);
    }

    public void setContents(String deviceName, String macText, String rssiText) {
        mTextName.setText(deviceName);
        mTextMac.setText(macText);

        // An empty string means no RSSI is known; the title is hidden and the value cleared so a
        // recycled row keeps no earlier reading.
        if (rssiText.isEmpty()) {
            mTextTitleRssi.setVisibility(View.GONE);
            mTextRssi.setText("");
        } else {
            mTextTitleRssi.setVisibility(View.VISIBLE);
            mTextRssi.setText(rssiText);
        }
    }

    public void setSelected(boolean selected) {
        if (selected) {
            // Alpha 20 of 255 on pure blue gives a light tint for the selected row; unselected
            // rows are set back to transparent because views are recycled.
            mRootView.setBackgroundColor(Color.argb(20,0,0,255));
        } else {
            mRootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
