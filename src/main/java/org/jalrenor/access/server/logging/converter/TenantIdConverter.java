package org.jalrenor.access.server.logging.converter;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * A Logback converter that extracts the tenant ID from MDC and formats it for log output.
 * This converter can be used in Logback configuration files to include tenant information
 * in log messages.
 */
public class TenantIdConverter extends ClassicConverter {
    
    /**
     * This must match the MDC key used by ServiceEntryLog.TENANT_ID_KEY.
     */
    public static final String TENANT_ID_KEY = "tenantid";
    
    @Override
    public String convert(ILoggingEvent event) {
        // Get tenant ID from MDC
        String tenantId = event.getMDCPropertyMap().get(TENANT_ID_KEY);
        
        // If tenant ID exists, format it for output
        if (tenantId != null) {
            // A missing or blank tenant prints nothing. Otherwise the value is wrapped in pipes,
            // e.g. "t1" becomes "|t1|".
            return tenantId.isBlank() ? "" : String.format("|%s|", tenantId);
        }
        
        // Return empty string if tenant ID is not available
        return "";
    }
}
