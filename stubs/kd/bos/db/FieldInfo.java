package kd.bos.db;

/**
 * Stand-in for the platform's column definition, as {@link DB#getFieldInfo} reads it from the JDBC metadata.
 */
public class FieldInfo {
    private String fieldName;
    private final String dataType;
    private final String dataDefault;

    public FieldInfo(String fieldName, String dataType, String dataDefault) {
        this.fieldName = fieldName;
        this.dataType = dataType;
        this.dataDefault = dataDefault;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDataDefault() {
        return dataDefault;
    }
}
