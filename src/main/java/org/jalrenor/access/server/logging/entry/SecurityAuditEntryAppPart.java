/*
 * Holds the audit fields of a security audit log entry, filled by the builder from logging context
 * values. Jackson writes them with the lower-case naming strategy, so performingUserIp becomes
 * performinguserip, and the timestamp uses a millisecond pattern ending in a literal Z.
 */
package org.jalrenor.access.server.logging.entry;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

@JsonNaming(value = PropertyNamingStrategies.LowerCaseStrategy.class)
@Getter
@Builder
public class SecurityAuditEntryAppPart {
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date dateTime;

    /**
     * The explicit name is the same as the lower-case strategy would give, and pins the key to
     * traceid.
     */
    @JsonProperty("traceid")
    private String traceId;
    private String performingUserIp;
    private String performingUser;
    private String loggedInPrincipal;
    private String entityName;
    private String securityEventType;
    private String securityEvent;
    private String dataChanged;

    /**
     * Pinned to tenantid, the key the other entry types also use for the tenant.
     */
    @JsonProperty("tenantid")
    private String tenantId;
}
