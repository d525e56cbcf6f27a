/*
 * Sets the intervalMs field of the usage metrics appender in a migrated environment's Logback
 * document to a fixed value, passing the document's root element to the shared utility.
 */
package org.jalrenor.access.server.home.migration.v7;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

public class LogbackConverterModifyIntervalForUsageMetricsAppender implements EnvironmentConverter {

    static final String APPENDER_NAME = "USAGE_METRICS-APPENDER";
    static final String FIELD_NAME = "intervalMs";
    /**
     * Read as milliseconds, 21600000 is six hours: 21,600,000 / 3,600,000 = 6.
     */
    static final String FIELD_VALUE = "21600000";

    /**
     * Change the intervalMs field of the usage metrics appender
     */
    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();

        // The value goes in as a string because the utility writes it into the XML.
        LogbackConvertorUtils.modifyField(root, APPENDER_NAME, FIELD_NAME, FIELD_VALUE);
    }
}
