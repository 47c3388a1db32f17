/*
 * Runs both upgrade plugins end to end against the in-memory H2 database. Each test rebuilds the
 * record table from the project's SQL script, a main table t_demo and its multilingual table
 * t_demo_l, then seeds rows and records through small helpers. It then calls a plugin and checks
 * the table contents that result.
 */
package kd.bos.inte.service.tc.batchsql.plugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both upgrade services, called as the upgrade tool calls them, on an in-memory H2 database.
 */
class TCMultiPluginTest {
    private static final DBRoute ROUTE = DBRoute.of("basedata");

    @BeforeEach
    void reset() throws Exception {
        // The in-memory database outlives each test, so everything is dropped and rebuilt to keep
        // tests independent.
        DB.execute(ROUTE, "DROP ALL OBJECTS", new Object[0]);
        DB.execute(ROUTE, new String(Files.readAllBytes(Paths.get("src/main/resources/sql/t_int_batchsql_record.sql")),
                StandardCharsets.UTF_8), new Object[0]);
        // t_demo exists so that the primary key lookup from t_demo_l finds fid.
        DB.execute(ROUTE, "CREATE TABLE t_demo (fid BIGINT PRIMARY KEY)", new Object[0]);
        // fname is limited to 20 characters, which the failing-insert test relies on; its default
        // is a single space.
        DB.execute(ROUTE, "CREATE TABLE t_demo_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10),"
                + " fname VARCHAR(20) DEFAULT ' ')", new Object[0]);
    }

    @Test
    void batchSqlAppliesNewTextsAndKeepsUserEdits() throws Exception {
        row("p1", 1, "en_US", "old A");
        row("p2", 2, "en_US", "user B");
        record(1, "0.9", "fid", 1, "older A");
        record(2, "1.0", "fid", 1, "old A");
        record(3, "1.0", "fid", 2, "old B");
        record(4, "1.10", "fid", 1, "new A");
        record(5, "1.10", "fid", 2, "new B");
        record(6, "1.10", "fid", 3, "new C");
        // Applied 0.9 and 1.0 leave 1.10 as curVer, which is newer than 1.0 because 10 beats 0 on
        // the second part, and lastVer becomes 1.0.
        apply("0.9", "1.0");

        assertTrue(runBatchSql().isSuccess());
        awaitApplied();
        // fid 1 still held the 1.0 text and takes new A, fid 2 held user B, which differs from
        // 1.0's old B, and keeps it, and fid 3 had no row and is inserted.
        assertEquals(Arrays.asList("new A", "user B", "new C"), column("SELECT fname FROM t_demo_l ORDER BY fid"));
        // The inserted row gets a 16-character fpkid.
        assertEquals(16, column("SELECT fpkid FROM t_demo_l WHERE fid = 3").get(0).toString().length());
        // Every record, including those already applied, ends with an apply time.
        assertEquals(Arrays.asList(0L), column("SELECT COUNT(*) FROM t_int_batchsql_record WHERE fapplytime IS NULL"));
    }

    @Test
    void fixDataReplacesMarkerOutsideZhCn() {
        // The names here are a quoted space, the three characters ' ', not a single space.
        row("p1", 1, "en_US", "' '");
        row("p2", 1, "zh_CN", "' '");
        row("' '", 2, "en_US", "' '");
        row("p3", 3, "' '", "' '");
        record(1, "1.0", "fid", 1, "A");
        apply("1.0");

        assertTrue(new TCMultiFixDataExecutePlugin().afterExecuteSqlWithResult("1.0", null, "basedata", "fix.sql").isSuccess());
        // Only two rows are expected: p1's en_US text became a single space, zh_CN row p2 kept the
        // quoted text, and the rows whose fpkid or flocaleid was the quoted text are gone.
        assertEquals(Arrays.asList("p1", " ", "p2", "' '"), column("SELECT fpkid, fname FROM t_demo_l ORDER BY fpkid"));
    }

