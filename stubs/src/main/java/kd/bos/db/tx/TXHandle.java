/*
 * Stand-in for the host platform's transaction handle (kd.bos.db.tx): owns one JDBC connection,
 * commits it on close unless marked for rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    final Connection conn;
    private boolean rollback;

    TXHandle(Connection conn) {
        this.conn = conn;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.STACK.get().remove(this);
        try (Connection c = conn) {
            if (rollback) { c.rollback(); } else { c.commit(); }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
