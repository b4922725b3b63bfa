/*
 * Stand-in for the Shrek engine client's query reader (kd.epm.eb.common.shrek): rows [value, members in query dimension order].
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Iterator;
import java.util.List;

public class ShrekOlapReader implements AutoCloseable {
    private final Iterator<Object[]> rows;

    ShrekOlapReader(List<Object[]> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Object[] next() {
        return rows.next();
    }

    @Override
    public void close() {
    }
}
