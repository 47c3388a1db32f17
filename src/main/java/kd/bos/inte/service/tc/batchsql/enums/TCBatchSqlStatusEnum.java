/*
 * Holds the record statuses; APPLY's string is what is written to fstatus and compared with it
 * when records are read.
 */
package kd.bos.inte.service.tc.batchsql.enums;

/**
 * @Description 批量脚本记录状态
 **/
public enum TCBatchSqlStatusEnum {
    /**
     * 已应用
     */
    APPLY("APPLY");

    private final String status;

    TCBatchSqlStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
