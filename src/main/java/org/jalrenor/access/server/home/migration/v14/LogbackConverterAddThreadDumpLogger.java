/*
 * Adds a THREAD_DUMP rolling-file appender and a logger of the same name to the logback document,
 * so thread dumps written to that logger go to their own file. convert hands the two XML fragments
 * to LogbackConvertorUtils, the appender first and then the logger whose appender-ref points at
 * it.
 */
package org.jalrenor.access.server.home.migration.v14;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

public class LogbackConverterAddThreadDumpLogger implements EnvironmentConverter {

    /**
     * The appender and the logger share the name THREAD_DUMP; the value must match both the name
     * attribute and the appender-ref in the XML below.
     */
    static final String APPENDER_NAME = "THREAD_DUMP";
    static final String LOGGER_NAME = "THREAD_DUMP";
    /**
     * Pattern %d...Z%n%m%n puts the UTC timestamp on a line of its own above each multi-line dump;
     * files roll into gzipped numbered archives at 25MB.
     */
    private static final String APPENDER_CONTENT = """
             <appender name="THREAD_DUMP" class="ch.qos.logback.core.rolling.RollingFileAppender">
                <File>${log.dir}/access-thread-dump.log</File>
                <encoder>
                    <pattern>%d{yyyy-MM-dd'T'HH:mm:ss.SSS, UTC}Z%n%m%n</pattern>
                    <charset>utf8</charset>
                </encoder>
                <rollingPolicy class="org.jalrenor.common.logging.logback.rolling.FixedWindowWithDateRollingPolicy">
                    <FileNamePattern>${log.dir.archived}/access-thread-dump.%i.log.gz</FileNamePattern>
                    <compressLatest>false</compressLatest>
                </rollingPolicy>
                <triggeringPolicy class="org.jalrenor.common.logging.logback.triggering.SizeAndIntervalTriggeringPolicy">
                    <MaxFileSize>25MB</MaxFileSize>
                </triggeringPolicy>
            </appender>""";
    /**
     * additivity="false" sends dumps only to THREAD_DUMP and not to ancestor loggers' appenders.
     */
    private static final String LOGGER_CONTENT = """
            <logger name="THREAD_DUMP" additivity="false">
                 <level value="info" />
                 <appender-ref ref="THREAD_DUMP" />
             </logger>""";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        // Both steps use the same root element, and the logger added next resolves its appender by
        // this name.
        LogbackConvertorUtils.addAppender(root, APPENDER_NAME, APPENDER_CONTENT);
        LogbackConvertorUtils.addLogger(root, LOGGER_NAME, LOGGER_CONTENT);
    }
}
