/*
 * Adds a usage-metrics appender and a USAGE_METRICS logger routed solely to it to the
 * environment's logback document. Unlike the other metrics appenders it uses a metrics-specific
 * appender class and the access.usage.dir variables, and the appender goes in before the logger
 * that refers to it by name.
 */
package org.jalrenor.access.server.home.migration.v6;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

/**
 * Adds appender and logger configuration for usage metrics
 */
public class LogbackConverterAddUsageMetricsAppender implements EnvironmentConverter {
    /**
     * Kept in step with the name attribute in APPENDER_CONTENT and the appender-ref in
     * LOGGER_CONTENT.
     */
    static final String APPENDER_NAME = "USAGE_METRICS-APPENDER";
    static final String LOGGER_NAME = "USAGE_METRICS";

    /**
     * intervalMs 900000 is 15 minutes read as milliseconds, and files also roll past 1GB. maxIndex
     * 150 bounds the %i index in archive names such as usage-metrics.150.log.gz, and
     * compressLatest is true here, unlike the 25MB metrics appenders.
     */
    @SuppressWarnings("MultilineStringLinefeed")
    private static final String APPENDER_CONTENT =
            "<appender name=\"USAGE_METRICS-APPENDER\" class=\"org.jalrenor.metrics.MetricTimeBasedRollingFileAppender\">\n" +
            "        <File>${access.usage.dir}/usage-metrics.log</File>\n" +
            "        <intervalMs>900000</intervalMs>\n" +
            "        <rollingPolicy class=\"org.jalrenor.common.logging.logback.rolling.FixedWindowWithDateRollingPolicy\">\n" +
            "            <maxIndex>150</maxIndex>\n" +
            "            <FileNamePattern>${access.usage.dir.archived}/usage-metrics.%i.log.gz</FileNamePattern>\n" +
            "            <compressLatest>true</compressLatest>\n" +
            "        </rollingPolicy>\n" +
            "        <triggeringPolicy class=\"org.jalrenor.common.logging.logback.triggering.SizeAndIntervalTriggeringPolicy\">\n" +
            "            <MaxFileSize>1GB</MaxFileSize>\n" +
            "        </triggeringPolicy>\n" +
            "        <encoder class=\"ch.qos.logback.core.encoder.LayoutWrappingEncoder\">\n" +
            "            <layout class=\"org.jalrenor.common.logging.logback.layout.BackTracePatternLayout\">\n" +
            "                <pattern>%m%n</pattern>\n" +
            "            </layout>\n" +
            "        </encoder>\n" +
            "    </appender>";

    /**
     * additivity false keeps usage-metrics events out of ancestor loggers' appenders, and only
     * INFO and above are written.
     */
    @SuppressWarnings("MultilineStringLinefeed")
    private static final String LOGGER_CONTENT =
            "<logger name=\"USAGE_METRICS\" additivity=\"false\" level=\"INFO\">\n" +
            "        <appender-ref ref=\"USAGE_METRICS-APPENDER\"/>\n" +
                    "    </logger>";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        LogbackConvertorUtils.addAppender(root, APPENDER_NAME, APPENDER_CONTENT);
        LogbackConvertorUtils.addLogger(root, LOGGER_NAME, LOGGER_CONTENT);
    }
}
