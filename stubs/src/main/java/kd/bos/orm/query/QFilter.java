/*
 * Stand-in for the host platform's query filter (kd.bos.orm.query): a condition on an entity property,
 * turned into SQL on its column (ref.id = ref, ref.x = ref_x). and/or change this filter and return it.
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
    private final List<Object[]> links = new ArrayList<>();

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
        links.add(new Object[]{" and ", other});
        return this;
    }

    public QFilter or(QFilter other) {
        links.add(new Object[]{" or ", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** 生成 SQL 条件，参数加入 params；与 and/or 的过滤按先后左结合。 */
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
        for (Object[] link : links) {
            sql = '(' + sql + link[0] + ((QFilter) link[1]).toSql(params) + ')';
        }
        return sql;
    }
}
