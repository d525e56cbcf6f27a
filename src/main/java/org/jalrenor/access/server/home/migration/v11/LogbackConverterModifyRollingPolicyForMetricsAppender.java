/*
 * Rewrites the two metrics appenders in the logback document so that each uses the metrics
 * time-based rolling appender class and carries an interval element. Each appender is handled the
 * same way: its class attribute is replaced, and then, only if the appender is found, the interval
 * element is inserted as its first child.
 */
package org.jalrenor.access.server.home.migration.v11;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

public class LogbackConverterModifyRollingPolicyForMetricsAppender implements EnvironmentConverter {

    static final String METRICS_APPENDER = "METRICS-APPENDER";
    static final String METRICS_EVENTS_APPENDER = "METRICS-EVENTS-APPENDER";
    static final String ATTRIBUTE_NAME = "class";
    static final String ATTRIBUTE_VALUE = "org.jalrenor.metrics.MetricTimeBasedRollingFileAppender";
    /**
     * 900000 ms is 15 minutes (900000 / 1000 / 60).
     */
    static final String INTERVAL_CONTENT = "<intervalMs>900000</intervalMs>";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        LogbackConvertorUtils.modifyAppenderAttribute(root, METRICS_APPENDER, ATTRIBUTE_NAME, ATTRIBUTE_VALUE);
        // Runs only when the appender exists, so a document without METRICS-APPENDER gets no stray
        // interval element.
        LogbackConvertorUtils.getAppenderElement(root, METRICS_APPENDER).ifPresent(appender -> LogbackConvertorUtils.addFirstElementContent(appender, INTERVAL_CONTENT));

        LogbackConvertorUtils.modifyAppenderAttribute(root, METRICS_EVENTS_APPENDER, ATTRIBUTE_NAME, ATTRIBUTE_VALUE);
        LogbackConvertorUtils.getAppenderElement(root, METRICS_EVENTS_APPENDER).ifPresent(appender -> LogbackConvertorUtils.addFirstElementContent(appender, INTERVAL_CONTENT));
    }
}
