/*
 * Contract for filters that correct pressure samples in place.
 */
package pl.dorvirel.barometr.utils.dataFilter;

import java.util.List;

public interface IPressureDataFilter {

    public void filterPressureData(List<Double> dataToFilter);

}
