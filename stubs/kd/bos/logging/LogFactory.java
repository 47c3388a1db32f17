package kd.bos.logging;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's log factory.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(LoggerFactory.getLogger(clazz));
    }
}
