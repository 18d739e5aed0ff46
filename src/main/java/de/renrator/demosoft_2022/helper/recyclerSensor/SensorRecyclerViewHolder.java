/*
 * Holds the two text views of a sensor row, looked up once per inflated view so each bind only
 * sets text.
 */
package de.renrator.demosoft_2022.helper.recyclerSensor;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.renrator.demosoft_2022.R;

public class SensorRecyclerViewHolder extends RecyclerView.ViewHolder {

    private final TextView mTextTimestamp;
    private final TextView mTextMeasurement;

    public SensorRecyclerViewHolder(View rootView) {
        super(rootView);
        mTextTimestamp = rootView.findViewById(R.id.item_timestamp);
        mTextMeasurement = rootView.findViewById(R.id.item_measurement);
    }

    /**
     * Called by SensorRecyclerAdapter on every bind; both views are overwritten so a recycled row
     * shows no stale text.
     */
    public void setContents(String timestampText, String measurementText) {
        mTextTimestamp.setText(timestampText);
        mTextMeasurement.setText(measurementText);
    }
}
