/*
 * Holds a timestamp and a measured value in final fields; MeanCalculationHandler uses the
 * timestamp to age samples out and the value for its mean.
 */
package de.renrator.demosoft_2022.helper;

import java.util.Calendar;

class MeasuredInfo {
    private final Calendar timestamp;
    private final double measValue;

    public MeasuredInfo(Calendar timestamp, double measValue) {
        this.timestamp = timestamp;
        this.measValue = measValue;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    public double getMeasValue() {
        return (measValue);
    }
}
