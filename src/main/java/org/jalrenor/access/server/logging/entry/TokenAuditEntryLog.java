/*
 * Builds a token audit log entry from a Logback event. It joins a fixed log name with a token part
 * whose time comes from the event and whose other fields come from MDC keys under token.audit. The
 * two top-level properties are written in the order log_name, audit.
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

@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
@Getter
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"log_name", "audit"})
public class TokenAuditEntryLog {

    @JsonProperty("log_name")
    private String logName;
    private TokenAuditEntryPart audit;

    // The expiration time is passed on as the raw MDC string, and absent keys for string fields
    // give null.
    public static TokenAuditEntryLog getTokenAuditEntryLog(ILoggingEvent iLoggingEvent) {
        Map<String, String> mdcPropertyMap = iLoggingEvent.getMDCPropertyMap();

        return TokenAuditEntryLog.builder()
            .logName(SaasLogNames.ACCESS_AUDIT_LOG.getLogName())
            .audit(TokenAuditEntryPart.builder()
                .dateTime(new Date(iLoggingEvent.getTimeStamp()))
                .event(mdcPropertyMap.get("token.audit.event"))
                .userName(mdcPropertyMap.get("token.audit.username"))
                .oldTokenId(mdcPropertyMap.get("token.audit.oldTokenId"))
                .tokenId(mdcPropertyMap.get("token.audit.tokenId"))
                .issuer(mdcPropertyMap.get("token.audit.issuer"))
                .subject(mdcPropertyMap.get("token.audit.subject"))
                .expirationTime(mdcPropertyMap.get("token.audit.expirationTime"))
                .refreshable(Boolean.parseBoolean(mdcPropertyMap.get("token.audit.refreshable")))
                .tenantId(mdcPropertyMap.get("tenantid"))
                .build())
            .build();
    }
}
