/*
 * Holds the columns of one version of a table's records: routeKey picks the target database, and
 * version is ordered by the plugin's numeric comparator. App and cloud join product, table,
 * locale, version and routeKey in the seven-column match that BatchSqlRepository uses to read and
 * mark records.
 */
package kd.bos.inte.service.tc.batchsql.model;

/**
 * @Description 批量脚本的一个版本
 **/
public class VersionDTO {
    private String routeKey;
    private String tableName;
    private String version;
    /**
     * 目标表中记录的数据ID所对应的字段
     */
    private String dataKey;
    private String app;
    private String cloud;

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }
}
