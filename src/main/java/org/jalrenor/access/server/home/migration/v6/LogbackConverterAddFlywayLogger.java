/*
 * Adds a logger for the org.flywaydb package at WARN level to the environment's logback document,
 * handing the utility class the logger's name, a one-line XML snippet and an explanatory comment
 * text.
 */
package org.jalrenor.access.server.home.migration.v6;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

/**
 * Adding 'org.flywaydb' logger with WARN level<br>
 */
public class LogbackConverterAddFlywayLogger implements EnvironmentConverter {

    static final String LOGGER_NAME = "org.flywaydb";
    /**
     * Placed with the logger as an explanatory comment that records why Flyway output is capped at
     * WARN.
     */
    static final String COMMENT = "Flyway root log level is WARN to mitigate https://github.com/flyway/flyway/issues/1620";
    @SuppressWarnings("MultilineStringLinefeed")
    private static final String LOGGER_CONTENT =
        "    <logger name=\"org.flywaydb\" level=\"WARN\"/>";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        LogbackConvertorUtils.addLoggerWithComment(root, LOGGER_NAME, LOGGER_CONTENT, COMMENT);
    }
}
