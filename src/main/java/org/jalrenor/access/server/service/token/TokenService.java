/*
 * Declares the token operations: issuing or refreshing tokens from a request model or a TokenSpec,
 * and revoking them by id or by token value. It also deletes tokens by ids, username or username
 * and scope, and looks them up by id, owner, subject, reference, refresh token, filters or
 * cursor-paged search.
 */
package org.jalrenor.access.server.service.token;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenSearchFilters;
import org.jalrenor.access.server.model.TokensWithPaging;

/**
 * Access tokens: creation and refresh (grants client_credentials and refresh_token), revocation, lookup and search.
 */
public interface TokenService {

    /**
     * The request model's toTokenSpec builds the spec from the subject, the issuer as owner, the
     * space-split scope and audience, the expiry and the remaining fields.
     */
    TokenResponseModel createOrRefreshToken(TokenRequestEntityModel tokenRequestModel, boolean allowNonServiceAdmin);

    TokenResponseModel createOrRefreshUserToken(TokenRequestEntityModel tokenRequestModel);

    CreatedSignedToken createToken(@Nonnull TokenSpec tokenSpec, boolean allowNonServiceAdmin);

    /**
     * This overload takes no allowNonServiceAdmin flag, unlike the one above.
     */
    CreatedSignedToken createToken(@Nonnull TokenSpec tokenSpec);

    /**
     * Needs both the refresh token value and a TokenSpec for the token to issue.
     */
    CreatedSignedToken refreshToken(@Nonnull String refreshToken, @Nonnull TokenSpec tokenSpec, boolean allowNonServiceAdmin);

    void revokeUserTokenById(@Nonnull String tokenId, boolean isRevokeByMe);

    void revokeTokenById(@Nonnull String tokenId, boolean isRevokeByMe);

    String revokeAccessOrReferenceToken(@Nonnull String tokenValue);

    void deleteTokensByIds(Collection<String> tokenIds);

    void revokeToken(String tokenValue);

    void assertRevocableToken(Token token);

    boolean tokenExists(@Nonnull String tokenId);

    /**
     * Annotated non-null, so an absent token comes back as an empty Optional rather than null.
     */
    @Nonnull
    Optional<Token> getTokenByReference(@Nonnull String referenceToken);

    @Nonnull
    List<Token> getTokensByOwner(@Nonnull String owner);

    @Nonnull
    List<Token> getTokensWithFilters(TokenSearchFilters searchFilters);

    Optional<Token> getTokenByRefreshToken(@Nonnull String refreshToken);

    @Nonnull
    List<Token> getTokensBySubject(@Nonnull String subject);

    @Nonnull
    Optional<Token> getUserTokenById(@Nonnull String tokenId);

    @Nonnull
    Optional<Token> getTokenById(@Nonnull String tokenId);

    void deleteTokensByUsername(@Nonnull String username);

    /**
     * With the filter's defaults, ordering is by the created column, newest first, and the first
     * page's cursor has created set to 0.
     */
    TokensWithPaging searchUserTokensWithCursor(TokenSearchFilter searchFilter);

    void deleteTokensUsernameAndScope(@Nonnull String username, @Nonnull String scope);

    /**
     * Builds the token from an existing Token plus an issue time in milliseconds, an id, an
     * extension and a set of flags.
     */
    Token createToken(Token token, long issueAtInMillis, String tokenId, String tokenExtension, boolean isTokenRefreshable, boolean shouldIncludeReference, boolean skipSimultaneousLoginCheck, boolean isImpersonatedTenantToken);

    void revokeTokensBySubjectDbPatternAndUsername(String subjectDbPattern, String optionalUsername);

    List<Token> getTokensBySubjectDbPatternAndUsername(String subjectDbPattern, String optionalUsername);

    TokenResponseModel createIdentityToken(String description);

    List<Token> getTokensByID(List<String> tokenIds);

}
