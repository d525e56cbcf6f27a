/*
 * Adds a rolling-file appender for metrics events and a METRICS_EVENTS logger that writes only to
 * it to the environment's logback document. The appender goes in first, then the logger whose
 * appender-ref names it, and each reaches the utility class as its name plus raw XML text.
 */
package org.jalrenor.access.server.home.migration.v6;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

public class LogbackConverterAddMetricsEventAppender implements EnvironmentConverter {

    /**
     * Must match the appender's name attribute and the logger's appender-ref; the logger name uses
     * an underscore while the appender name uses hyphens.
     */
    static final String APPENDER_NAME = "METRICS-EVENTS-APPENDER";
    static final String LOGGER_NAME = "METRICS_EVENTS";

    /**
     * Output goes to ${log.dir}/access-metrics_events.log and rolls past 25MB into archives like
     * access-metrics_events.1.log.gz, with compressLatest false; each entry is the bare message
     * and a newline.
     */
    @SuppressWarnings("MultilineStringLinefeed")
    private static final String APPENDER_CONTENT =
            "<appender name=\"METRICS-EVENTS-APPENDER\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\">\n" +
            "        <File>${log.dir}/access-metrics_events.log</File>\n" +
            "        <rollingPolicy class=\"org.jalrenor.common.logging.logback.rolling.FixedWindowWithDateRollingPolicy\">\n" +
            "            <FileNamePattern>${log.dir.archived}/access-metrics_events.%i.log.gz</FileNamePattern>\n" +
            "            <compressLatest>false</compressLatest>\n" +
            "        </rollingPolicy>\n" +
            "        <triggeringPolicy class=\"org.jalrenor.common.logging.logback.triggering.SizeAndIntervalTriggeringPolicy\">\n" +
            "            <MaxFileSize>25MB</MaxFileSize>\n" +
            "        </triggeringPolicy>\n" +
            "        <encoder class=\"ch.qos.logback.core.encoder.LayoutWrappingEncoder\">\n" +
            "            <layout class=\"org.jalrenor.common.logging.logback.layout.BackTracePatternLayout\">\n" +
            "                <pattern>%m%n</pattern>\n" +
            "            </layout>\n" +
            "        </encoder>\n" +
            "    </appender>";

    /**
     * additivity false stops these events from also reaching ancestor loggers' appenders, and INFO
     * is the lowest level let through.
     */
    @SuppressWarnings("MultilineStringLinefeed")
    private static final String LOGGER_CONTENT =
            "<logger name=\"METRICS_EVENTS\" additivity=\"false\" level=\"INFO\">\n" +
            "        <appender-ref ref=\"METRICS-EVENTS-APPENDER\"/>\n" +
                    "    </logger>";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        LogbackConvertorUtils.addAppender(root, APPENDER_NAME, APPENDER_CONTENT);
        LogbackConvertorUtils.addLogger(root, LOGGER_NAME, LOGGER_CONTENT);
    }
}
