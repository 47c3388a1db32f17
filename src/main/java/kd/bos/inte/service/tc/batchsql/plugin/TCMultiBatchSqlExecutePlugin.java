/*
 * Runs every pending multilingual batch script recorded in t_int_batchsql_record when the upgrade
 * tool calls it after an SQL file. queryBatchSqlDTO groups the records by product, table and
 * locale, keeps the newest unapplied version of each group and pairs it with the newest applied
 * version below it. executeBatchSql submits one BatchSqlExecutor per group to a static pool and
 * waits up to ten minutes on a latch that is sized to the group count and handed to each executor.
 * Failures are gathered per table into one text, and afterExecuteSqlWithResult reports that text
 * as errorInfo; the run succeeds only when the text is empty.
 */
package kd.bos.inte.service.tc.batchsql.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.inte.service.tc.batchsql.enums.TCBatchSqlStatusEnum;
import kd.bos.inte.service.tc.batchsql.model.BatchSqlDTO;
import kd.bos.inte.service.tc.batchsql.model.VersionDTO;
import kd.bos.inte.service.tc.batchsql.task.BatchSqlExecutor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;

public class TCMultiBatchSqlExecutePlugin implements IUpgradeService {

    private static Log LOGGER = LogFactory.getLog(TCMultiBatchSqlExecutePlugin.class);
    /**
     * Static, so every plugin instance and call submits to the same pool.
     */
    private static ExecutorService tcBatchSqlExecutor = ThreadPools.newExecutorService("tc-batchSqlExecutor", 20);
    /**
     * Separator that unique places between product, table and locale.
     */
    private static final String SPILT = "&&";

    /**
     * 按点分隔的数字比较版本，例如 6.0.9 < 6.0.17 < 6.1
     */
    public static Comparator<String> comparator = (o1, o2) -> {
        String[] v1 = o1.split("\\.");
        String[] v2 = o2.split("\\.");
        // Parts are compared as longs, so 1.10 against 1.9 compares 10 with 9 and 1.10 is newer; a
        // part that is not a number throws NumberFormatException.
        for (int i = 0; i < Math.min(v1.length, v2.length); i++) {
            int compare = Long.compare(Long.parseLong(v1[i]), Long.parseLong(v2[i]));
            if (compare != 0) {
                return compare;
            }
        }
        // When all shared parts tie, the version with more parts is newer: 6.0 against 6.0.9 ties
        // on 6 and 0, then 2 parts is fewer than 3.
        return Integer.compare(v1.length, v2.length);
    };

