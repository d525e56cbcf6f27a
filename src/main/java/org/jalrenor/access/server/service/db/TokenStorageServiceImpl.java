/*
 * Stores and reads access tokens through AccessTokensDao, with TokenMapper converting between the
 * Token model and the DbToken row in both directions. Each DAO call is wrapped so that a
 * SQLException reaches the caller as an AccessStorageException. The one exception is the last-used
 * update, which only logs the failure. The class also takes part in backup under the key "tokens".
 * Export drops tokens with a service subject. Import clears the table, re-inserts the given tokens
 * and then publishes InvalidateTokensCache. Last-used writes are throttled to one per minute per
 * token.
 */
package org.jalrenor.access.server.service.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.db.dao.AccessTokensDao;
import org.jalrenor.access.server.db.entity.DbToken;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.model.TokenPayloadImpl;
import org.jalrenor.access.server.model.mapping.type.TokenMapper;
import org.jalrenor.access.server.service.auth.InvalidateTokensCache;
import org.jalrenor.access.server.service.backup.Backupable;
import org.jalrenor.access.server.service.token.ColumnOrder;
import org.jalrenor.access.server.service.token.TokenSearchFilter;
import org.jalrenor.access.token.TokenType;
import org.jalrenor.access.util.InternalTokensUtils;
import org.jalrenor.access.util.TokenScopeUtils;
import org.jalrenor.common.ClockUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Spring service bean that serves both as the token store and as a Backupable whose content is a
 * list of tokens.
 */
@Slf4j
@Service
public class TokenStorageServiceImpl implements TokenStorageService, Backupable<List<Token>> {

    /**
     * Shared error message for the three pattern and subject-pattern searches, which give no
     * further detail.
     */
    private static final String FAILED_TO_RETRIEVE_TOKENS = "failed to retrieve tokens";
    /**
     * Last-used resolution of 60000 ms; a token used again within this span since its recorded
     * last use causes no write.
     */
    private static final long LAST_USED_RESOLUTION_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private final AccessTokensDao accessTokensDao;
    private final ApplicationEventPublisher publisher;
    private final TokenMapper tokenMapper;

    @Autowired
    public TokenStorageServiceImpl(AccessTokensDao accessTokensDao, TokenMapper tokenMapper,
            ApplicationEventPublisher publisher) {
        this.accessTokensDao = accessTokensDao;
        this.tokenMapper = tokenMapper;
        this.publisher = publisher;
    }

    @Nonnull
    @Override
    public Token createToken(@Nonnull Token token, long issuedAtInMillis, String id) {
        // The value returned is the rebuilt token, not the argument, so callers must use the
        // result to see the assigned id, issue time and persistent flag.
        try {
            // Rebuild the token so that it and its payload carry the given id and issue time
            token =
                    TokenImpl.buildFrom(token).id(id)
                            .payload(TokenPayloadImpl.buildFrom(token.getPayload())
                                    .tokenId(id)
                                    .issuedAt(issuedAtInMillis)
                                    .build())
                            .created(issuedAtInMillis)
                            .persistent(true)
                            .build();
            // The rebuilt token is inserted, so the stored row carries the same id and created
            // time as the returned object.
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
            // An empty Optional from the DAO stays empty; a found row is converted through
            // TokenMapper.
            return dbToken.map(this::dbTokenToToken);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to find token by id '" + id + "'", e);
        }
    }

    @Nonnull
    @Override
    public Collection<Token> findTokenByIds(@Nonnull Collection<String> ids) {
        try {
            Collection<DbToken> dbTokens = accessTokensDao.findTokenByIds(ids);
            // One Token is produced per row the DAO returns, in the DAO's order, and the result is
            // an unmodifiable list.
            return dbTokens.stream().map(this::dbTokenToToken).toList();
        } catch (SQLException e) {
            // The error message lists every requested id joined by commas.
            throw new AccessStorageException("Failed to find token by ids '" + StringUtils.join(ids, ",") + "'", e);
        }
    }

    @Nonnull
    @Override
    public Optional<Token> findTokenByReference(@Nonnull String referenceToken) {
        try {
            Optional<DbToken> dbToken = accessTokensDao.findTokenByReferenceToken(referenceToken);
            return dbToken.map(this::dbTokenToToken);
        } catch (SQLException | IllegalStateException e) {
            throw new AccessStorageException("Failed to find token by reference", e);
        }
    }

