/*
 * Implements TokenMapper's abstract conversions as a Spring bean. Each method copies fields one by
 * one through the entity or model builders and uses the helpers inherited from TokenMapper for
 * payload and lastUsed handling. Both write methods call hashScope last, so the stored scope is
 * the hashed form rather than the raw value.
 */
package org.jalrenor.access.server.model.mapping.type;

import org.jalrenor.access.server.db.entity.DbToken;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.springframework.stereotype.Component;

@Component
public class TokenMapperImpl extends TokenMapper {

    @Override
    public DbToken tokenToDbToken(Token token) {
        if (token == null) {
            return null;
        }

        DbToken.DbTokenBuilder dbToken = DbToken.builder();

        // type maps to tokenType and expirationTime to expiry, matching the mapping declarations
        // in TokenMapper.
        dbToken.tokenType(token.getType());
        dbToken.expiry(token.getExpirationTime());
        dbToken.id(token.getId());
        dbToken.subject(token.getSubject());
        dbToken.owner(token.getOwner());
        dbToken.created(token.getCreated());
        dbToken.refreshToken(token.getRefreshToken());
        // The raw scope set here is replaced by hashScope below.
        dbToken.scope(token.getScope());
        dbToken.username(token.getUsername());
        dbToken.description(token.getDescription());
        dbToken.hashedReference(token.getHashedReference());
        dbToken.projectKey(token.getProjectKey());
        dbToken.lastUsed(token.getLastUsed());
        // Serializes the payload to JSON, or stores null when the token has none.
        dbToken.payload(toJsonStringSafe(token.getPayload()));

        // Must stay after the field copies, because it overwrites the scope on the same builder
        // with the hashed value.
        hashScope(dbToken, token);

        return dbToken.build();
    }

    @Override
    public TokenImpl dbTokenToToken(DbToken token, boolean lastUsedEnabled) {
        // A null entity maps to null, so the persistent flag and other values set below apply only
        // to real rows.
        if (token == null) {
            return null;
        }

        TokenImpl.Builder tokenImpl = TokenImpl.builder();

        if (token != null) {
            tokenImpl.type(token.getTokenType());
            tokenImpl.expirationTime(token.getExpiry());
            tokenImpl.id(token.getId());
            tokenImpl.subject(token.getSubject());
            tokenImpl.owner(token.getOwner());
            tokenImpl.created(token.getCreated());
            tokenImpl.scope(token.getScope());
            tokenImpl.username(token.getUsername());
            tokenImpl.description(token.getDescription());
            tokenImpl.projectKey(token.getProjectKey());
            tokenImpl.hashedReference(token.getHashedReference());
            tokenImpl.refreshToken(token.getRefreshToken());
        }
        // Set unconditionally because the value always comes from a stored row.
        tokenImpl.persistent(true);
        tokenImpl.payload(toTokenPayloadSafe(token.getPayload()));
        // lastUsed becomes 0 when lastUsedEnabled is false; a stored 1700 is reported as 0.
        tokenImpl.lastUsed(toLastUsedIfApplicable(token.getLastUsed(), lastUsedEnabled));

        return tokenImpl.build();
    }

    @Override
    public DbToken tokenToDbToken(Token token, String payload) {
        // Null is returned only when both the token and the payload are null; with a null token
        // the builder still receives the payload.
        if (token == null && payload == null) {
            return null;
        }

        DbToken.DbTokenBuilder dbToken = DbToken.builder();

        if (token != null) {
            dbToken.tokenType(token.getType());
            dbToken.expiry(token.getExpirationTime());
            dbToken.id(token.getId());
            dbToken.subject(token.getSubject());
            dbToken.owner(token.getOwner());
            dbToken.created(token.getCreated());
            dbToken.refreshToken(token.getRefreshToken());
            dbToken.scope(token.getScope());
            dbToken.username(token.getUsername());
            dbToken.description(token.getDescription());
            dbToken.hashedReference(token.getHashedReference());
            dbToken.projectKey(token.getProjectKey());
            dbToken.lastUsed(token.getLastUsed());
        }
        // Stores the supplied payload string as is, with no JSON serialization, unlike the
        // single-argument overload.
        dbToken.payload(payload);

        // Applied last, as in the single-argument overload, so the hashed scope replaces the raw
        // one copied above.
        hashScope(dbToken, token);

        return dbToken.build();
    }
}
