/*
 * Stand-in for the host platform's row layout (kd.bos.algo): the fields of a data set, found by name or alias ignoring case.
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            if (fields[i].getAlias() != null) { index.put(fields[i].getAlias().toLowerCase(), i); }
            index.put(fields[i].getName().toLowerCase(), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    /** 字段序号，不存在时为 -1。 */
    public int getFieldIndex(String name) {
        return index.getOrDefault(name.toLowerCase(), -1);
    }
}
