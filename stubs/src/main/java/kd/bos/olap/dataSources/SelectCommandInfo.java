/*
 * Stand-in for the host OLAP data source's select command (kd.bos.olap): the dimensions and measures
 * to read and the member filter of each dimension.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo {
    private final List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();
    private boolean excludeNull;
    private boolean excludeDynamicCalcResult;

    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void addMeasures(String... measure) {
        measures.addAll(Arrays.asList(measure));
    }

    public void addFilter(String dimension, String... members) {
        filter.add(new DimensionFilterItem(dimension, members));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public boolean isExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }
}
