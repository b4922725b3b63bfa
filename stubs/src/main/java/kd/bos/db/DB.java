/*
 * Stand-in for the host platform's database access (kd.bos.db): runs SQL on an H2 database
 * (system property epm.db.url, default in-memory), joining the thread's TX transaction if any.
 * On first connection it runs the schema script epm-eb-olap.sql from the classpath.
 */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

public final class DB {

    private static JdbcConnectionPool pool;

    private DB() {
    }

    interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /** 取一个新连接（首次时建库）。 */
    public static synchronized Connection connect() throws SQLException {
        if (pool == null) {
            String url = System.getProperty("epm.db.url", "jdbc:h2:mem:epm;DB_CLOSE_DELAY=-1");
            if (!url.toUpperCase().contains("MODE=")) { url += ";MODE=MySQL"; }
            if (!url.toUpperCase().contains("NON_KEYWORDS")) { url += ";NON_KEYWORDS=KEY,VALUE,OFFSET,YEAR,MONTH,DAY"; }
            JdbcConnectionPool p = JdbcConnectionPool.create(url, "sa", "");
            p.setMaxConnections(200);
            try (Connection c = p.getConnection(); Statement st = c.createStatement()) {
                for (String sql : readSchema()) {
                    try {
                        st.execute(sql);
                    } catch (SQLException e) {
                        if (e.getErrorCode() != ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1 && e.getErrorCode() != ErrorCode.INDEX_ALREADY_EXISTS_1) { throw e; }// 已存在
                    }
                }
            }
            pool = p;
        }
        return pool.getConnection();
    }

    private static List<String> readSchema() {
        List<String> list = new ArrayList<>();
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("epm-eb-olap.sql")) {
            if (in == null) { return list; }
            for (String s : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                if (!s.replaceAll("(?m)--.*$", "").isBlank()) { list.add(s); }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    static <T> T run(Work<T> work) {
        try {
            Connection tx = TX.current();
            if (tx != null) { return work.run(tx); }
            try (Connection c = connect()) { return work.run(c); }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return run(c -> {
            try (Statement st = c.createStatement()) { return st.execute(sql); }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(sql.sql.toString(), sql.params.toArray(), null);
    }

    /**
     * 查询并读入全部行；meta 为空时字段名取结果列名（小写）。
     */
    public static DataSet query(String sql, Object[] params, RowMeta meta) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount();
                    RowMeta m = meta;
                    if (m == null) {
                        Field[] fields = new Field[n];
                        for (int i = 0; i < n; i++) { fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), null); }
                        m = new RowMeta(fields);
                    }
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) { row[i] = rs.getObject(i + 1) instanceof java.sql.Clob ? rs.getString(i + 1) : rs.getObject(i + 1); }
                        rows.add(row);
                    }
                    return new DataSet(m, rows);
                }
            }
        });
    }
}
