/*
 * Stand-in for the host platform's parameterised SQL builder (kd.bos.db).
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    final StringBuilder sql = new StringBuilder();
    final List<Object> params = new ArrayList<>();

    public SqlBuilder append(Object text, Object... params) {
        sql.append(text);
        Collections.addAll(this.params, params);
        return this;
    }

    /** col in (?,...)，空集合为恒假条件。 */
    public SqlBuilder appendIn(String col, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(col).append(" in (");
        for (Object v : values) {
            sql.append("?,");
            params.add(v);
        }
        sql.setCharAt(sql.length() - 1, ')');
        return this;
    }
}
