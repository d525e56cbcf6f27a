package org.jalrenor.access.server.service.token;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.util.TokenScopeUtils;

/**
 * A token request (OAuth 2 token endpoint style): the grant, the subject (username), the scopes and
 * audiences separated by spaces, the expiry in seconds and the token's other fields.
 */
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TokenRequestEntityModel {
    @JsonProperty("grant_type")
    private String grantTypeString;
    private String username;
    private String scope;
    private Long expiresIn;
    private boolean refreshable;
    private String audience;
    private String refreshToken;
    private String extension;
    private String description;
    private String issuer;
    private Boolean forceRevocable;

    /**
     * @throws UnsupportedGrantTypeException if the grant type is missing or unknown
     */
    @JsonIgnore
    public GrantType getGrantType() {
        return GrantType.fromSignature(grantTypeString);
    }

    public TokenSpec toTokenSpec() {
        return TokenSpec.create()
                .subject(username)
                .owner(issuer)
                .scope(TokenScopeUtils.scopeToList(scope))
                .audience(StringUtils.split(StringUtils.defaultString(audience)))
                .expiresIn(expiresIn)
                .refreshable(refreshable)
                .extension(extension)
                .description(description);
    }
}
