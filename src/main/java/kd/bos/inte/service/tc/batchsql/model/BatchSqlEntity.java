/*
 * Holds one row of t_int_batchsql_record as BatchSqlRepository.queryByUnique reads it, with fdata
 * parsed from JSON into data; id is the key that updateStatusByIds later uses to mark the row.
 */
package kd.bos.inte.service.tc.batchsql.model;

import java.util.Map;

/**
 * @Description 批量脚本记录
 **/
public class BatchSqlEntity {
    private Long id;
    private String dataId;
    private String localeId;
    /**
     * 翻译字段与译文
     */
    private Map<String, Object> data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
