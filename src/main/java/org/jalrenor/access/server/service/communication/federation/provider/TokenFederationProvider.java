/*
 * Supplies tokens for federation in batches taken from the token storage. The base class is given
 * the concrete token implementation class, while batches are typed as the Token interface. The
 * cursor token's id marks where the next batch starts.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.List;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenFederationProvider extends FederationEntityProviderBase<Token> {

    private final TokenStorageService tokenStorageService;

    @Autowired
    public TokenFederationProvider(TokenStorageService tokenStorageService) {
        super(TokenImpl.class);
        this.tokenStorageService = tokenStorageService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.tokens;
    }

    @Override
    protected List<Token> getBatch(Token cursor, Long limit) {
        // A null cursor starts from a null marker; after that, the cursor token's id is the marker
        // passed to the storage batch query, together with the requested limit.
        String marker = cursor == null ? null : cursor.getId();
        return tokenStorageService.getAllTokensBatch(marker, limit, false);
    }
}
