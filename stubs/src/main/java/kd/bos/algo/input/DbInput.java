/*
 * Stand-in for the host platform's SQL input (kd.bos.algo.input): a query run through the kd.bos.db layer,
 * its columns taken in the order of the given RowMeta.
 */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;

public class DbInput implements Input {

    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet open() {
        return DB.query(sql, params, rowMeta);
    }
}
