package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the platform's transaction handle: closing the handle that opened the transaction commits it,
 * or rolls it back once any handle of it was marked; a handle that joined an open transaction only marks it.
 */
public class TXHandle implements AutoCloseable {
    final Connection connection;
    private final TXHandle joined;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle joined) {
        this.connection = connection;
        this.joined = joined;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (joined != null) {
            return;
        }
        TX.CURRENT.remove();
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
