/*
 * Reads and writes two kinds of table: t_int_batchsql_record on the basedata route, and a target
 * multilingual table on the route the caller names. Records are picked by id or by the
 * seven-column match in UNIQUE_WHERE. Target rows are read by locale and primary key, deleted by
 * fpkid and inserted in batches grouped by the columns each row carries. No method opens a
 * transaction itself.
 */
package kd.bos.inte.service.tc.batchsql.respository;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.inte.service.tc.batchsql.enums.TCBatchSqlStatusEnum;
import kd.bos.inte.service.tc.batchsql.model.BatchSqlEntity;

/**
 * @Description 批量脚本记录表与目标多语言表的读写
 **/
public class BatchSqlRepository {
    private static final DBRoute RECORD_ROUTE = DBRoute.of("basedata");
    /**
     * Callers must bind productCode, app, tableName, localeId, version, cloud and routeKey in
     * exactly this order.
     */
    private static final String UNIQUE_WHERE = " WHERE fproductcode = ? AND fapp = ? AND ftablename = ? AND flocaleid = ?"
            + " AND fversion = ? AND fcloud = ? AND froutekey = ? ";

    /**
     * 查询某产品、表、语言、版本的批量脚本记录
     */
    public static List<BatchSqlEntity> queryByUnique(String productCode, String app, String tableName, String localeId,
                                                     String version, String cloud, String routeKey) {
        String sql = " SELECT fid, fdataid, flocaleid, fdata FROM t_int_batchsql_record " + UNIQUE_WHERE;
        Object[] params = {productCode, app, tableName, localeId, version, cloud, routeKey};
        return DB.query(RECORD_ROUTE, sql, params, rs -> {
            List<BatchSqlEntity> entities = new ArrayList<>(10);
            while (rs.next()) {
                BatchSqlEntity entity = new BatchSqlEntity();
                // A SQL NULL fid reads as 0 through getLong.
                entity.setId(rs.getLong("fid"));
                entity.setDataId(rs.getString("fdataid"));
                entity.setLocaleId(rs.getString("flocaleid"));
                entity.setData(JSONObject.parseObject(rs.getString("fdata")));
                entities.add(entity);
            }
            return entities;
        });
    }

    /**
     * 查询目标表中该语言下主键在数据ID中的数据
     */
    public static List<Map<String, Object>> queryTargetData(String routeKey, String tableName, List<String> fieldNames,
                                                            String priKeyName, String localeId, List<Object> dataIds) {
        // Returning early avoids building an IN () list with no placeholders.
        if (dataIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Table, column and key names are joined into the SQL text and only the locale and ids are
        // bound; for example, fields fpkid and fname, key fid and two ids give SELECT fpkid,fname
        // FROM t_demo_l WHERE flocaleid = ? AND fid IN (?,?).
        String sql = " SELECT " + String.join(",", fieldNames) + " FROM " + tableName + " WHERE flocaleid = ? AND "
                + priKeyName + " IN (" + String.join(",", Collections.nCopies(dataIds.size(), "?")) + ") ";
        List<Object> params = new ArrayList<>(dataIds.size() + 1);
        // The locale goes first to match the placeholder before the IN list.
        params.add(localeId);
        params.addAll(dataIds);
        return DB.query(DBRoute.of(routeKey), sql, params.toArray(), rs -> {
            List<Map<String, Object>> dataList = new ArrayList<>(dataIds.size());
            while (rs.next()) {
                // Each map is keyed by the requested names in the requested order, whatever case
                // the database reports them in.
                Map<String, Object> data = new LinkedHashMap<>(fieldNames.size() * 2);
                for (String fieldName : fieldNames) {
                    data.put(fieldName, rs.getObject(fieldName));
                }
                dataList.add(data);
            }
            return dataList;
        });
    }

    /**
     * 按fpkid删除目标表数据
     */
    public static void deleteTargetData(String routeKey, String tableName, List<String> pkIds) {
        if (pkIds.isEmpty()) {
            return;
        }
        // The column name fpkid is fixed, whatever table is given; each id becomes one batched
        // statement.
        List<Object[]> params = pkIds.stream().map(pkId -> new Object[]{pkId}).collect(Collectors.toList());
        DB.executeBatch(DBRoute.of(routeKey), " DELETE FROM " + tableName + " WHERE fpkid = ? ", params);
    }

    /**
     * 插入目标表数据，数据中没有的字段取字段默认值
     */
    public static void insertTargetData(String routeKey, String tableName, List<FieldInfo> fieldInfos,
                                        List<Map<String, Object>> rows) {
        // 按插入的字段分批
        Map<List<String>, List<Object[]>> batches = new LinkedHashMap<>(4);
        for (Map<String, Object> row : rows) {
            // A row's columns are the fieldInfos names it has as keys, in fieldInfos order; a key
            // present with a null value inserts NULL instead of the default, and keys that are not
            // columns are dropped.
            List<String> fieldNames = fieldInfos.stream().map(FieldInfo::getFieldName).filter(row::containsKey)
                    .collect(Collectors.toList());
            // Rows with the same column list share one statement; for example, rows with
            // {fpkid,fid,flocaleid,fname} and {fpkid,fid,flocaleid} make two batches, and the
            // second takes fname's column default.
            batches.computeIfAbsent(fieldNames, key -> new ArrayList<>(rows.size())).add(fieldNames.stream().map(row::get).toArray());
        }
        batches.forEach((fieldNames, params) -> DB.executeBatch(DBRoute.of(routeKey), " INSERT INTO " + tableName + " ("
                + String.join(",", fieldNames) + ") VALUES (" + String.join(",", Collections.nCopies(fieldNames.size(), "?"))
                + ") ", params));
    }

    /**
     * 按ID更新记录状态与应用时间
     */
    public static void updateStatusByIds(List<Long> ids, TCBatchSqlStatusEnum status, Date time) {
        // One timestamp is shared by every id in the call.
        Timestamp applyTime = new Timestamp(time.getTime());
        List<Object[]> params = ids.stream().map(id -> new Object[]{status.getStatus(), applyTime, id}).collect(Collectors.toList());
        DB.executeBatch(RECORD_ROUTE, " UPDATE t_int_batchsql_record SET fstatus = ?, fapplytime = ? WHERE fid = ? ", params);
    }

    /**
     * 按产品、表、语言、版本更新记录状态与应用时间
     */
    public static void updateStatusByTableName(TCBatchSqlStatusEnum status, Date time, String productCode, String app,
                                               String tableName, String localeId, String version, String cloud,
                                               String routeKey) {
        // Status and time come first, then the values for UNIQUE_WHERE in its order.
        Object[] params = {status.getStatus(), new Timestamp(time.getTime()), productCode, app, tableName, localeId,
                version, cloud, routeKey};
        DB.execute(RECORD_ROUTE, " UPDATE t_int_batchsql_record SET fstatus = ?, fapplytime = ? " + UNIQUE_WHERE, params);
    }
}
