/*
 * Holds a named table of rows under a fixed column header. Each addInfo call appends one row built
 * from its arguments, and toString prints the name, the columns and the rows.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 带列名的一组信息行 */
public class DynamicInfoCollection implements Serializable {
    private final String name;
    private final String[] columns;
    private final List<InfoObject> values = new ArrayList<>();

    public DynamicInfoCollection(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
    }

    /**
     * Rows are appended in call order; for example, addInfo("a", 1) adds the row [a, 1].
     */
    public void addInfo(Object... values) {
        this.values.add(new InfoObject(values));
    }

    public List<InfoObject> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + Arrays.toString(columns) + values;
    }

    public static class InfoObject implements Serializable {
        private final List<Object> values;

        public InfoObject(Object[] values) {
            // Copies the array into a new ArrayList. Later changes to the caller's array do not
            // reach the row, and the row list can grow.
            this.values = new ArrayList<>(Arrays.asList(values));
        }

        public List<Object> getValues() {
            return values;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
