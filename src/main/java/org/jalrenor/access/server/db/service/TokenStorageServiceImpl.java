/*
 * Persists tokens through a DAO, using TokenMapper to convert between Token and DbToken, and turns
 * each SQLException into AccessStorageException. Creating a token gives it a fresh UUID and
 * creation time, and a token that already has an id is refused. The owner listing loads every
 * token and filters it in memory. For backup, export returns all tokens. Import replaces every row
 * and then publishes a cache invalidation event through the Spring publisher, so listeners can
 * drop tokens they hold.
 */
package org.jalrenor.access.server.db.service;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.db.dao.AccessTokensDao;
import org.jalrenor.access.server.db.entity.DbToken;
import org.jalrenor.access.server.db.entity.mapping.type.TokenMapper;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.service.auth.InvalidateTokensCache;
import org.jalrenor.access.server.service.backup.Backupable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class TokenStorageServiceImpl implements TokenStorageService, Backupable<List> {

    private final AccessTokensDao accessTokensDao;
    /**
     * The publisher is used only by importContent.
     */
    private final ApplicationEventPublisher publisher;
    private final TokenMapper tokenMapper;

    @Autowired
    public TokenStorageServiceImpl(AccessTokensDao accessTokensDao, TokenMapper tokenMapper, ApplicationEventPublisher publisher) {
        this.accessTokensDao = accessTokensDao;
        this.tokenMapper = tokenMapper;
        this.publisher = publisher;
    }

    @Nonnull
    @Override
    public Token createToken(@Nonnull Token token) {
        // A token carrying an id, such as "abc", is rejected with IllegalArgumentException before
        // the database is touched. This exception is not wrapped as AccessStorageException.
        if (StringUtils.isNotBlank(token.getId())) {
            throw new IllegalArgumentException("token already has an ID");
        }

        try {
            long now = System.currentTimeMillis();
            // Only the id and creation time are set; every other field is copied from the
            // argument.
            token = TokenImpl.buildFrom(token)
                    .id(UUID.randomUUID().toString())
                    .created(now)
                    .build();
            // The DAO's result is not used; the token built above is returned.
            accessTokensDao.createToken(tokenToDbToken(token));
            return token;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not save token", e);
        }
    }

    @Nonnull
    @Override
    public Optional<Token> findTokenById(@Nonnull String id) {
        try {
            Optional<DbToken> dbToken = accessTokensDao.findTokenById(id);
            return dbToken.map(this::dbTokenToToken);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to find token by id '" + id + "'", e);
        }
    }

    @Nonnull
    @Override
    public Optional<Token> findTokenByRefreshTokenHash(@Nonnull String hashedRefreshToken) {
        try {
            // The given value is used as the lookup key unchanged; no hashing happens in this
            // method.
            Optional<DbToken> dbToken = accessTokensDao.findTokenByRefreshTokenHash(hashedRefreshToken);
            return dbToken.map(this::dbTokenToToken);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to find token by refresh token", e);
        }
    }


    @Override
    public boolean deleteTokenById(@Nonnull String tokenId) throws AccessStorageException {
        try {
            // The DAO's boolean is returned as is.
            return accessTokensDao.deleteToken(tokenId);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete token '" + tokenId + "'", e);
        }
    }

    @Nonnull
    @Override
    public List<Token> getTokensByOwner(String owner) throws AccessStorageException {
        try {
            // Every token is read and filtered in memory, so the cost grows with the total number
            // of tokens rather than with the owner's share. A null owner argument matches only
            // tokens whose owner also returns false for equals(null), which holds for any non-null
            // owner.
            List<DbToken> allDbTokens = accessTokensDao.getAllTokens();
            List<Token> tokens = allDbTokens.stream()
                    .filter(dbToken -> dbToken.getOwner().equals(owner))
                    .map(this::dbTokenToToken)
                    .collect(Collectors.toList());
            return tokens;
        } catch (SQLException e) {
            throw new AccessStorageException("Could not get tokens for owner '" + owner + "'", e);
        }
    }

    @Override
    public int deleteAllTokensByExpiryAndRefreshable(long expiry, boolean refreshable) {
        try {
            // Expiry and flag are handed to the DAO unchanged; which rows match is decided there,
            // and its count is returned.
            return accessTokensDao.deleteAllTokensByExpiryAndRefreshable(expiry, refreshable);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete tokens by expiry " + expiry + " and refreshable=" + refreshable, e);
        }
    }

    //------------------------------------------------------ private utility methods

    private DbToken tokenToDbToken(Token token) {
        return tokenMapper.tokenToDbToken(token);
    }

    private Token dbTokenToToken(DbToken token) {
        return tokenMapper.dbTokenToToken(token);
    }

    //------------------------------------------------------ Backupable implementation

    @Override
    public String backupKey() {
        // This key names the tokens section in a backup.
        return "tokens";
    }

    @Override
    public List exportContent() {
        try {
            // The mapping matches getTokensByOwner but has no filter. An empty table gives an
            // empty list.
            List<DbToken> allTokens = accessTokensDao.getAllTokens();
            return allTokens.stream().map(this::dbTokenToToken).collect(Collectors.toList());
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to export tokens data", e);
        }
    }

    @Override
    public void importContent(List content) {
        try {
            // All tokens are deleted before the imported ones are inserted with their ids kept.
            // The cache invalidation event is published whether or not the inserts succeed, so
            // cached tokens cannot outlive the replaced rows.
            accessTokensDao.deleteAllTokens();
            // The raw list is treated as tokens without a check. Its elements are expected to be
            // the TokenImpl instances named by type().
            List<Token> tokens = content;
            for (Token token : tokens) {
                // The DAO insert is called directly, so imported tokens keep their ids, which the
                // service's own createToken would refuse.
                accessTokensDao.createToken(tokenToDbToken(token));
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to import tokens data", e);
        } finally {
            // Evict cache
            publisher.publishEvent(new InvalidateTokensCache());
        }
    }

    @Override
    public TypeReference type() {
        // The anonymous subclass keeps List<TokenImpl> at runtime, so a Jackson reader can build
        // concrete TokenImpl elements for importContent.
        return new TypeReference<List<TokenImpl>>() {
        };
    }
}
