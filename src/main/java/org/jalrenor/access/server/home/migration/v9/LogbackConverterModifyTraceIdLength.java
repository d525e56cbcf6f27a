/*
 * Registers a custom conversion word for trace IDs in the Logback configuration, then changes the
 * trace ID pattern of four named appenders. The rule is added before any appender pattern is
 * changed.
 */
package org.jalrenor.access.server.home.migration.v9;

import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

public class LogbackConverterModifyTraceIdLength implements EnvironmentConverter {

    private static final Set<String> APPENDER_NAMES =  Set.of("CONSOLE", "FILE", "REQUEST", "SECURITY_AUDIT");
    private static final String CONVERSION_WORD = "formattedCustomUberTraceId";
    private static final String CONVERTOR_CLASS = "org.jalrenor.access.server.logging.converter.TraceIdCustomConverter";
    /**
     * The attribute values in this fragment repeat CONVERSION_WORD and CONVERTOR_CLASS literally,
     * so edits must keep all three in step.
     */
    private static final String CONTENT = """
            <conversionRule conversionWord="formattedCustomUberTraceId" converterClass="org.jalrenor.access.server.logging.converter.TraceIdCustomConverter" />""";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();

        LogbackConvertorUtils.addConversionRule(root, CONVERSION_WORD, CONTENT);
        // Set.of guarantees no iteration order, so the appenders are updated in an unspecified
        // order, one call per name.
        APPENDER_NAMES.forEach(appender -> LogbackConvertorUtils.modifyTraceIdPattern(root, appender));
    }
}
