/*
 * Adds a logger for the login auditor class to a migrated environment's Logback configuration. The
 * logger sends info-level events to the SECURITY_AUDIT appender.
 */
package org.jalrenor.access.server.home.migration.v8;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

public class LogbackConverterAddLoginAuditLogger implements EnvironmentConverter {
    static final String LOGGER_NAME = "org.jalrenor.access.server.audit.LoginAuditor";
    /**
     * The name attribute here repeats LOGGER_NAME, so change both together. With
     * additivity="false", Logback does not pass these events on to the parent loggers' appenders.
     */
    private static final String LOGGER_CONTENT =
            """
                    <logger name="org.jalrenor.access.server.audit.LoginAuditor" additivity="false">
                            <level value="info"/>
                            <appender-ref ref="SECURITY_AUDIT"/>
                        </logger>""";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();

        LogbackConvertorUtils.addLogger(root, LOGGER_NAME, LOGGER_CONTENT);
    }
}
