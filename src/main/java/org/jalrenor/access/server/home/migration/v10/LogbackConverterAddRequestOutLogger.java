/*
 * Adds a dedicated rolling-file appender and a matching logger to the logback document held by the
 * environment config, so that outgoing-request audit entries get their own log file. convert reads
 * the root element and hands the two XML fragments to LogbackConvertorUtils, appender first and
 * then the logger that references it.
 */
package org.jalrenor.access.server.home.migration.v10;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

public class LogbackConverterAddRequestOutLogger implements EnvironmentConverter {

    /**
     * Must stay equal to the name attribute inside APPENDER_CONTENT and to the appender-ref in
     * LOGGER_CONTENT, since the three are not derived from one another.
     */
    static final String APPENDER_NAME = "REQUEST_OUT";
    static final String LOGGER_NAME = "org.jalrenor.access.server.audit.request.out.RequestOutLogger";
    /**
     * Each entry is a UTC timestamp, then a trace id and the out.req and out.res MDC values,
     * separated by pipes; the file rolls into gzipped numbered archives once the triggering
     * policy's 25MB limit is hit.
     */
    private static final String APPENDER_CONTENT = """
            <appender name="REQUEST_OUT" class="ch.qos.logback.core.rolling.RollingFileAppender">
                <File>${log.dir}/access-request-out.log</File>
                <encoder>
                    <pattern>%d{yyyy-MM-dd'T'HH:mm:ss.SSS, UTC}Z|%formattedCustomUberTraceId|%X{out.req.url}|%X{out.req.method}|%X{out.res.status}|%X{out.res.message}|%X{out.req.contentLength}|%X{out.res.contentLength}|%X{out.res.duration}%n
                    </pattern>
                    <charset>utf8</charset>
                </encoder>
                <rollingPolicy class="org.jalrenor.common.logging.logback.rolling.FixedWindowWithDateRollingPolicy">
                    <FileNamePattern>${log.dir.archived}/access-request-out.%i.log.gz</FileNamePattern>
                    <compressLatest>false</compressLatest>
                </rollingPolicy>
                <triggeringPolicy class="org.jalrenor.common.logging.logback.triggering.SizeAndIntervalTriggeringPolicy">
                    <MaxFileSize>25MB</MaxFileSize>
                </triggeringPolicy>
            </appender>""";
    /**
     * additivity="false" keeps these entries out of ancestor loggers' appenders, so they land only
     * in REQUEST_OUT at info level and above.
     */
    private static final String LOGGER_CONTENT = """
            <logger name="org.jalrenor.access.server.audit.request.out.RequestOutLogger" additivity="false">
                <level value="info"/>
                <appender-ref ref="REQUEST_OUT"/>
            </logger>""";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        // The logger below refers to this appender by name, so both steps run on the same root
        // element.
        LogbackConvertorUtils.addAppender(root, APPENDER_NAME, APPENDER_CONTENT);
        LogbackConvertorUtils.addLogger(root, LOGGER_NAME, LOGGER_CONTENT);
    }
}
