package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's log, handed on to SLF4J: its {} placeholders, and a trailing Throwable prints its
 * stack trace.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void error(Throwable e) {
        logger.error(e.getMessage(), e);
    }
}
