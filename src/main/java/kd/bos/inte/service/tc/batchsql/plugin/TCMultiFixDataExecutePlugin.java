/*
 * Repairs table rows whose columns hold a quoted-space marker, run as an upgrade hook after SQL
 * execution. It reads applied batch-SQL records from the basedata route to get one route per
 * table. It then submits one FixDataExecutor per table to a shared pool and waits on a shared
 * latch for up to ten minutes. Each executor finds non-zh_CN rows where any marker-default column
 * holds the marker, then deletes and reinserts them in one transaction with the marker replaced by
 * a space. Outcomes are only logged.
 */
package kd.bos.inte.service.tc.batchsql.plugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.inte.service.tc.batchsql.enums.TCBatchSqlStatusEnum;
import kd.bos.inte.service.tc.batchsql.model.VersionDTO;
import kd.bos.inte.service.tc.batchsql.respository.BatchSqlRepository;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TCMultiFixDataExecutePlugin implements IUpgradeService {

    private Log LOGGER = LogFactory.getLog(TCMultiFixDataExecutePlugin.class);
    /**
     * One static pool, created with a size of 20 and shared by every instance, runs all table
     * tasks, so large table lists queue behind it.
     */
    private static ExecutorService tcFixDataExecutor = ThreadPools.newExecutorService("tc-fixDataExecutor", 20);

    /**
     * The same comparator object as the batch-SQL plugin orders version strings in
     * queryBatchSqlRecord.
     */
    public static Comparator<String> comparator = TCMultiBatchSqlExecutePlugin.comparator;

    /**
     * Any exception from the repair is caught and logged, and the result always carries success
     * true with empty log and errorInfo, so a failed repair never fails the upgrade step. Elapsed
     * milliseconds are logged as seconds: 12345 ms / 1000 with HALF_UP to two places gives 12.35.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        long start = TimeServiceHelper.getTimeStamp();
        LOGGER.info("多语言修复数据开始");
        try {
            executeFixData();
        } catch (Exception e) {
            LOGGER.error("多语言修复数据执行异常：", e);
        }
        long end = TimeServiceHelper.getTimeStamp();
        LOGGER.info("多语言修复数据结束，耗时：{}", new BigDecimal(end - start).divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP));
        Map<String,Object> resultMap = new HashMap<>(6);
        resultMap.put("success", true);
        resultMap.put("log", "");
        resultMap.put("errorInfo", "");
        return new UpgradeResult(resultMap);
    }

    /**
     * 按表并发修复数据，并汇总执行结果
     */
    private void executeFixData() {
        Map<String, String> tableMap = queryBatchSqlRecord();

        // The latch starts at the table count, and each executor counts down in its finally block
        // even on early return or failure. With zero tables, await returns true at once and
        // nothing is collected.
        CountDownLatch count = new CountDownLatch(tableMap.size());
        // Insertion order follows the sorted tableMap, so results and the failure log are read in
        // table order.
        Map<String, Future<String>> futures = new LinkedHashMap<>(tableMap.size() * 2);
        for (Map.Entry<String, String> entry : tableMap.entrySet()) {
            String tableName = entry.getKey();
            String routeKey = entry.getValue();
            FixDataExecutor fixDataExecutor = new FixDataExecutor(tableName, routeKey, count);
            Future<String> submit = tcFixDataExecutor.submit(fixDataExecutor);
            futures.put(tableName, submit);
        }
        boolean await;
        try {
            await = count.await(10, TimeUnit.MINUTES);
            if (!await) {
                LOGGER.info("修复数据时间超过10min，不再等待执行结果");
            }
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception that reaches the caller's catch and is
            // only logged there.
            throw new RuntimeException(e);
        }
        StringBuilder log = new StringBuilder();
        boolean success = true;
        int fixSize = 0;
        List<String> tableNames = new ArrayList<>(tableMap.size());
        for (Map.Entry<String, Future<String>> entry : futures.entrySet()) {
            try {
                Future<String> future = entry.getValue();
                // After the 10-minute wait has run out, an unfinished table is not waited for: it
                // surfaces here as a timeout, and a failed task as an exception.
                String tableName = await ? future.get() : future.get(0, TimeUnit.SECONDS);
                // A blank name means the executor found no rows to repair, so that table is not
                // counted in fixSize.
                if (StringUtils.isNotBlank(tableName)) {
                    fixSize++;
                    tableNames.add(tableName);
                }
            } catch (Exception e) {
                // A task failure arrives wrapped by Future.get, and its message is appended under
                // the table name.
                LOGGER.error(e);
                success = false;
                log.append("TC fix data execute fail,tablename:").append(entry.getKey()).append("\r\n").append(e.getMessage());
            }
        }
        // The success flag only chooses which summary is logged, and counts are reported only when
        // no table failed.
        if (!success) {
            LOGGER.error("多语言修复数据执行异常记录：{}", log.toString());
        } else {
            LOGGER.info("多语言fix查询表数量：{}，修复表数量：{}", tableMap.size(), fixSize);
            LOGGER.info("多语言修复数据查询表明细：{}", JSONObject.toJSONString(tableNames));
        }
    }


    /**
     * 查询状态为已应用且版本不为6.0.17的批量SQL记录，返回表名与路由的映射
     */
    private Map<String, String> queryBatchSqlRecord() {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT froutekey, ftablename, fversion ");
        sql.append(" FROM t_int_batchsql_record ");
        sql.append(" WHERE fstatus = ? AND fversion != ? ");
        // Grouping by all three selected columns makes each route, table and version triple appear
        // once.
        sql.append(" GROUP BY froutekey,ftablename,fversion; ");
        List<Object> params = new ArrayList<>(2);
        params.add(TCBatchSqlStatusEnum.APPLY.getStatus());
        params.add("6.0.17");

        List<VersionDTO> tableVersions = DB.query(DBRoute.of("basedata"), sql.toString(), params.toArray(), rs -> {
            List<VersionDTO> versionDTOList = new ArrayList<>(10);
            while (rs.next()) {
                VersionDTO versionDTO = new VersionDTO();
                versionDTO.setRouteKey(rs.getString("froutekey"));
                versionDTO.setTableName(rs.getString("ftablename"));
                versionDTO.setVersion(rs.getString("fversion"));
                versionDTOList.add(versionDTO);
            }
            return versionDTOList;
        });
        // Rows are sorted by table and then by version, and the merge keeps o1, so a table with
        // several records takes the route of the record the comparator orders first. For example,
        // t_x at version a on route r1 and version b on route r2, with a ranked before b, maps t_x
        // to r1.
        return tableVersions.stream().sorted(Comparator.comparing(VersionDTO::getTableName)
                .thenComparing((o1, o2) -> comparator.compare(o1.getVersion(), o2.getVersion())))
                .collect(Collectors.toMap(VersionDTO::getTableName, VersionDTO::getRouteKey
                        , (o1, o2) -> o1, LinkedHashMap::new));

    }

    /**
     * As an inner class it logs through the enclosing instance's LOGGER.
     */
    class FixDataExecutor implements Callable<String> {
        /**
         * The marker is the literal text of a quoted single space. It is matched against each
         * column's data default and against stored values.
         */
        private static final String EXP_MARK = "' '";
        private static final String FPKID = "fpkid";
        private static final String FLOCALEID = "flocaleid";

        private String tableName;
        private String routeKey;
        private CountDownLatch count;

        public FixDataExecutor(String tableName, String routeKey, CountDownLatch count) {
            this.tableName = tableName;
            this.routeKey = routeKey;
            this.count = count;
        }

        @Override
        public String call() {
            try {
                List<FieldInfo> fieldInfoDB = DB.getFieldInfo(DBRoute.of(routeKey), tableName);
                LOGGER.info("目标表信息：表名：{}，路由：{}，详细信息：{}", tableName, routeKey, JSONObject.toJSONString(fieldInfoDB));
                // Lower-casing lets column names match the fpkid and flocaleid constants and serve
                // as keys of the row maps built in queryTargetExpData.
                fieldInfoDB.forEach(fieldInfo -> fieldInfo.setFieldName(fieldInfo.getFieldName().toLowerCase(Locale.ROOT)));
                //查询表内data_default 异常的数据
                List<Map<String, Object>> targetFixData = queryTargetExpData(tableName, routeKey, fieldInfoDB);
                if (CollectionUtils.isEmpty(targetFixData)) {
                    // The empty string tells executeFixData that nothing was repaired, while the
                    // finally block still releases the latch.
                    return "";
                }
                LOGGER.info("查询目标表数据量fix数据：表名：{}，路由：{}，数量：{},", tableName, routeKey, targetFixData.size());
                // Delete and reinsert share one transaction, so a failed insert also undoes the
                // delete.
                try (TXHandle h = TX.required(tableName)) {
                    try {
                        // Ids are taken from every matched row, including rows the next filter
                        // drops, so those rows are deleted and not written back.
                        List<String> pkIds = targetFixData.stream().map(data -> data.get(FPKID).toString()).collect(Collectors.toList());
                        // 删除目标表中查出的异常记录
                        BatchSqlRepository.deleteTargetData(routeKey, tableName, pkIds);
                        targetFixData = targetFixData.stream()
                                .filter(data -> !EXP_MARK.equals(data.get(FPKID)) && !EXP_MARK.equals(data.get(FLOCALEID)))
                                .collect(Collectors.toList());
                        // 重新插入目标表
                        BatchSqlRepository.insertTargetData(routeKey, tableName, fieldInfoDB, targetFixData);
                    } catch (Throwable e) {
                        // Marking rollback before rethrowing stops a partial delete from
                        // committing and lets the failure reach Future.get in executeFixData.
                        h.markRollback();
                        throw e;
                    }
                }
            } finally {
                count.countDown();
            }
            // The table name is returned only after rows were found and the transaction finished
            // without error.
            return tableName;
        }

        private List<Map<String, Object>> queryTargetExpData(String tableName, String routeKey,
                                                             List<FieldInfo> fieldInfos) {
            List<Map<String, Object>> dataList = new ArrayList<>(10);
            List<String> fieldNames = fieldInfos.stream().map(FieldInfo::getFieldName).collect(Collectors.toList());
            // Only columns whose default is the marker take part in the where clause, and a table
            // with none is skipped without a query.
            List<String> whereFieldNames = fieldInfos.stream().filter(data -> EXP_MARK.equals(data.getDataDefault()))
                    .map(FieldInfo::getFieldName).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(whereFieldNames)) {
                return dataList;
            }
            List<Object> params = new ArrayList<>(whereFieldNames.size()+1);
            StringBuilder sql = new StringBuilder();
            sql.append(" select ");
            sql.append(String.join(",", fieldNames));
            sql.append(" from ").append(tableName).append(" ");
            sql.append(" where ( ");
            // Each marker column adds one equality joined by or, with one marker parameter each.
            // For columns fname and fdesc this builds ( fname = ? or fdesc = ? ) with parameters
            // marker, marker, then zh_CN.
            for (int i = 0; i < whereFieldNames.size(); i++) {
                if (i != 0) {
                    sql.append(" or ");
                }
                sql.append(whereFieldNames.get(i)).append(" = ?");
                params.add(EXP_MARK);
            }
            // zh_CN rows are left out of the repair entirely.
            sql.append(" ) and flocaleid != ?; ");
            params.add("zh_CN");
            // The callback fills the outer dataList, so the method's return value is the same list
            // the callback returns.
            DB.query(DBRoute.of(routeKey), sql.toString(), params.toArray(), rs -> {
                while (rs.next()) {
                    Map<String, Object> data = new HashMap<>(fieldNames.size());
                    for (String fieldName : fieldNames) {
                        Object value = rs.getObject(fieldName);
                        // Marker values become a single space before reinsertion. fpkid and flocaleid
                        // keep their raw values: fpkid drives the delete, and a marker in either drops the row.
                        if (!FPKID.equals(fieldName) && !FLOCALEID.equals(fieldName) && EXP_MARK.equals(value)) {
                            value = " ";
                        }
                        data.put(fieldName, value);
                    }
                    dataList.add(data);
                }
                return dataList;
            });
            return dataList;
        }
    }
}
