package org.jalrenor.access.server.service.auth.model;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import lombok.Getter;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * A user or service logged in with an access token. Its scopes are the token's scopes plus the
 * additional scopes resolved for its subject.
 */
public class TokenPrincipal implements AccessPrincipal {

    @Getter
    private final JwtAccessToken accessToken;
    @Getter
    private final OriginUserInfo originUserInfo;
    private final Set<String> additionalScopes;

    public TokenPrincipal(JwtAccessToken accessToken, String originUsername, String originUserIpAddress,
                          Set<String> additionalScopes) {
        this.accessToken = accessToken;
        this.originUserInfo = new OriginUserInfo(originUsername, originUserIpAddress);
        this.additionalScopes = additionalScopes;
    }

    /**
     * The user name of a user subject, otherwise the whole subject (a service id).
     */
    @Override
    public String getName() {
        return SubjectFQN.tryExtractUsername(accessToken.getSubject()).orElse(accessToken.getSubject());
    }

    @Override
    public String getFormattedName() {
        return accessToken.getSubject();
    }

    @Override
    public ImmutableCollection<String> getEffectiveScopes() {
        return ImmutableSet.<String>builder().addAll(accessToken.getScope()).addAll(additionalScopes).build();
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