    @Nonnull
    @Override
    public Optional<Token> findTokenByRefreshTokenHash(@Nonnull String hashedRefreshToken) {
        try {
            Optional<DbToken> dbToken = accessTokensDao.findTokenByRefreshTokenHash(hashedRefreshToken);
            return dbToken.map(this::dbTokenToToken);
        } catch (SQLException e) {
            throw new AccessStorageException("Failed to find token by refresh token", e);
        }
    }

    @Override
    public boolean deleteTokenById(@Nonnull String tokenId) {
        try {
            // The DAO's boolean is passed straight through as the deleted-or-not result.
            return accessTokensDao.deleteToken(tokenId);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete token '" + tokenId + "'", e);
        }
    }

    @Nonnull
    @Override
    public List<Token> getTokensByOwners(Set<String> owners) {
        try {
            // Every token is loaded and then filtered in memory, so the cost grows with the whole
            // table, not with the number of owners.
            List<DbToken> allDbTokens = accessTokensDao.getAllTokens();
            return allDbTokens.stream().filter(dbToken -> isOwnersContainTokenOwner(owners, dbToken.getOwner()))
                    .map(this::dbTokenToToken).toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not get tokens for owners '" + owners + "'", e);
        }
    }

    @Override
    public Map<String, List<Token>> getUserTokensAboutToExpire(long expireThreshold, long expirationWindow) {
        // The query window ends at threshold plus window; for example, threshold 1000 and window
        // 500 give a deadline of 1500.
        long expireDeadline = expireThreshold + expirationWindow;
        try {
            // Tokens with a blank username and tokens matched as internal are dropped. The rest
            // are grouped by username, so users with no remaining tokens have no key in the map.
            return accessTokensDao.findAllNonSessionTokensAboutToExpire(expireThreshold, expireDeadline).stream()
                    .map(this::dbTokenToToken).filter(token -> !org.apache.commons.lang3.StringUtils.isBlank(token.getUsername()) &&
                            InternalTokensUtils.isNotInternalTokenFilter.test(token))
                    .collect(Collectors.groupingBy(Token::getUsername));
        } catch (SQLException e) {
            throw new AccessStorageException("Could not collect tokens about to expire between" + expireThreshold
                    + " and " + expireDeadline + " ", e);
        }
    }

