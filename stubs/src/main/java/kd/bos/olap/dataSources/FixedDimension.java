/*
 * Stand-in for the host OLAP data source's fixed dimension (kd.bos.olap): a dimension with one member for all cells.
 */
package kd.bos.olap.dataSources;

public class FixedDimension {
    private final String name;
    private final String value;

    public FixedDimension(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
