/*
 * Carries one group of pending work, a product, table and locale, from the plugin to a
 * BatchSqlExecutor: curVer is the newest unapplied version and lastVer the newest applied version
 * below it, or null when there is none.
 */
package kd.bos.inte.service.tc.batchsql.model;

/**
 * @Description 单表单语言待执行的批量脚本
 **/
public class BatchSqlDTO {
    private String productCode;
    /**
     * Repeats curVer's table name, because the plugin sets both from the same column.
     */
    private String tableName;
    private String localeId;
    private VersionDTO curVer;
    private VersionDTO lastVer;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public VersionDTO getCurVer() {
        return curVer;
    }

    public void setCurVer(VersionDTO curVer) {
        this.curVer = curVer;
    }

    public VersionDTO getLastVer() {
        return lastVer;
    }

    public void setLastVer(VersionDTO lastVer) {
        this.lastVer = lastVer;
    }
}
