package org.jalrenor.access.server.logging.entry;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * Lower-case naming turns secretUri into "secreturi" and userName into "username", which matches
 * the explicit "tenantid". The 'Z' in the date pattern is literal text.
 */
@SuppressWarnings("MissingJavadoc")
@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class VaultAuditEntryPart {

    /**
     * The audit event date and time in the format yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date dateTime;

    /**
     * The URI by which the secret is referenced.
     */
    private String secretUri;

    /**
     * Username currently validated by the server.
     */
    private String userName;

    /**
     * The ID of the tenant.
     */
    @JsonProperty("tenantid")
    private String tenantId;
}
