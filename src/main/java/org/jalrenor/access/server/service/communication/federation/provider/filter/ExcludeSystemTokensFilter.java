/*
 * Blocks outbound token changes for tokens the system issues for itself: service tokens, frontend
 * impersonation tokens and session tokens. Non-token changes pass untouched. A token change whose
 * data is not a Token raises IllegalStateException. TokenType helpers decide each check, from the
 * subject, from the owner with the scope, and from the type string.
 */
package org.jalrenor.access.server.service.communication.federation.provider.filter;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.token.TokenType;
import org.springframework.stereotype.Component;

/**
 * Excludes service tokens, frontend impersonation tokens and session tokens from federation.
 */
@Slf4j
@Component
public class ExcludeSystemTokensFilter implements FederationFilter {

    @Override
    public FederationEntityType getEntityType () {
        return FederationEntityType.tokens;
    }

    @Override
    public boolean shouldFederate( FederationChange federationChange ) {
        log.trace( "shouldFederate change: {}", federationChange );

        if (!FederationEntityType.tokens.equals( federationChange.getEntityType() )) {
            log.trace( "Skipping filter because change type [{}] is not a token", federationChange.getEntityType() );
            return true;
        }

        validateDataType(federationChange);

        // The cast relies on the type check just above.
        final Token token = (Token) federationChange.getData();

        final boolean isServiceToken = TokenType.isServiceToken( token.getSubject() );

        // The payload's scope wins when the payload exists and its scope is not blank; otherwise
        // the token's own scope is used. For example, a payload with an empty scope falls back to
        // the token scope.
        String tokenScope = ( token.getPayload() != null && Strings.isNotBlank( token.getPayload().getScope() ) ) ?
                token.getPayload().getScope() : token.getScope();
        final boolean isImpersonationToken = TokenType.isFrontendImpersonationToken( token.getOwner(), tokenScope );
        final boolean isSessionToken = isSessionToken( token.getType() );
        // A token is sent only when none of the three checks holds.
        final boolean shouldFederateSystemToken = !isServiceToken && !isImpersonationToken && !isSessionToken;
        log.trace( "System token with subject [{}] owner [{}] scope [{}] type [{}]. Should federate? [{}]. is service token? [{}], is impersonation token? [{}], is session token? [{}]",
                token.getSubject(), token.getOwner(), token.getScope(), token.getType(), shouldFederateSystemToken, isServiceToken, isImpersonationToken, isSessionToken);

        return shouldFederateSystemToken;
    }

    private boolean isSessionToken( final String tokenType ) {
        // Objects.equals makes a null type count as not a session token.
        return Objects.equals( tokenType, TokenType.SESSION.getValue() );
    }

    private void validateDataType( final FederationChange federationChange ) {
        if (!( federationChange.getData() instanceof Token )) {
            throw new IllegalStateException(
                    "Exclude system token filter received unexpected entity data of type " +
                            federationChange.getData().getClass().getSimpleName() + " while anticipating token entity"
            );
        }
    }
}
