/*
 * Syncs one table, for one locale and script version, with a batch of stored translation script
 * records. call() loads the table's column definitions and the current and previous version's
 * records, then reads the matching target rows. compareChange does a three-way comparison
 * (previous value, value now in the table, new value) to choose rows to insert or rewrite.
 * updateTarget replaces those rows by delete plus insert in one transaction, and a shared pool
 * then marks the records applied. The latch is counted down on every exit from call().
 */
package kd.bos.inte.service.tc.batchsql.task;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.inte.service.tc.batchsql.Utils.TableDefineUtil;
import kd.bos.inte.service.tc.batchsql.enums.TCBatchSqlStatusEnum;
import kd.bos.inte.service.tc.batchsql.model.BatchSqlDTO;
import kd.bos.inte.service.tc.batchsql.model.BatchSqlEntity;
import kd.bos.inte.service.tc.batchsql.model.VersionDTO;
import kd.bos.inte.service.tc.batchsql.respository.BatchSqlRepository;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 单表批量执行脚本
 **/
public class BatchSqlExecutor implements Callable<String> {
    private static Log LOGGER = LogFactory.getLog(BatchSqlExecutor.class);
    /**
     * Static, so this one pool runs the status updates queued by every instance; call() does not
     * wait for them.
     */
    private static ExecutorService tcBatchSqlRecordExecutor = ThreadPools.newExecutorService("tc-batchSqlRecordExecutor", 20);
    /**
     * Joins a data id and a locale id into the row key used by compareChange, data2Map and
     * updateTarget, e.g. 1001 and en give "1001&&en".
     */
    private static final String SPILT = "&&";
    /**
     * Any column type whose name contains this is treated as a string key; every other key type is
     * parsed to Long.
     */
    private static final String CHAR = "char";

    /**
     * Counted down in call()'s finally block, so a waiting caller is released after success, an
     * early return or an exception.
     */
    private final CountDownLatch count;
    private final String productCode;
    private final String tableName;
    private final String localeId;
    private final VersionDTO curVer;
    private final VersionDTO lastVer;
    private final String routeKey;
    /**
     * Starts as the version's data key but can be replaced in initTableDefined; it and
     * priKeyDataType are only usable after that method runs.
     */
    private String priKeyName;
    private String priKeyDataType;
    /**
     * Stay empty unless the table returns column definitions.
     */
    private List<FieldInfo> fieldInfos = new ArrayList<>(10);
    private Map<String, String> fieldNameAndTypes = new LinkedHashMap<>(10);
    /**
     * Lower-case to match the column names that initTableDefined lower-cases.
     */
    private String FPKID = "fpkid".toLowerCase(Locale.ROOT);
    private String FLOCALEID = "flocaleid".toLowerCase(Locale.ROOT);

    public BatchSqlExecutor(BatchSqlDTO batchSqlDTO, CountDownLatch count) {
        this.count = count;
        this.productCode = batchSqlDTO.getProductCode();
        this.tableName = batchSqlDTO.getTableName().toLowerCase(Locale.ROOT);
        this.localeId = batchSqlDTO.getLocaleId();
        this.curVer = batchSqlDTO.getCurVer();
        this.lastVer = batchSqlDTO.getLastVer();
        this.routeKey = curVer.getRouteKey();
        // Lower-cased so it can match the lower-cased column names in fieldNameAndTypes.
        this.priKeyName = curVer.getDataKey().toLowerCase();
    }


    /**
     * 初始化目标表定义
     */
    private void initTableDefined() {
        // 查询目标表的字段名、字段类型
        List<FieldInfo> fieldInfoDB = DB.getFieldInfo(DBRoute.of(routeKey), tableName);
        LOGGER.info("目标表信息，表名：{}，路由：{}，详细信息：{}", tableName, routeKey, JSONObject.toJSONString(fieldInfoDB));

        if (CollectionUtils.isNotEmpty(fieldInfoDB)) {
            // Lower-cases every column name so lookups with priKeyName, FPKID and FLOCALEID match
            // whatever case the database reports.
            fieldInfoDB.forEach(fieldInfo -> fieldInfo.setFieldName(fieldInfo.getFieldName().toLowerCase(Locale.ROOT)));
            this.fieldInfos = fieldInfoDB;
            // LinkedHashMap keeps column order; if two columns share a lower-cased name, the later
            // type wins.
            this.fieldNameAndTypes = fieldInfos.stream().collect(Collectors.toMap(FieldInfo::getFieldName,
                    FieldInfo::getDataType, (o1, o2) -> o2, LinkedHashMap::new));
        }
        // 主键的字段类型
        priKeyDataType = fieldNameAndTypes.get(priKeyName);
        // If the data key is not a column of this table, the table's own primary key and its type
        // are used instead.
        if (StringUtils.isBlank(priKeyDataType)) {
            priKeyName = TableDefineUtil.getMainTablePrimaryKeys(tableName, routeKey);
            priKeyDataType = fieldNameAndTypes.get(priKeyName);
        }

        LOGGER.info("表定义信息，表名：{}，路由：{}，主表主键：{}，主键类型：{},字段类型：{}，", tableName, routeKey, priKeyName,
                priKeyDataType, JSONObject.toJSONString(fieldNameAndTypes));
    }