    @Override
    public int deleteAllTokensByExpiryAndRefreshable(long expiry, boolean refreshable) {
        try {
            // Returns the DAO's count of deleted rows.
            return accessTokensDao.deleteAllTokensByExpiryAndRefreshable(expiry, refreshable);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete tokens by expiry " + expiry + " and refreshable="
                    + refreshable, e);
        }
    }

    @Override
    public List<Token> findAllTokens() {
        try {
            // Converts every stored token. This also feeds exportContent, which filters the result
            // afterwards.
            List<DbToken> allTokens = accessTokensDao.getAllTokens();
            return allTokens.stream().map(this::dbTokenToToken).toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to export tokens data", e);
        }
    }

    @Override
    public List<Token> getAllTokensBatch(String cursor, long limit, boolean descendingOrder) {
        try {
            // Cursor, limit and direction go to the DAO unchanged; paging depends on the cursor
            // the caller passes back.
            List<DbToken> batch = accessTokensDao.getAllTokensBatch(cursor, limit, descendingOrder);
            return batch.stream().map(this::dbTokenToToken).toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not fetch batch of tokens", e);
        }
    }

    @Override
    public List<Token> findTokensBySubject(String subject) {
        try {
            List<DbToken> tokens = accessTokensDao.findTokensBySubject(subject);
            return tokens.stream().map(this::dbTokenToToken).toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to export tokens with subject " + subject, e);
        }
    }

    @Override
    public int deleteTokensByUsername(String username) {
        try {
            return accessTokensDao.deleteAllTokensByUsername(username);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete tokens by user: '" + username + "'", e);
        }
    }

    @Override
    public List<Token> findTokensWithFilters(String username, String description, Boolean refreshable, String tokenId,
                                             ColumnOrder orderBy, boolean descendingOrder, List<String> projectKeys) {
        try {
            // orderBy is dereferenced before the try block's DAO call runs, so a null orderBy
            // raises a NullPointerException that is not wrapped.
            return accessTokensDao.findTokensWithFilters(username, description, refreshable, tokenId, orderBy.getValue(), descendingOrder, projectKeys)
                    .stream().map(this::dbTokenToToken).toList();
        } catch (SQLException e) {
            // The format places the exception first and labels username as subject; projectKeys,
            // tokenId and ordering are not in the message.
            throw new AccessStorageException(String.format("Could search for tokens with filters: ex [%s] subject [%s] description [%s] refreshable [%b] ", e, username, description, refreshable), e);
        }
    }

    @Override
    public int deleteTokensByUsernameAndScope(String username, String scope) {
        try {
            // The scope is normalized with hashScopeIfNeeded before the query, so callers pass the
            // raw scope; the error message also shows the raw form.
            String normalizedScope = TokenScopeUtils.hashScopeIfNeeded(scope);
            return accessTokensDao.deleteAllTokensByUsernameAndScope(username, normalizedScope);
        } catch (SQLException e) {
            throw new AccessStorageException("Could not delete tokens by user: '" + username + "' and scope " + scope, e);
        }
    }

    @Override
    public List<Token> searchRevocableTokensByPattern(TokenSearchFilter searchFilter, long revocableExpiryThresholdMillis) {
        try {
            // The filter's order-by, cursor and limit are unpacked into separate DAO arguments.
            // The filter's order-by and cursor must be non-null, and tokens are kept or dropped
            // according to revocableExpiryThresholdMillis.
            return accessTokensDao.searchRevocableTokensByPattern(
                    searchFilter.getPattern(),
                    searchFilter.getOrderBy().getOrderByCol().getValue(),
                    searchFilter.getCursor().getOrderByColVal(),
                    searchFilter.getOrderBy().isDescendingOrder(),
                    searchFilter.getCursor().getCreated(),
                    searchFilter.getLimit(),
                    revocableExpiryThresholdMillis
            ).stream().map(this::dbTokenToToken).toList();
        } catch (SQLException e) {
            throw new AccessStorageException(FAILED_TO_RETRIEVE_TOKENS, e);
        }
    }

    @Override
    public List<Token> searchUserTokensByPattern(TokenSearchFilter searchFilter) {
        try {
            // Same unpacking as the revocable search, but without an expiry threshold.
            return accessTokensDao.searchUserTokensByPattern(
                    searchFilter.getPattern(),
                    searchFilter.getOrderBy().getOrderByCol().getValue(),
                    searchFilter.getCursor().getOrderByColVal(),
                    searchFilter.getOrderBy().isDescendingOrder(),
                    searchFilter.getCursor().getCreated(),
                    searchFilter.getLimit()
            ).stream().map(this::dbTokenToToken).toList();
        } catch (SQLException e) {
            throw new AccessStorageException(FAILED_TO_RETRIEVE_TOKENS, e);
        }
    }

    @Override
    public List<Token> searchTokensBySubjectDbPatternAndUsername(String subjectDbPattern, String optionalUsername) {
        try {
            // optionalUsername is passed through as given; how a null username narrows the query
            // is decided by the DAO.
            return accessTokensDao.findTokensBySubjectDbPatternAndUsername(subjectDbPattern, optionalUsername).stream()
                    .map(this::dbTokenToToken)
                    .toList();
        } catch (SQLException e) {
            throw new AccessStorageException(FAILED_TO_RETRIEVE_TOKENS, e);
        }
    }

    @Override
    public int deleteTokensByIds(Collection<String> tokenIds) {
        try {
            // Returns the number of rows the DAO reports as deleted for the given ids.
            return accessTokensDao.deleteAllTokensByIds(tokenIds);
        } catch (SQLException e) {
            throw new AccessStorageException(String.format("Could not delete tokens by ids: '%s'", tokenIds), e);
        }
    }

    @Override
    public int deleteTokensByUsernameAndType(String username, String type) {
        try {
            return accessTokensDao.deleteAllTokensByUsernameAndType(username, type);
        } catch (SQLException e) {
            throw new AccessStorageException(String.format("Could not delete tokens by user: '%s' and type %s", username, type), e);
        }
    }

    private boolean isOwnersContainTokenOwner(Set<String> owners, String owner) {
        // An owner matches if the set holds it exactly or holds its any-service form from
        // ServiceId.serviceIdToAnyServiceId. An entry in that form therefore matches every owner
        // that maps to it.
        return owners.contains(owner) || owners.contains(ServiceId.serviceIdToAnyServiceId(owner));
    }

    @Override
    public List<Token> getTokensAboutToExpire(long expireThreshold, long expirationWindow) {
        // Same window as getUserTokensAboutToExpire, but only internal tokens are removed.
        // Blank-username tokens stay, and the result is a flat list.
        long expireDeadline = expireThreshold + expirationWindow;
        try {
            return accessTokensDao.findAllNonSessionTokensAboutToExpire(expireThreshold, expireDeadline).stream()
                    .map(this::dbTokenToToken)
                    .filter(InternalTokensUtils.isNotInternalTokenFilter)
                    .toList();
        } catch (SQLException e) {
            throw new AccessStorageException("Could not collect tokens about to expire between " + expireThreshold
                    + " and " + expireDeadline, e);
        }
    }

    @Override
    public void updateLastUsedIfApplicable(Token token) {
        // Uses the token's own last-used value to decide whether a write is due.
        updateLastUsedIfApplicable(token.getId(), token.getLastUsed(), token.getSubject());
    }

    @Override
    public void updateLastUsedIfApplicable(String tokenId, long lastUsed, String subject) {
        long now = ClockUtils.epochMillis();
        // Example: if lastUsed is 30000 ms ago, the method returns without touching the database;
        // if it is 90000 ms ago, it goes on to the update.
        if (now - lastUsed < LAST_USED_RESOLUTION_MILLIS) {
            return;
        }
        try {
            // The stored value is compared too, so concurrent uses write it once per resolution.
            accessTokensDao.updateLastUsed(tokenId, now, now - LAST_USED_RESOLUTION_MILLIS);
        } catch (SQLException e) {
            // A failed write is only logged, with the message but no stack trace, so recording
            // usage never makes the caller's request fail.
            log.warn("Could not update the last use of token '{}' of '{}': {}", tokenId, subject, e.getMessage());
        }
    }

    private DbToken tokenToDbToken(Token token) {
        return tokenMapper.tokenToDbToken(token);
    }

    private Token dbTokenToToken(DbToken token) {
        // Every read path converts with the flag set to true.
        return tokenMapper.dbTokenToToken(token, true);
    }

    @Override
    public String backupKey() {
        // Key under which this content is stored in and matched from a backup.
        return "tokens";
    }

    @Override
    public List<Token> exportContent() {
        // Drops tokens whose subject TokenType.isServiceToken accepts. For example, 10 stored
        // tokens with 2 service subjects log 2 and return 8.
        List<Token> allTokens = findAllTokens();
        List<Token> exportTokens = filterServiceToken(allTokens);
        int filteredOutTokensCount = allTokens.size() - exportTokens.size();
        if (filteredOutTokensCount > 0) {
            log.info(
                    "Filtered out {} system tokens from export", filteredOutTokensCount);
        }
        return exportTokens;
    }

    @Override
    public void importContent(List<Token> content, boolean saas) {
        try {
            // The existing table is cleared before any insert, so an import replaces the stored
            // set instead of merging into it.
            accessTokensDao.deleteAllTokens();
            // Only SaaS imports are filtered, and they use the internal-token predicate, not the
            // service-subject check that export applies.
            List<Token> tokensToImport = saas ? filterServiceOrInternalScopeToken(content) : content;
            int filteredOutTokenCount = content.size() - tokensToImport.size();
            if (filteredOutTokenCount > 0) {
                log.info("Filtered out {} system tokens while importing", filteredOutTokenCount);
            }
            for (Token token : tokensToImport) {
                // Tokens are inserted as given and are not rebuilt as in createToken, so imported
                // ids and timestamps are kept.
                accessTokensDao.createToken(tokenToDbToken(token));
            }
        } catch (SQLException e) {
            throw new AccessStorageException("Unable to import tokens data", e);
        } finally {
            // Published whether or not the inserts succeed, so cached tokens do not outlive the
            // replaced set.
            publisher.publishEvent(new InvalidateTokensCache());
        }
    }

    @Override
    public TypeReference<List<TokenImpl>> type() {
        // The anonymous subclass keeps the generic List<TokenImpl> type at runtime, so backup data
        // can be read back as concrete TokenImpl objects.
        return new TypeReference<>() {
        };
    }

    private List<Token> filterServiceToken(List<Token> content) {
        // Keeps only tokens whose subject is not a service token; used by export.
        return content.stream().filter(token -> !TokenType.isServiceToken(token.getSubject())).toList();
    }

    private List<Token> filterServiceOrInternalScopeToken(List<Token> content) {
        // Keeps only tokens that pass InternalTokensUtils.isNotInternalTokenFilter; used by SaaS
        // import.
        return content.stream().filter(InternalTokensUtils.isNotInternalTokenFilter).toList();
    }
}
