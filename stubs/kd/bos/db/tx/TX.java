package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

/**
 * Stand-in for the platform's transactions: a real JDBC transaction on the calling thread, or the one already
 * open there. Every {@link DB} call of that thread inside it runs on its connection.
 */
public final class TX {
    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required(String name) {
        TXHandle open = CURRENT.get();
        if (open != null) {
            return new TXHandle(open.connection, open);
        }
        try {
            Connection connection = DB.connect();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, null);
            CURRENT.set(handle);
            return handle;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The connection of the transaction open on this thread, or null.
     */
    public static Connection connection() {
        TXHandle open = CURRENT.get();
        return open == null ? null : open.connection;
    }
}
