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

    /** 替身的读取只返回存有值的单元格，本就不含空值。 */
    public void setExcludeNull(boolean excludeNull) {
    }

    /** 替身没有动态计算成员。 */
    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
    }
}
