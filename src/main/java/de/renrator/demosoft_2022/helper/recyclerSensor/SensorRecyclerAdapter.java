/*
 * Adapts a list of timestamped sensor readings to a RecyclerView by inflating item_sensor rows and
 * filling each with a time string and a line of values with units. The adapter reads the caller's
 * list directly, so the caller has to notify it of changes to that list.
 */
package de.renrator.demosoft_2022.helper.recyclerSensor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.demosoft_2022.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class SensorRecyclerAdapter extends RecyclerView.Adapter<SensorRecyclerViewHolder> {

    private final List<MeasurementObject> mMeasurementList;

    public SensorRecyclerAdapter(List<MeasurementObject> measurementList) {
        this.mMeasurementList = measurementList;
    }

    @Override
    public SensorRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sensor, parent, false);
        return new SensorRecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SensorRecyclerViewHolder holder, final int position) {
        final MeasurementObject tempMeas = mMeasurementList.get(position);
        TELIDSensorInfo tempSensInfo = tempMeas.getSensorInfo();

        DecimalFormat measFormat = new DecimalFormat("#.#");
        StringBuilder measBuilder = new StringBuilder();
        double[] sensorValues = tempSensInfo.getSensorValues();
        String[] sensorUnits = tempSensInfo.getSensorUnits();

        // Values and units are paired by index, so the units array needs at least as many entries
        // as the values array; e.g. values {21.34, 55.0} with units {"°C", "%"} give "21.3°C 55% "
        // with a trailing space.
        for (int i = 0; i < sensorValues.length; i++) {
            measBuilder.append(measFormat.format(sensorValues[i]));
            measBuilder.append(sensorUnits[i]);
            measBuilder.append(" ");
        }

        // Shows only the time of day down to milliseconds in the default locale; the date is
        // dropped.
        DateFormat tempDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        holder.setContents(tempDateFormat.format(tempMeas.getTimestamp().getTime()), measBuilder.toString());
    }

    @Override
    public int getItemCount() {
        return mMeasurementList.size();
    }
}