    @Test
    void batchSqlWithoutLastVersionFillsEmptyTexts() throws Exception {
        // No version is applied, so lastVer is null and the null name is expected to receive the
        // new text.
        row("p1", 1, "en_US", null);
        record(1, "1.0", "fid", 1, "new A");

        assertTrue(runBatchSql().isSuccess());
        awaitApplied();
        assertEquals(Arrays.asList("p1", "new A"), column("SELECT fpkid, fname FROM t_demo_l"));
    }

    @Test
    void comparatorOrdersVersionsByNumbers() {
        List<String> versions = new ArrayList<>(Arrays.asList("6.1", "6.0.17", "6.0", "6.0.9"));
        versions.sort(TCMultiBatchSqlExecutePlugin.comparator);
        // 6.0 sorts before 6.0.9 because it has fewer parts after equal ones.
        assertEquals(Arrays.asList("6.0", "6.0.9", "6.0.17", "6.1"), versions);
    }

    @Test
    void unknownDataKeyFallsBackToMainTablePrimaryKey() throws Exception {
        // The dataKey names no column, and the expected row carries fid 5 from the record's data
        // ID, fid being t_demo's primary key.
        record(1, "1.0", "fnotacolumn", 5, "new E");

        assertTrue(runBatchSql().isSuccess());
        awaitApplied();
        assertEquals(Arrays.asList(5L, "new E"), column("SELECT fid, fname FROM t_demo_l"));
    }

    @Test
    void failedInsertRollsBackItsDeleteAndFailsTheTable() {
        row("p1", 1, "en_US", "old A");
        record(1, "1.0", "fid", 1, "old A");
        // This text is 30 characters, over fname's 20, so the insert fails.
        record(2, "1.1", "fid", 1, "a text too long for the column");
        apply("1.0");

        UpgradeResult result = runBatchSql();
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("t_demo_l"));
        // The old row survives, so the delete before the failed insert was undone.
        assertEquals(Arrays.asList("p1", "old A"), column("SELECT fpkid, fname FROM t_demo_l"));
    }

    private static UpgradeResult runBatchSql() {
        // Arguments as the upgrade tool passes them; the plugin ignores them.
        return new TCMultiBatchSqlExecutePlugin().afterExecuteSqlWithResult("1.1", null, "basedata", "batch.sql");
    }

    private static void row(String pkId, long id, String localeId, String name) {
        DB.execute(ROUTE, "INSERT INTO t_demo_l VALUES (?, ?, ?, ?)", new Object[]{pkId, id, localeId, name});
    }

    /**
     * Every record shares product, app, cloud, route, table and locale, so all fall into one
     * group; fdata is built by concatenation, so a name must not contain a double quote.
     */
    private static void record(long id, String version, String dataKey, long dataId, String name) {
        DB.execute(ROUTE, "INSERT INTO t_int_batchsql_record (fid, fproductcode, fapp, fcloud, froutekey, ftablename,"
                + " fdatakey, flocaleid, fversion, fdataid, fdata) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
                id, "demo", "app", "cloud", "basedata", "t_demo_l", dataKey, "en_US", version, String.valueOf(dataId),
                "{\"fname\":\"" + name + "\"}"});
    }

    /**
     * Marks every record of each given version, as the job would.
     */
    private static void apply(String... versions) {
        for (String version : versions) {
            DB.execute(ROUTE, "UPDATE t_int_batchsql_record SET fstatus = ?, fapplytime = CURRENT_TIMESTAMP WHERE fversion = ?",
                    new Object[]{"APPLY", version});
        }
    }

    /**
     * The batch job marks its records applied after it has returned.
     */
    private static void awaitApplied() throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, and does not fail on timeout; the
        // assertions after it fail instead.
        String sql = "SELECT COUNT(*) FROM t_int_batchsql_record WHERE fstatus <> ? OR fapplytime IS NULL";
        for (int i = 0; i < 100 && !column(sql, "APPLY").equals(Arrays.asList(0L)); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Flattens every column of every row into one list, row by row; for example, two rows of two
     * columns give four values.
     */
    private static List<Object> column(String sql, Object... params) {
        return DB.query(ROUTE, sql, params, rs -> {
            List<Object> values = new ArrayList<>();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getObject(i));
                }
            }
            return values;
        });
    }
}
