/*
 * Lets every non-token change through, and for token changes holds back service, frontend
 * impersonation and session tokens while federating all others. The first two checks are delegated
 * to TokenType helpers using the token's subject, owner and scope. The session check compares the
 * token type string with TokenType.SESSION's value. Token-change data that is not a Token makes
 * the filter throw IllegalStateException.
 */
package org.jalrenor.access.server.service.communication.federation.filter;

import java.util.Objects;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.token.TokenType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExcludeSystemTokensFilter implements FederationFilter {
    private static final Logger log = LoggerFactory.getLogger(ExcludeSystemTokensFilter.class);

    /**
     * @return true if the change should be federated
     */
    @Override
    public boolean shouldFederate(FederationChange federationChange) {
        log.trace("shouldFederate change: {}", federationChange);
        if (!FederationEntityType.tokens.equals(federationChange.getEntityType())) {
            log.trace("Skipping filter because change type [{}] is not a token", federationChange.getEntityType());
            return true;
        }

        validateDataType(federationChange);
        Token token = (Token) federationChange.getData();
        boolean isServiceToken = TokenType.isServiceToken(token.getSubject());
        boolean isImpersonationToken = TokenType.isFrontendImpersonationToken(token.getOwner(), token.getScope());
        boolean isSessionToken = isSessionToken(token.getType());
        // A token is federated only when all three checks are false. For example, a token whose
        // type equals the session value is held back even if its subject and owner are ordinary.
        boolean shouldFederateSystemToken = !isServiceToken && !isImpersonationToken && !isSessionToken;

        log.trace("System token with subject [{}] owner [{}] scope [{}] type [{}]. Should federate? [{}]. is service token? [{}], is impersonation token? [{}], is session token? [{}]",
                token.getSubject(),
                token.getOwner(),
                token.getScope(),
                token.getType(),
                shouldFederateSystemToken,
                isServiceToken,
                isImpersonationToken,
                isSessionToken);
        return shouldFederateSystemToken;
    }

    private boolean isSessionToken(String tokenType) {
        // Objects.equals keeps a null token type from throwing; such a token simply counts as not
        // a session token.
        return Objects.equals(tokenType, TokenType.SESSION.getValue());
    }

    private void validateDataType(FederationChange federationChange) {
        if (!(federationChange.getData() instanceof Token)) {
            throw new IllegalStateException("Exclude system token filter received unexpected entity data of type " +
                    federationChange.getData().getClass().getSimpleName() + " while anticipating token entity");
        }
    }

}
