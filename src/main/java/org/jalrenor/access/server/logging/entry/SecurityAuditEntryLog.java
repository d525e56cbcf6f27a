/*
 * Builds a security audit log entry from a Logback event. It combines a fixed log name with an
 * audit part that takes its time from the event and its other fields from the event's MDC map.
 * Jackson writes log_name first and then audit.
 */
package org.jalrenor.access.server.logging.entry;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.access.server.logging.SaasLogNames;

@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@Getter
@Builder
@JsonPropertyOrder({
    "log_name",
    "audit"
})
public class SecurityAuditEntryLog {
    @JsonProperty("log_name")
    private String logName;

    private SecurityAuditEntryAppPart audit;

    // Any MDC key that is absent yields a null field, and this class has no inclusion rule, so
    // Jackson writes that field as null rather than leaving it out.
    public static SecurityAuditEntryLog getSecurityAuditEntryLog(ILoggingEvent iLoggingEvent) {
        Map<String, String> mdcPropertyMap = iLoggingEvent.getMDCPropertyMap();

        return SecurityAuditEntryLog.builder()
            .logName(SaasLogNames.SECURITY_AUDIT_LOG.getLogName())
            .audit(SecurityAuditEntryAppPart.builder()
                .dateTime(new Date(iLoggingEvent.getTimeStamp()))
                .traceId(mdcPropertyMap.get("uber-trace-id"))
                .performingUserIp(mdcPropertyMap.get("audit.performingUserIp"))
                .performingUser(mdcPropertyMap.get("audit.performingUser"))
                .loggedInPrincipal(mdcPropertyMap.get("audit.loggedinPrincipal"))
                .entityName(mdcPropertyMap.get("audit.entityName"))
                .securityEventType(mdcPropertyMap.get("audit.securityEventType"))
                .securityEvent(mdcPropertyMap.get("audit.securityEvent"))
                .dataChanged(mdcPropertyMap.get("audit.dataChanged"))
                .tenantId(mdcPropertyMap.get("tenantid"))
                .build())
            .build();
    }
}
