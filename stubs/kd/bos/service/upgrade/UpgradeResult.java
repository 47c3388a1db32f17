package kd.bos.service.upgrade;

import java.util.Map;

/**
 * Stand-in for the platform's upgrade result, made from the map that a service fills.
 */
public class UpgradeResult {
    private final Map<String, Object> resultMap;

    public UpgradeResult(Map<String, Object> resultMap) {
        this.resultMap = resultMap;
    }

    public boolean isSuccess() {
        return Boolean.TRUE.equals(resultMap.get("success"));
    }

    public String getLog() {
        return String.valueOf(resultMap.get("log"));
    }

    public String getErrorInfo() {
        return String.valueOf(resultMap.get("errorInfo"));
    }
}
