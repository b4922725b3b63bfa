/*
 * Stand-in for the host platform's entity object (kd.bos.dataentity.entity): property values of one entity row,
 * looked up ignoring case, by the name selected or by the column it maps to (ref.id = ref, ref.x = ref_x).
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class DynamicObject {

    private final Map<String, Object> values;

    /** @param values 以小写属性名或列名为键的值。 */
    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String prop) {
        String k = prop.toLowerCase();
        if (values.containsKey(k)) { return values.get(k); }
        String col = QFilter.toColumn(k);
        return values.containsKey(col) ? values.get(col) : values.get(k + ".id");
    }

    public String getString(String prop) { return Row.toStr(get(prop)); }

    public long getLong(String prop) {
        Long v = Row.toLong(get(prop));
        return v == null ? 0L : v;
    }

    public int getInt(String prop) {
        Integer v = Row.toInteger(get(prop));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String prop) { return Boolean.TRUE.equals(Row.toBoolean(get(prop))); }

    /** 引用属性：id 取 ref 列（或 ref.id），其它属性取 ref_x 列（或 ref.x）；引用为空时为 null。 */
    public DynamicObject getDynamicObject(String prop) {
        String k = prop.toLowerCase();
        Map<String, Object> ref = new LinkedHashMap<>();
        values.forEach((key, v) -> {
            if (key.equals(k)) { ref.put("id", v); }
            else if (key.startsWith(k + ".") || key.startsWith(k + "_")) { ref.put(key.substring(k.length() + 1), v); }
        });
        Long id = Row.toLong(ref.get("id"));
        return id == null || id == 0L ? null : new DynamicObject(ref);
    }
}
