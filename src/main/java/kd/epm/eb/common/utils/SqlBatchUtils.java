/*
 * Provides SQL helpers: a bind-parameter list and a table-exists check on the epm database.
 */
package kd.epm.eb.common.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

public class SqlBatchUtils {
    /** n 个以逗号分隔的 ? */
    public static String getBatchParamsSql(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // n = 3 gives "?,?,?"; n of 0 or less gives an empty string.
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    public static boolean hasTable(String tableName) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select table_name from information_schema.tables where ");
        // Both sides are compared upper-cased, so the check ignores case; a null name throws
        // NullPointerException.
        sql.appendIn("upper(table_name)", new Object[]{tableName.toUpperCase()});
        // try-with-resources closes the DataSet once hasNext has answered.
        try (DataSet ds = DB.queryDataSet("hasTable", BgBaseConstant.epm, sql)) {
            return ds.hasNext();
        }
    }
}
