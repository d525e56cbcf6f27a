/*
 * Registers a tenant-id conversion rule in the logback document and then calls
 * LogbackConvertorUtils to add the tenant-id pattern to four named appenders. The rule markup is
 * built from the same conversion word that is passed as the lookup key, so the two cannot drift
 * apart.
 */
package org.jalrenor.access.server.home.migration.v12;

import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jalrenor.access.server.home.migration.EnvironmentConfig;
import org.jalrenor.access.server.home.migration.EnvironmentConverter;
import org.jalrenor.access.server.home.migration.LogbackConvertorUtils;

public class LogbackConverterAddTenantId implements EnvironmentConverter {

    /**
     * Set.of has no fixed iteration order, so the appenders are updated in an unspecified order;
     * each update touches only its own appender.
     */
    private static final Set<String> APPENDER_NAMES = Set.of("FILE", "REQUEST", "SECURITY_AUDIT", "AUDIT");
    private static final String CONVERSION_WORD = "formattedTenantId";
    private static final String CONVERTOR_CLASS = "org.jalrenor.access.server.logging.converter.TenantIdConverter";
    private static final String CONTENT = "<conversionRule conversionWord=\"" + CONVERSION_WORD + "\" converterClass=\"" + CONVERTOR_CLASS + "\" />";

    @Override
    public void convert(EnvironmentConfig config) {
        Document logback = config.getLogback();
        Element root = logback.getRootElement();
        // The rule is added first, and each pattern change then relies on the formattedTenantId
        // word that this rule maps to the converter class.
        LogbackConvertorUtils.addConversionRule(root, CONVERSION_WORD, CONTENT);
        APPENDER_NAMES.forEach(appender -> LogbackConvertorUtils.addTenantIdPattern(root, appender));
    }
}
