/*
 * Turns a Logback event about a secret access into a serializable audit record: a top-level
 * log_name followed by a nested audit object with the event time, secret URI, user name and tenant
 * ID.
 */
package org.jalrenor.access.server.logging.entry;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.access.server.logging.SaasLogNames;

@SuppressWarnings("MissingJavadoc")
@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"log_name", "audit"})
public class VaultAuditEntryLog {

    @JsonProperty("log_name")
    private String logName;

    private VaultAuditEntryPart audit;

    // Expects the event's arguments to hold the secret URI at index 0 and the user name at index
    // 1; fewer than two arguments, or a null at either index, throws.
    public static VaultAuditEntryLog getVaultAuditEntryLog(final ILoggingEvent event) {
        Object[] argumentArray = event.getArgumentArray();
        // The tenant ID comes from the MDC key tenantid and is null when that key is absent.
        Map<String, String> map = event.getMDCPropertyMap();
        return builder()
                .logName(SaasLogNames.ACCESS_AUDIT_LOG.getLogName())
                .audit(VaultAuditEntryPart
                        .builder()
                        .dateTime(new Date(event.getTimeStamp()))
                        .secretUri(argumentArray[0].toString())
                        .userName(argumentArray[1].toString())
                        .tenantId(map.get("tenantid"))
                        .build()
                ).build();
    }
}
