/*
 * Attaches an in-memory logback appender to one logger while the capture is open and forces that
 * logger to INFO. Closing the capture detaches the appender and restores the logger's earlier
 * level.
 */
package org.jalrenor.access.server.testsupport.other;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Collects the lines one logger writes while it is open (INFO and above), with their MDC values.
 */
public class LogCapture implements AutoCloseable {

    private final Logger logger;
    private final Level level;
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    public LogCapture(String loggerName) {
        logger = (Logger) LoggerFactory.getLogger(loggerName);
        // This level may be null when the logger inherits its level; close passes that value back
        // unchanged.
        level = logger.getLevel();
        logger.setLevel(Level.INFO);
        // A logback appender that has not been started drops the events it is given.
        appender.start();
        logger.addAppender(appender);
    }

    public LogCapture(Class<?> loggerClass) {
        this(loggerClass.getName());
    }

    public List<ILoggingEvent> events() {
        // This returns a snapshot, so events logged later do not appear in a list that was already
        // returned.
        return List.copyOf(appender.list);
    }

    @Override
    public void close() {
        logger.detachAppender(appender);
        logger.setLevel(level);
    }
}