    /**
     * All four arguments are ignored, so each call works through every pending record in the
     * record table, whichever SQL file ran.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        long start = TimeServiceHelper.getTimeStamp();
        LOGGER.info("多语言批量脚本执行开始");
        String errorInfo;
        try {
            // Exceptions are caught so that the upgrade tool gets a failed result instead of a
            // throw.
            errorInfo = executeBatchSql();
        } catch (Exception e) {
            LOGGER.error("多语言批量脚本执行异常：", e);
            // String.valueOf turns a null message into the text null, which is non-empty, so the
            // result still reports failure.
            errorInfo = String.valueOf(e.getMessage());
        }
        long end = TimeServiceHelper.getTimeStamp();
        // Elapsed milliseconds over 1000, rounded half up to two places; for example, 12345 ms is
        // logged as 12.35.
        LOGGER.info("多语言批量脚本执行结束，耗时：{}", new BigDecimal(end - start).divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP));
        Map<String, Object> resultMap = new HashMap<>(6);
        resultMap.put("success", errorInfo.isEmpty());
        resultMap.put("log", "");
        resultMap.put("errorInfo", errorInfo);
        return new UpgradeResult(resultMap);
    }

    /**
     * 按产品、表、语言并发执行批量脚本，返回执行失败的表
     */
    private String executeBatchSql() throws InterruptedException {
        List<BatchSqlDTO> batchSqlDTOs = queryBatchSqlDTO();

        // With no groups the count is zero and await returns true at once, so the method returns
        // an empty text.
        CountDownLatch count = new CountDownLatch(batchSqlDTOs.size());
        // BatchSqlDTO keeps Object's identity equality, so each group gets its own entry, and
        // insertion order keeps the error text in submission order.
        Map<BatchSqlDTO, Future<String>> futures = new LinkedHashMap<>(batchSqlDTOs.size() * 2);
        for (BatchSqlDTO batchSqlDTO : batchSqlDTOs) {
            futures.put(batchSqlDTO, tcBatchSqlExecutor.submit(new BatchSqlExecutor(batchSqlDTO, count)));
        }
        // True only if the latch reached zero within ten minutes.
        boolean await = count.await(10, TimeUnit.MINUTES);
        if (!await) {
            LOGGER.info("批量脚本执行时间超过10min，不再等待执行结果");
        }
        StringBuilder log = new StringBuilder();
        for (Map.Entry<BatchSqlDTO, Future<String>> entry : futures.entrySet()) {
            try {
                // After a full wait, get blocks for each result and rethrows an executor's failure
                // as ExecutionException.
                if (await) {
                    entry.getValue().get();
                } else {
                    // After a timeout, a zero wait makes each unfinished task throw
                    // TimeoutException, which is logged as a failure of that table while the task
                    // keeps running in the pool.
                    entry.getValue().get(0, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                LOGGER.error(e);
                // A message that is null is appended as the text null.
                log.append("TC batch sql execute fail,tablename:").append(entry.getKey().getTableName()).append("\r\n").append(e.getMessage());
            }
        }
        if (log.length() > 0) {
            LOGGER.error("多语言批量脚本执行异常记录：{}", log.toString());
        }
        LOGGER.info("多语言批量脚本执行表数量：{}", batchSqlDTOs.size());
        return log.toString();
    }

    /**
     * 查询有未应用记录的产品、表、语言，当前版本为其中最新的未应用版本，上一版本为低于它的最新已应用版本
     */
    private List<BatchSqlDTO> queryBatchSqlDTO() {
        // DISTINCT collapses the per-data-item rows to one row per version and status combination;
        // a version with both applied and unapplied rows lands in both lists.
        String sql = " SELECT DISTINCT fproductcode, fapp, fcloud, froutekey, ftablename, fdatakey, flocaleid, fversion, fstatus "
                + " FROM t_int_batchsql_record ";
        List<BatchSqlDTO> unApplied = new ArrayList<>(10);
        List<BatchSqlDTO> applied = new ArrayList<>(10);
        DB.query(DBRoute.of("basedata"), sql, new Object[0], rs -> {
            while (rs.next()) {
                VersionDTO versionDTO = new VersionDTO();
                versionDTO.setRouteKey(rs.getString("froutekey"));
                versionDTO.setTableName(rs.getString("ftablename"));
                versionDTO.setVersion(rs.getString("fversion"));
                versionDTO.setDataKey(rs.getString("fdatakey"));
                versionDTO.setApp(rs.getString("fapp"));
                versionDTO.setCloud(rs.getString("fcloud"));
                BatchSqlDTO batchSqlDTO = new BatchSqlDTO();
                batchSqlDTO.setProductCode(rs.getString("fproductcode"));
                batchSqlDTO.setTableName(versionDTO.getTableName());
                batchSqlDTO.setLocaleId(rs.getString("flocaleid"));
                batchSqlDTO.setCurVer(versionDTO);
                // Any status other than APPLY, including null, counts as unapplied.
                boolean apply = TCBatchSqlStatusEnum.APPLY.getStatus().equals(rs.getString("fstatus"));
                (apply ? applied : unApplied).add(batchSqlDTO);
            }
            return null;
        });
        Comparator<VersionDTO> versionComparator = Comparator.comparing(VersionDTO::getVersion, comparator);
        // Applied versions per product, table and locale, used only to find each group's lastVer.
        Map<String, List<VersionDTO>> appliedVersions = applied.stream().collect(Collectors.groupingBy(this::unique,
                Collectors.mapping(BatchSqlDTO::getCurVer, Collectors.toList())));
        // 每个产品、表、语言只保留最新的未应用版本
        Map<String, BatchSqlDTO> batchSqlMap = unApplied.stream().collect(Collectors.toMap(this::unique, data -> data,
                (o1, o2) -> versionComparator.compare(o1.getCurVer(), o2.getCurVer()) >= 0 ? o1 : o2, LinkedHashMap::new));
        // lastVer is the highest applied version strictly below curVer; for example, with 0.9 and
        // 1.0 applied and 1.10 pending it is 1.0, and an applied version above curVer is skipped.
        // Groups with no unapplied rows produce no DTO, and equal versions in the merge keep the
        // one seen first.
        batchSqlMap.forEach((unique, batchSqlDTO) -> batchSqlDTO.setLastVer(appliedVersions
                .getOrDefault(unique, Collections.emptyList()).stream()
                .filter(data -> versionComparator.compare(data, batchSqlDTO.getCurVer()) < 0)
                .max(versionComparator).orElse(null)));
        return new ArrayList<>(batchSqlMap.values());
    }

    /**
     * Grouping key such as demo&&t_demo_l&&en_US; a null part becomes the text null.
     */
    private String unique(BatchSqlDTO batchSqlDTO) {
        return batchSqlDTO.getProductCode() + SPILT + batchSqlDTO.getTableName() + SPILT + batchSqlDTO.getLocaleId();
    }
}
