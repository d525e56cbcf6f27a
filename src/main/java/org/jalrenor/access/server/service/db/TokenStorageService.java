package org.jalrenor.access.server.service.db;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.token.ColumnOrder;
import org.jalrenor.access.server.service.token.TokenSearchFilter;

/**
 * Storage contract for tokens. Single-key lookups return Optional rather than null, while the
 * batch and search methods return collections.
 */
public interface TokenStorageService {

    @Nonnull
    Token createToken(@Nonnull Token token, long issuedAtInMillis, String id);

    // Find the token by token id.
    @Nonnull
    Optional<Token> findTokenById(@Nonnull String id);

    // Find tokens by token ids in batches.
    Collection<Token> findTokenByIds(@Nonnull Collection<String> ids);

    // Find the token by token reference.
    @Nonnull
    Optional<Token> findTokenByReference(@Nonnull String reference);

    // Find the refreshable token by refresh token hash.
    @Nonnull
    Optional<Token> findTokenByRefreshTokenHash(@Nonnull String refreshTokenHash);

    // Delete the token by token id.
    boolean deleteTokenById(@Nonnull String id);

    @Nonnull
    List<Token> getTokensByOwners(Set<String> owners);

    Map<String, List<Token>> getUserTokensAboutToExpire(long expireThreshold, long expirationWindow);

    int deleteAllTokensByExpiryAndRefreshable(long expiry, boolean refreshable);

    List<Token> findAllTokens();

    List<Token> getAllTokensBatch(String cursor, long limit, boolean descendingOrder);

    List<Token> findTokensBySubject(String subject);

    /**
     * refreshable is a boxed Boolean, so it may be passed as null, unlike the primitive
     * descendingOrder.
     */
    List<Token> findTokensWithFilters(String username, String description, Boolean refreshable, String tokenId, ColumnOrder orderBy, boolean descendingOrder, List<String> projectKeys);

    int deleteTokensByUsername(String username);

    int deleteTokensByUsernameAndScope(String username, String scope);

    int deleteTokensByUsernameAndType(String username, String tokenType);

    List<Token> searchUserTokensByPattern(TokenSearchFilter filter);

    List<Token> searchRevocableTokensByPattern(TokenSearchFilter filter, long expiry);

    List<Token> searchTokensBySubjectDbPatternAndUsername(String subjectDbPattern, String issuerUsername);

    int deleteTokensByIds(Collection<String> tokenIds);

    /**
     * The non-session tokens that expire within the window after the threshold.
     */
    List<Token> getTokensAboutToExpire(long expireThreshold, long expirationWindow);

    /**
     * Records that the token was used now, unless its last use was recorded less than a minute ago.
     */
    void updateLastUsedIfApplicable(Token token);

    void updateLastUsedIfApplicable(String tokenId, long lastUsed, String subject);

}
