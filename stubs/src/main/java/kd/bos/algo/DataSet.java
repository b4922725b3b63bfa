/*
 * Stand-in for the host platform's data set (kd.bos.algo): rows read into memory, walked once.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) { throw new java.util.NoSuchElementException(); }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
