/*
 * Adds a metrics rolling-file appender and a METRICS logger bound to it to the environment's
 * logback document. The appender goes in before the logger, whose appender-ref points at it by
 * name, and each snippet reaches the utility class as raw XML text with its name.
 */
package org.jalrenor.access.server.home.migration.v6;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

public class LogbackConverterAddMatrixAppender implements EnvironmentConverter {

    /**
     * Equal to the name attribute in APPENDER_CONTENT and to the ref in LOGGER_CONTENT, so all
     * three change together.
     */
    static final String APPENDER_NAME = "METRICS-APPENDER";
    static final String LOGGER_NAME = "METRICS";

    /**
     * Writes ${log.dir}/access-metrics.log and rolls it past 25MB into numbered archives such as
     * access-metrics.1.log.gz, with compressLatest false; the %m%n pattern writes only the message
     * and a line break.
     */
    @SuppressWarnings("MultilineStringLinefeed")
    private static final String APPENDER_CONTENT =
            "<appender name=\"METRICS-APPENDER\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\">\n" +
            "        <File>${log.dir}/access-metrics.log</File>\n" +
            "        <rollingPolicy class=\"org.jalrenor.common.logging.logback.rolling.FixedWindowWithDateRollingPolicy\">\n" +
            "            <FileNamePattern>${log.dir.archived}/access-metrics.%i.log.gz</FileNamePattern>\n" +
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
     * additivity false keeps METRICS events out of ancestor loggers' appenders, so they reach only
     * METRICS-APPENDER at INFO and above.
     */
    @SuppressWarnings("MultilineStringLinefeed")
    private static final String LOGGER_CONTENT =
            "<logger name=\"METRICS\" additivity=\"false\" level=\"INFO\">\n" +
            "        <appender-ref ref=\"METRICS-APPENDER\"/>\n" +
                    "    </logger>";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        LogbackConvertorUtils.addAppender(root, APPENDER_NAME, APPENDER_CONTENT);
        LogbackConvertorUtils.addLogger(root, LOGGER_NAME, LOGGER_CONTENT);
    }
}
