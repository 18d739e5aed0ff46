/*
 * Pairs a sensor reading with a timestamp taken when this object is constructed, not passed in, so
 * it records when the reading was wrapped.
 */
package de.renrator.demosoft_2022.helper.recyclerSensor;

import de.renrator.TELID.TELIDSensorInfo;

import java.util.Calendar;

public class MeasurementObject {

    private final Calendar mTimestamp = Calendar.getInstance();
    private final TELIDSensorInfo mSensorInfo;

    public MeasurementObject(TELIDSensorInfo sensorInfo) {
        mSensorInfo = sensorInfo;
    }

    public Calendar getTimestamp() {
        return(mTimestamp);
    }

    public TELIDSensorInfo getSensorInfo() {
        return(mSensorInfo);
    }
}
