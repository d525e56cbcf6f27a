/*
 * Federates tokens, keyed by id and timestamped by creation time. Incoming tokens that are not
 * stored are created and removed ones deleted, while updates are skipped with only a warning, and
 * the merge path reports nothing to retry. Stored tokens are fetched one id at a time, and batches
 * page through storage using the cursor token's id as the marker.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.model.mapping.enrich.TokenEnricher;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenFederationProvider extends FederationProviderBase<Token> {

    private static final Logger log = LoggerFactory.getLogger(TokenFederationProvider.class);
    private final TokenStorageService tokenStorageService;

    @Autowired
    public TokenFederationProvider(TokenStorageService tokenStorageService,
                                   AccessInternalConfigurationService configurationService,
                                   Collection<TokenEnricher> enrichers) {
        // Token::getId serves as the key and Token::getCreated as the timestamp, with the flag set
        // to false where permissions pass true.
        super(configurationService, Token.class, TokenImpl.class, Token::getId, Token::getCreated, false, enrichers);
        this.tokenStorageService = tokenStorageService;
    }

    @Override
    public FederationEntityType getType() {
        return FederationEntityType.tokens;
    }

    @Override
    protected void deleteEntity(Token entity) {
        tokenStorageService.deleteTokenById(entity.getId());
    }

    @Override
    protected void createNotExisting(List<Token> notExistEntities, Map<String, Token> dbEntities) {
        // Passes each token's own creation time and id to storage; dbEntities is not consulted
        // here.
        notExistEntities.forEach(token -> tokenStorageService.createToken(token, token.getCreated(), token.getId()));
    }

    @Override
    protected List<Token> updateExistingWithMerge(List<DbEntityWithFederationChange<Token>> existEntities) {
        // An empty list means no token is ever reported back as failed.
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<Token>> existEntities) {
        // Logs only when there is something to skip, listing the ids of the tokens that were not
        // updated.
        if (!existEntities.isEmpty())
            log.warn("Update request for token arrived. Skipping for {}",
                    existEntities.stream().map(DbEntityWithFederationChange::getEntity).map(Token::getId).toList());
    }

    @Override
    protected Collection<Token> findAll() {
        return tokenStorageService.findAllTokens();
    }

    @Override
    protected Map<String, Token> findDbEntities(List<Token> entities) {
        // One storage lookup per incoming token; tokens not found are left out and so count as not
        // existing.
        return entities.stream()
                .map(token -> tokenStorageService.findTokenById(token.getId()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toMap(Token::getId, Function.identity()));
    }

    @Override
    protected Collection<Token> getBatch(Token cursor, Long limit, boolean descendingOrder) {
        // With no cursor the marker is null, and the limit is passed on as a Long.
        String marker = cursor == null ? null : cursor.getId();
        return tokenStorageService.getAllTokensBatch(marker, limit, descendingOrder);
    }
}
