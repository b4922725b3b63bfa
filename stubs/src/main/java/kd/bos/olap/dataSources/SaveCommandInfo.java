/*
 * Stand-in for the host OLAP data source's save command (kd.bos.olap): the measures, the dimensions of the
 * cell keys and the fixed dimensions of a cell set to save.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo {
    private final List<String> measures = new ArrayList<>();
    private final List<String> dimensions = new ArrayList<>();
    private final List<FixedDimension> fixedDimensions = new ArrayList<>();

    public void addMeasures(String... measure) {
        measures.addAll(Arrays.asList(measure));
    }

    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void addFixedDimension(String name, String value) {
        fixedDimensions.add(new FixedDimension(name, value));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }
}
