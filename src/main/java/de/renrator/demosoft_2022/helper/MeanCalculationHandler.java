/*
 * Keeps a sliding time window of measured values and returns their mean. Each call to
 * addAndRecalculate appends the new value stamped with the current time, drops entries older than
 * five seconds from the front of the list, then averages what remains.
 */
package de.renrator.demosoft_2022.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MeanCalculationHandler {

    private static final int MAX_TIME_FOR_MEAN_S = 5;

    private final List<MeasuredInfo> measList = new ArrayList<>();

    public double addAndRecalculate(double measValue) {
        double retMean;

        // add new info to list
        measList.add(new MeasuredInfo(Calendar.getInstance(), measValue));

        int removeCnt = 0;
        // check which items are too old
        for (int checkCnt = 0; checkCnt < measList.size(); checkCnt++) {
            long tempTimeDiff = (Calendar.getInstance().getTimeInMillis() - measList.get(checkCnt).getTimestamp().getTimeInMillis());
            double tempTimeDiffSec = (double)tempTimeDiff / 1000.;
            if (tempTimeDiffSec > MAX_TIME_FOR_MEAN_S) {
                removeCnt++;
            } else break;
        }
        // then we remove them
        while (removeCnt > 0) {
            measList.remove(0);
            removeCnt--;
        }

        // and then we calculate the mean
        double meanTemp = 0.;
        for(MeasuredInfo tempItem : measList) {
            meanTemp += tempItem.getMeasValue();
        }
        if (measList.isEmpty()) {
            retMean = 0.;
        } else {
            // For example, 2 added at t=0 s and 4 at t=3 s give 3; adding 6 at t=7 s drops the
            // first entry (age 7 > 5) and gives 5.
            retMean = meanTemp / measList.size();
        }
        return(retMean);
    }
}
