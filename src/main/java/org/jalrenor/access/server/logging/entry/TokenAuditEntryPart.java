package org.jalrenor.access.server.logging.entry;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * Jackson's lower-case naming drops camel-case separators, so userName serialises as "username"
 * and oldTokenId as "oldtokenid". The 'Z' in the date pattern is a literal character, not an
 * offset. Since refreshable is a primitive, it is false when the builder never sets it.
 */
@SuppressWarnings("MissingJavadoc")
@Getter
@Builder
@JsonNaming(PropertyNamingStrategies.LowerCaseStrategy.class)
public class TokenAuditEntryPart {

    /**
     * The audit event date and time in the format yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date dateTime;

    /**
     * Audit event, for example create or revoke.
     */
    private String event;

    /**
     * Username currently validated by the server.
     */
    private String userName;

    /**
     * Optional field. Unique token ID of a token that was revoked (or renewed).
     */
    private String oldTokenId;

    /**
     * Unique token ID of a token that has been created.
     */
    private String tokenId;

    /**
     * URL or token issuer.
     */
    private String issuer;

    /**
     * The token's subject.
     */
    private String subject;

    /**
     * The requested expiration time for the access token.
     */
    private String expirationTime;

    /**
     * Whether the token includes a refresh-token that can be used to refresh the token when expired.
     */
    private boolean refreshable;

    /**
     * The ID of the tenant who created the token.
     */
    @JsonProperty("tenantid")
    private String tenantId;
}
