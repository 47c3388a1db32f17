package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in for the platform's time service: this machine's clock.
 */
public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static Date now() {
        return new Date();
    }
}
