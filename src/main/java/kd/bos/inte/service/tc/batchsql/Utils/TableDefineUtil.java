/*
 * Looks up, through information_schema, the primary key column of the main table that a
 * multilingual table's name comes from.
 */
package kd.bos.inte.service.tc.batchsql.Utils;

import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 表定义工具
 **/
public class TableDefineUtil {
    private static final String MULTI_TABLE_SUFFIX = "_l";
    private static final String PRIMARY_KEY = "PRIMARY KEY";

    /**
     * 查询多语言表所属主表的主键字段（小写），主表名为多语言表名去掉_l后缀
     */
    public static String getMainTablePrimaryKeys(String tableName, String routeKey) {
        // Only a trailing _l in any letter case is removed, so T_DEMO_L gives T_DEMO; a name
        // without that suffix is queried unchanged.
        String mainTableName = StringUtils.removeEndIgnoreCase(tableName, MULTI_TABLE_SUFFIX);
        String sql = " SELECT kcu.column_name FROM information_schema.table_constraints tc "
                + " JOIN information_schema.key_column_usage kcu ON tc.constraint_name = kcu.constraint_name "
                + " AND tc.table_schema = kcu.table_schema AND tc.table_name = kcu.table_name "
                + " WHERE tc.constraint_type = ? AND LOWER(tc.table_name) = ? ";
        // Table names are compared in lower case, and only the first returned column is read and
        // lowercased; the result is null when the table has no primary key.
        return DB.query(DBRoute.of(routeKey), sql, new Object[]{PRIMARY_KEY, mainTableName.toLowerCase(Locale.ROOT)},
                rs -> rs.next() ? rs.getString(1).toLowerCase(Locale.ROOT) : null);
    }
}
