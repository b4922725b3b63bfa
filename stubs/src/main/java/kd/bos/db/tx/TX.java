/*
 * Stand-in for the host platform's transaction manager (kd.bos.db.tx): transactions are per thread;
 * DB calls inside one use its connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public final class TX {

    static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** 新开一个事务（独立连接）。 */
    public static TXHandle requiresNew() {
        try {
            Connection c = DB.connect();
            c.setAutoCommit(false);
            TXHandle h = new TXHandle(c);
            STACK.get().push(h);
            return h;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** 当前线程所在事务的连接，无事务时为 null。 */
    public static Connection current() {
        TXHandle h = STACK.get().peek();
        return h == null ? null : h.conn;
    }
}
