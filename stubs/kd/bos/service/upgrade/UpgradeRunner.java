package kd.bos.service.upgrade;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.h2.util.ScriptReader;

/**
 * Stand-in for the platform's upgrade tool: runs the statements of an upgrade SQL file on route dbKey, then calls
 * each named upgrade service and prints its result.
 * Usage: UpgradeRunner ver dbKey sqlFile [pluginClass ...]
 */
public final class UpgradeRunner {
    private UpgradeRunner() {
    }

    public static void main(String[] args) throws Exception {
        String ver = args[0];
        String dbKey = args[1];
        File sqlFile = new File(args[2]);
        try (Reader reader = new FileReader(sqlFile)) {
            ScriptReader script = new ScriptReader(reader);
            for (String sql = script.readStatement(); sql != null; sql = script.readStatement()) {
                if (!sql.trim().isEmpty()) {
                    DB.execute(DBRoute.of(dbKey), sql, new Object[0]);
                }
            }
        }
        for (int i = 3; i < args.length; i++) {
            IUpgradeService service = (IUpgradeService) Class.forName(args[i]).getDeclaredConstructor().newInstance();
            // The tool has no iteration to hand on here.
            UpgradeResult result = service.afterExecuteSqlWithResult(ver, null, dbKey, sqlFile.getName());
            System.out.printf("%s: success=%s, log=%s, errorInfo=%s%n", args[i], result.isSuccess(), result.getLog(),
                    result.getErrorInfo());
        }
    }
}
