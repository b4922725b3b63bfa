/*
 * Stand-in for the host platform's query filter (kd.bos.orm.query): a condition on an entity property,
 * turned into SQL on its column (ref.id = ref, ref.x = ref_x). and changes this filter and returns it.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QFilter {

    private final String prop;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String prop, String cp, Object value) {
        this.prop = prop;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** 属性对应的列名。 */
    public static String toColumn(String prop) {
        String p = prop.trim().toLowerCase();
        if (p.endsWith(".id")) { p = p.substring(0, p.length() - 3); }
        return p.replace('.', '_');
    }

    public QFilter and(String prop, String cp, Object value) {
        return and(new QFilter(prop, cp, value));
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 生成 SQL 条件，参数加入 params；含 and 加入的条件。 */
    public String toSql(List<Object> params) {
        String col = toColumn(prop);
        String sql;
        if (cp.endsWith("in")) {
            Collection<?> vals = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (vals.isEmpty()) {
                sql = cp.startsWith("not") ? "1 = 1" : "1 = 0";
            } else {
                StringBuilder sb = new StringBuilder(col).append(' ').append(cp).append(" (");
                for (Object v : vals) {
                    sb.append("?,");
                    params.add(v);
                }
                sql = sb.deleteCharAt(sb.length() - 1).append(')').toString();
            }
        } else if (cp.startsWith("is")) {
            sql = col + ' ' + cp;
        } else {
            sql = col + ' ' + cp + " ?";
            params.add(value);
        }
        for (QFilter f : ands) {
            sql = '(' + sql + " and " + f.toSql(params) + ')';
        }
        return sql;
    }
}
