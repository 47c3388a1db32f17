/*
 * Every method ignores its route argument and uses the one database from kd.db.url, unlike the
 * platform, where the route picks the database.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.tx.TX;

/**
 * Stand-in for the platform's database access, over plain JDBC. Every route opens the database named by the
 * system property {@code kd.db.url} (default: an in-memory H2 database that lives as long as the JVM).
 * A call inside a transaction of {@link TX} runs on its connection; any other call commits at once.
 */
public final class DB {
    private static final String DEFAULT_URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";

    private DB() {
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("kd.db.url", DEFAULT_URL));
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        return run(connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            String name = meta.storesUpperCaseIdentifiers() ? tableName.toUpperCase(Locale.ROOT) : tableName;
            List<FieldInfo> fieldInfos = new ArrayList<>(10);
            try (ResultSet rs = meta.getColumns(null, connection.getSchema(), name, null)) {
                while (rs.next()) {
                    fieldInfos.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getString("COLUMN_DEF")));
                }
            }
            return fieldInfos;
        });
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static <T> T run(Work<T> work) {
        Connection txConnection = TX.connection();
        try {
            if (txConnection != null) {
                return work.apply(txConnection);
            }
            try (Connection connection = connect()) {
                return work.apply(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private interface Work<T> {
        T apply(Connection connection) throws Exception;
    }
}
