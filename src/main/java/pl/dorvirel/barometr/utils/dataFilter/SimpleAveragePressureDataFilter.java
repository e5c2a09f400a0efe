/*
 * Replaces isolated spikes in a pressure list with the mean of two neighbouring samples. It
 * changes the caller's list in place and leaves lists shorter than three untouched.
 */
package pl.dorvirel.barometr.utils.dataFilter;

import java.util.List;

public class SimpleAveragePressureDataFilter implements IPressureDataFilter {

    /**
     * The constructor always overwrites this initial 20.
     */
    private double thresholdDifference = 20;

    public SimpleAveragePressureDataFilter(double thresholdDifference) {
        this.thresholdDifference = thresholdDifference;
    }

    @Override
    public void filterPressureData(List<Double> dataToFilter) {

        if (dataToFilter.size() >= 3) {
            // Check first one
            if (shouldFix(dataToFilter.get(0), dataToFilter.get(1), dataToFilter.get(2))) {
                dataToFilter.set(0, (dataToFilter.get(1) + dataToFilter.get(2)) / 2);
            }

            // Inner ones
            for (int i = 2; i < dataToFilter.size(); i++) {
                if (shouldFix(dataToFilter.get(i - 1), dataToFilter.get(i), dataToFilter.get(i - 2))) {
                    dataToFilter.set(i - 1, (dataToFilter.get(i) + dataToFilter.get(i - 2)) / 2);
                }
            }

            // Check last one
            int lastElementIndex = dataToFilter.size() - 1;
            if (shouldFix(dataToFilter.get(lastElementIndex), dataToFilter.get(lastElementIndex - 1), dataToFilter.get(lastElementIndex - 2))) {
                dataToFilter.set(lastElementIndex, (dataToFilter.get(lastElementIndex - 1) + dataToFilter.get(lastElementIndex - 2)) / 2);
            }
        }
    }

    /**
     * A value is a spike only when it is more than the threshold away from both comparisons while
     * those two differ by strictly less than the threshold.
     */
    private boolean shouldFix(double toAnalyse, double firstToCompare, double secondToCompare) {
        return Math.abs(toAnalyse - firstToCompare) > thresholdDifference && Math.abs(toAnalyse - secondToCompare) > thresholdDifference
                && Math.abs(firstToCompare - secondToCompare) < thresholdDifference;
    }
}