    @Override
    public String call() {
        try {
            LOGGER.info("开始执行单表批量脚本，产品：{}，表名：{}，语言：{}，版本：{}", productCode, tableName, localeId, curVer.getVersion());
            // Captured before any work and written into the records' status update.
            Date startTime = TimeServiceHelper.now();
            // 初始化表定义信息
            initTableDefined();

            // 查询批量脚本
            List<BatchSqlEntity> curBatchEntities = BatchSqlRepository.queryByUnique(productCode, curVer.getApp(), tableName, localeId,
                    curVer.getVersion(), curVer.getCloud(), curVer.getRouteKey());
            // Without current records nothing is read or written; the finally block still counts
            // down.
            if (CollectionUtils.isEmpty(curBatchEntities)) {
                return "";
            }
            // Stays empty when there is no previous version, which makes compareChange treat the
            // table's current rows as the baseline.
            List<BatchSqlEntity> lastBatchEntities = new ArrayList<>(10);
            if (ObjectUtils.isNotEmpty(lastVer)) {
                lastBatchEntities = BatchSqlRepository.queryByUnique(productCode, lastVer.getApp(), tableName, localeId,
                        lastVer.getVersion(), lastVer.getCloud(), lastVer.getRouteKey());
            }
            List<Object> curDataIds = curBatchEntities.stream().map(BatchSqlEntity::getDataId)
                    .filter(StringUtils::isNotBlank).collect(Collectors.toList());
            // Numeric keys are parsed so query parameters match the column type, e.g. "1001"
            // becomes 1001L; a non-numeric id throws and ends in the catch below.
            if (!priKeyDataType.toLowerCase(Locale.ROOT).contains(CHAR)) {
                curDataIds = curDataIds.stream().map(data -> Long.parseLong((String) data)).collect(Collectors.toList());
            }
            // Taken before compareChange, which clears curBatchEntities.
            List<Long> curIds = curBatchEntities.stream().map(BatchSqlEntity::getId).collect(Collectors.toList());
            List<String> fieldNames = new ArrayList<>(fieldNameAndTypes.keySet());
            // 查询目标表数据
            List<Map<String, Object>> targetData = BatchSqlRepository.queryTargetData(routeKey,
                    tableName, fieldNames, priKeyName, localeId, curDataIds);
            // 比较差异
            List<Map<String, Object>> changeData = compareChange(curBatchEntities, lastBatchEntities, targetData);
            // 更新数据
            updateTarget(changeData, routeKey, tableName, FPKID);

            // 使用异步线程更新脚本的状态
            tcBatchSqlRecordExecutor.execute(() -> {
                        Date startUpdate = TimeServiceHelper.now();
                        LOGGER.info("更新记录表，表名：{}，开始时间：{}", tableName, startUpdate);
                        // Up to 1000 records are updated by their ids; larger sets are updated by
                        // product, app, table, locale, version, cloud and route instead.
                        if (curIds.size() <= 1000) {
                            // 按ID更新状态
                            BatchSqlRepository.updateStatusByIds(curIds, TCBatchSqlStatusEnum.APPLY, startTime);
                        } else {
                            // 按表更新状态
                            BatchSqlRepository.updateStatusByTableName(TCBatchSqlStatusEnum.APPLY, startTime, productCode, curVer.getApp(),
                                    tableName, localeId, curVer.getVersion(), curVer.getCloud(), curVer.getRouteKey());
                        }
                        Date endUpdate = TimeServiceHelper.now();
                        // Elapsed time in seconds to two places, e.g. 1234 ms logs as 1.23.
                        LOGGER.info("更新记录表，表名：{}，结束时间：{}，耗时：{}", tableName, endUpdate,
                                new BigDecimal(endUpdate.getTime() - startUpdate.getTime())
                                        .divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP));
                    }
            );

            return "";
        } catch (Exception e) {
            LOGGER.error("执行批量脚本失败，产品：{}，表名：{}，语言：{}，版本：{}，异常：{}",
                    productCode, tableName, localeId, curVer.getVersion(), e);
            // Wrapped so the Callable reports the failure to whoever reads its result.
            throw new RuntimeException(e);
        } finally {
            count.countDown();
        }
    }

    /**
     * Replaces rows rather than updating them: rows that already exist are deleted by their pkid
     * and every row is then inserted again.
     */
    private void updateTarget(List<Map<String, Object>> changeData, String routeKey, String tableName, String fpkidName) {
        if (CollectionUtils.isEmpty(changeData)) {
            return;
        }
        // Any Throwable marks the transaction for rollback, so the delete and the insert take
        // effect together or not at all.
        try (TXHandle h = TX.required(tableName)) {
            try {
                // 先根据pkid，删除数据
                List<String> pkIds = changeData.stream().filter(data -> ObjectUtils.isNotEmpty(data.get(fpkidName)))
                        .map(data -> data.get(fpkidName).toString()).collect(Collectors.toList());
                // Only rewritten existing rows carry a pkid; new rows hold "" from
                // transferTargetByCurData, which counts as empty and is not deleted.
                BatchSqlRepository.deleteTargetData(routeKey, tableName, pkIds);

                // 给没pkid的生成新的pkid
                changeData.forEach(data -> {
                            // Fills the "" placeholder of new rows with a fresh Uuid16 before
                            // insert.
                            if (ObjectUtils.isEmpty(data.get(fpkidName))) {
                                String pkid = Uuid16.create().toString();
                                data.put(fpkidName, pkid);
                            }
                        }
                );
                // 同一次请求中，对包含相同的主键的数据，保留最新的数据
                changeData = new ArrayList<>(changeData.stream().collect(Collectors.toMap(
                        data -> data.get(priKeyName) + SPILT + data.get(FLOCALEID),
                        data -> data,
                        (o1, o2) -> o2
                )).values());

                // 插入数据
                BatchSqlRepository.insertTargetData(routeKey, tableName, fieldInfos, changeData);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }


    /**
     * Returns the rows to write: new rows for records with no target row first, then target rows
     * with their changed fields replaced.
     */
    private List<Map<String, Object>> compareChange(List<BatchSqlEntity> curBatchEntities,
                                                    List<BatchSqlEntity> lastBatchEntities,
                                                    List<Map<String, Object>> targetDataList) {
        // 将最新数据、最后一次数据转成map对象
        Map<String, Map<String, Object>> curDataMap = curBatchEntities.stream()
                .collect(Collectors.toMap(data -> data.getDataId() + SPILT + data.getLocaleId(), BatchSqlEntity::getData, (o1, o2) -> o2));
        Map<String, Map<String, Object>> lastDataMap = lastBatchEntities.stream()
                .collect(Collectors.toMap(data -> data.getDataId() + SPILT + data.getLocaleId(), BatchSqlEntity::getData, (o1, o2) -> o2));
        // Union of the translated field names over all current records.
        Set<String> curTranFieldSet = curDataMap.values().stream().map(Map::keySet).flatMap(Collection::stream).collect(Collectors.toSet());
        // With no previous data the two field sets are identical, so only the unchanged-value test
        // decides updates.
        Set<String> lastTranFieldSet = MapUtils.isNotEmpty(lastDataMap) ? lastDataMap.values().stream().map(Map::keySet)
                .flatMap(Collection::stream).collect(Collectors.toSet()) : curTranFieldSet;

        // 将目标表数据转成map对象
        Map<String, Map<String, Object>> targetDataMap = data2Map(targetDataList);
        Map<String, Map<String, Object>> lastUnChangeData = new HashMap<>(10);
        Map<String, Map<String, Object>> curInsertCompareData = new HashMap<>(10);
        Map<String, Map<String, Object>> curChangeCompareData = new HashMap<>(10);


        // Finds, per row, the fields still holding the previous version's value; a field edited in
        // the table since then is left out and is therefore not overwritten below.
        if (MapUtils.isNotEmpty(lastDataMap)) {
            //==========  第一步：获取最后一次数据与当前表数据中没有发生变化的字段和值 ==========

            for (Map.Entry<String, Map<String, Object>> dataMap : lastDataMap.entrySet()) {
                String unique = dataMap.getKey();
                Map<String, Object> lastData = dataMap.getValue();
                Map<String, Object> targetData = targetDataMap.get(unique);
                if (MapUtils.isEmpty(targetData)) {
                    continue;
                }
                // 遍历最后一次的翻译字段
                HashMap<String, Object> unChangeTrans = new HashMap<>(lastData.size() * 2);
                for (Map.Entry<String, Object> lastEntry : lastData.entrySet()) {
                    String fieldName = lastEntry.getKey();
                    Object lastTrans = lastEntry.getValue();
                    Object targetTrans = targetData.get(fieldName);
                    // E.g. previous value "A" and table value "A" keeps the field; table value "B"
                    // drops it.
                    if (lastTrans.equals(targetTrans)) {
                        unChangeTrans.put(fieldName, lastTrans);
                    }
                }
                if (!unChangeTrans.isEmpty()) {
                    lastUnChangeData.put(unique, unChangeTrans);
                }
            }
            // Consumed here and not needed again.
            lastBatchEntities.clear();
            lastDataMap.clear();
        } else {
            // With no previous version every field of an existing row counts as unchanged.
            lastUnChangeData = targetDataMap;
        }

        //==========  第二步：判断最新数据与最后一次数据的翻译字段是否一致 =========
        boolean unChangeTranField = curTranFieldSet.equals(lastTranFieldSet);

        for (Map.Entry<String, Map<String, Object>> dataMap : curDataMap.entrySet()) {
            String unique = dataMap.getKey();
            Map<String, Object> curData = dataMap.getValue();
            Map<String, Object> lastUnChangeTrans = MapUtils.emptyIfNull(lastUnChangeData.get(unique));

            // ========= 第三步：最新数据与目标表数据比较，如果有不一样，则修改目标表数据 =========

            Map<String, Object> targetData = targetDataMap.get(unique);
            if (MapUtils.isEmpty(targetData)) {
                // 目标表数据不存在，则插入新数据
                String[] uniqueArr = unique.split(SPILT);
                Map<String, Object> curTarget = transferTargetByCurData(uniqueArr[0], curData);
                curInsertCompareData.put(unique, curTarget);
                continue;
            }
            // Every previously written field was edited in the table and no field is new, so the
            // row is left alone.
            if (MapUtils.isEmpty(lastUnChangeTrans) && unChangeTranField) {
                // 没有未变化的字段且翻译字段一致，不需要处理
                continue;
            }

            boolean change = false;
            for (Map.Entry<String, Object> curEntry : curData.entrySet()) {
                String fieldName = curEntry.getKey();
                Object curTrans = curEntry.getValue();
                Object targetTrans = targetData.get(fieldName);
                // A field absent from the previous version is new and always takes the current
                // value.
                if (!lastTranFieldSet.contains(fieldName)) {
                    // 最后一次数据中不存在该字段，直接使用最新数据
                    change = true;
                    // The target row map is changed in place and becomes the row written back,
                    // keeping its pkid so updateTarget can delete the old row.
                    targetData.put(fieldName, curTrans);
                    continue;
                }
                // A field is overwritten only if the target still holds the value written last
                // time, or has no previous version, and it differs from the current value.
                if (lastUnChangeTrans.containsKey(fieldName) && !Objects.equals(targetTrans, curTrans)) {
                    change = true;
                    targetData.put(fieldName, curTrans);
                }
            }
            if (change) {
                curChangeCompareData.put(unique, targetData);
            }

        }

        // Clears the list passed in by call(); curIds was already taken from it.
        curDataMap.clear();
        curBatchEntities.clear();
        List<Map<String, Object>> result = new ArrayList<>(curInsertCompareData.size() + curChangeCompareData.size());
        result.addAll(curInsertCompareData.values());
        result.addAll(curChangeCompareData.values());
        // Logs one sample row of each kind as a shape check.
        LOGGER.info("比较后数据样式--新增数据：{}", JSONObject.toJSONString(curInsertCompareData.values().stream().findFirst().orElse(null)));
        LOGGER.info("比较后数据样式--修改数据：{}", JSONObject.toJSONString(curChangeCompareData.values().stream().findFirst().orElse(null)));
        return result;
    }


    /**
     * 使用最新数据，转换成插入数据库的map
     *
     * @param dataId  主键ID
     * @param curData 当前数据
     * @return 目标数据
     */
    private Map<String, Object> transferTargetByCurData(String dataId, Map<String, Object> curData) {
        Map<String, Object> curTarget = new HashMap<>();
        // Placeholder that updateTarget replaces with a generated pkid.
        curTarget.put(FPKID, "");
        // Uses this executor's locale rather than the record's key.
        curTarget.put(FLOCALEID, localeId);
        if (priKeyDataType.toLowerCase(Locale.ROOT).contains(CHAR)) {
            curTarget.put(priKeyName, dataId);
        } else {
            // Parsed to match a numeric key column, e.g. "1001" becomes 1001L.
            curTarget.put(priKeyName, Long.parseLong(dataId));
        }
        // Added last, so a data field with the same name as a key column overrides it.
        curTarget.putAll(curData);
        return curTarget;
    }

    /**
     * Keys each row by its primary key value and locale, e.g. key 1001 and locale en give
     * "1001&&en", matching a record's string data id; a repeated key keeps the later row.
     */
    private Map<String, Map<String, Object>> data2Map(List<Map<String, Object>> data) {
        Map<String, Map<String, Object>> dataMap = new HashMap<>(data.size());
        for (Map<String, Object> datum : data) {
            Object dataId = datum.get(priKeyName);
            Object localeIdValue = datum.get(FLOCALEID);
            String key = dataId + SPILT + localeIdValue;
            dataMap.put(key, datum);
        }
        return dataMap;
    }
}
