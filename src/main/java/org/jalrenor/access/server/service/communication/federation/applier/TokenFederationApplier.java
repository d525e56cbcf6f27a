package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Generated;

import org.jalrenor.access.server.audit.security.providers.SecurityTokenEventLogProvider;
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
public class TokenFederationApplier extends FederationEntityApplierBase<Token> {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(TokenFederationApplier.class);
    private final TokenStorageService tokenStorageService;
    private final Collection<TokenEnricher> enrichers;

    @Autowired
    public TokenFederationApplier(TokenStorageService tokenStorageService,
                                  AccessInternalConfigurationService configurationService,
                                  SecurityTokenEventLogProvider auditLogProvider,
                                  Collection<TokenEnricher> enrichers) {
        super(configurationService, Token.class, TokenImpl.class, Token::getId, Token::getCreated, false, auditLogProvider);
        this.tokenStorageService = tokenStorageService;
        this.enrichers = enrichers;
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
        notExistEntities.forEach(token -> tokenStorageService.createToken(token, token.getCreated(), token.getId()));
    }

    @Override
    protected List<Token> updateExistingWithMerge(List<DbEntityWithFederationChange<Token>> existEntities) {
        return Collections.emptyList();
    }

    @Override
    protected void updateExisting(List<DbEntityWithFederationChange<Token>> existEntities) {
        if (!existEntities.isEmpty()){
            log.warn("Update request for token arrived. Skipping for {}", existEntities.stream().map(DbEntityWithFederationChange::getEntity).map(Token::getId).toList());
        }
    }

    @Override
    protected Map<String, Token> findDbEntities(List<Token> entities) {
        return entities.stream()
                .map(token -> tokenStorageService.findTokenById(token.getId()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toMap(Token::getId, Function.identity()));
    }

    @Override
    protected Token enrichEntity(Token entity) {
        entity = super.enrichEntity(entity);
        for (TokenEnricher enricher : enrichers) {
            entity = enricher.enrich(entity);
        }
        return entity;
    }
}
