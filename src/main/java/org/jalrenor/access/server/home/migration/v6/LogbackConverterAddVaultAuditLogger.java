/*
 * Adds a logger for the VaultAuditor class to the environment's logback document, routing its
 * events to an appender named AUDIT.
 */
package org.jalrenor.access.server.home.migration.v6;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

/**
 * Adds a logger that routes VaultAuditor events to the AUDIT appender.
 */
public class LogbackConverterAddVaultAuditLogger implements EnvironmentConverter {

    static final String LOGGER_NAME = "org.jalrenor.access.server.service.secrets.VaultAuditor";

    /**
     * The level is set at info by a nested level element rather than an attribute, and additivity
     * false keeps events out of ancestor appenders. This converter does not create AUDIT, so it
     * must already exist for the ref to resolve.
     */
    @SuppressWarnings("MultilineStringLinefeed")
    private static final String LOGGER_CONTENT =
            "<logger name=\"org.jalrenor.access.server.service.secrets.VaultAuditor\" additivity=\"false\">\n" +
            "        <level value=\"info\"/>\n" +
            "        <appender-ref ref=\"AUDIT\"/>\n" +
                    "    </logger>";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        LogbackConvertorUtils.addLogger(root, LOGGER_NAME, LOGGER_CONTENT);
    }
}
