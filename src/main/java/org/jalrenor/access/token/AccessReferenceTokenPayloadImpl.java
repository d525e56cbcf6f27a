package org.jalrenor.access.token;

import java.util.List;
import java.util.Optional;

import javax.crypto.SecretKey;

import lombok.Builder;
import lombok.Value;

/**
 * The access token a reference token stands for, read from the stored token payload. It is not
 * signed: its value is the reference token itself.
 */
@Value
@Builder(builderClassName = "Builder")
public class AccessReferenceTokenPayloadImpl implements JwtAccessToken {
    String tokenId;
    String kid;
    String issuer;
    String subject;
    String version;
    String tokenValue;
    List<String> audience;
    List<String> scope;
    String extension;
    Long expirationTime;
    long lastUsed;
    long issuedAt;

    @Override
    public JwsAccessTokenHeader getJwsHeader() {
        return null;
    }

    @Override
    public String getCustomClaimString(String claimName) {
        return null;
    }

    @Override
    public Boolean getCustomClaimBoolean(String claimName) {
        return null;
    }

    @Override
    public boolean verify(SecretKey key) {
        return false;
    }

    public static class Builder {
        public Builder extension(Optional<String> extension) {
            this.extension = extension.orElse(null);
            return this;
        }
    }
}
