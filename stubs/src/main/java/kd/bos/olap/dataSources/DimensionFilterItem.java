/*
 * Stand-in for the host OLAP data source's filter item (kd.bos.olap): a dimension and its member numbers.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DimensionFilterItem {
    private final String name;
    private final List<String> values;

    public DimensionFilterItem(String name, String... values) {
        this.name = name;
        this.values = new ArrayList<>(Arrays.asList(values));
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }
}
