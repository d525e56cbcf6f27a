/*
 * Authenticates callers and stores the resulting principal in a PrincipalHolder. Username/password
 * logins are checked against stored users. When no such user exists, the password is tried as an
 * access token instead. Authorization headers go through processAuthSymbol, which dispatches to
 * bearer, server-bypass or basic handling. Token checks build a verify context from the current
 * configuration and certificates, then delegate to a TokenVerificationManager backed by a Guava
 * cache. With multi-tenancy that cache is built once at startup; otherwise it is built from a
 * token-cache configuration callback. Every successful path ends in login, which may check the
 * token audience before storing the principal; logout resets the holder to anonymous.
 */
package org.jalrenor.access.server.service.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableSet;
import com.nimbusds.jose.util.Base64URL;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.nio.CharBuffer;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.internal.guava.Sets;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigTokenCache;
import org.jalrenor.access.server.config.mapping.AccessConfigurationImpl;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.exception.UserDisabledException;
import org.jalrenor.access.server.exception.UserInvitedException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.mapping.event.PostImportEntityEvent;
import org.jalrenor.access.server.model.mapping.type.TokenPayloadMapper;
import org.jalrenor.access.server.security.authentication.GrantedAuthoritiesResolver;
import org.jalrenor.access.server.security.authentication.GrantedAuthorityRole;
import org.jalrenor.access.server.security.authentication.SecurityContextUtils;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.security.policy.LockingPolicy;
import org.jalrenor.access.server.security.policy.UserLockingPolicy;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.auth.model.AnonymousPrincipal;
import org.jalrenor.access.server.service.auth.model.EndpointAuthContext;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.auth.model.UsernamePrincipal;
import org.jalrenor.access.server.service.cache.TenantAwareCache;
import org.jalrenor.access.server.service.certificate.CentralAccessCertificateService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;
import org.jalrenor.access.server.service.configuration.TokenCacheConfigSpec;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.token.AccessReferenceTokenPayloadImpl;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.ReferenceToken;
import org.jalrenor.access.token.verifier.BackOfficeTokenVerifyContext;
import org.jalrenor.access.token.verifier.ServerTokenVerifyContext;
import org.jalrenor.access.token.verifier.TokenAudienceVerifier;
import org.jalrenor.access.token.verifier.TokenCachedContext;
import org.jalrenor.access.token.verifier.TokenVerificationManager;
import org.jalrenor.access.token.verifier.TokenVerifyContext;
import org.jalrenor.access.token.verifier.VerifyOption;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.access.util.CredsUtils;
import org.jalrenor.access.util.SecurityUtils;
import org.jalrenor.access.util.TokenScopeUtils;
import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AuthenticationServiceImpl implements AuthenticationService {

    /**
     * Built once from the builder's defaults and passed by the three-argument processAuthSymbol,
     * so callers without an endpoint context get those defaults.
     */
    private static final EndpointAuthContext DEFAULT_AUTH_CONTEXT = EndpointAuthContext.builder().build();
    /**
     * MapStruct mapper used by getTokenByReference to rebuild a reference-token payload from a
     * stored token.
     */
    private final TokenPayloadMapper tokenPayloadMapper = Mappers.getMapper(TokenPayloadMapper.class);
    private static final Logger log = LoggerFactory.getLogger(AuthenticationServiceImpl.class);

    /**
     * The trailing space belongs to the prefix, so substring(BEARER.length()) removes both the
     * scheme and the space and leaves only the token value.
     */
    private static final String BEARER = "Bearer ";
    private static final String BASIC = "Basic ";

    private final PrincipalHolder principalHolder;
    private final UserStorageService userStorageService;
    private final TokenStorageService tokenStorageService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final HashEncoderService hashEncoderService;
    private final GrantedAuthoritiesResolver grantedAuthoritiesResolver;
    private final MultiTenantService multiTenantService;
    /**
     * Filled by setLockingPolicies rather than the constructor. assertNotLocked reads this list,
     * while success and failure notifications go to userLockingPolicies.
     */
    private List<LockingPolicy> lockingPolicies;
    private final List<UserLockingPolicy> userLockingPolicies;
    private final CustomDataScopeResolverImpl customDataScopeResolver;
    private CertificateService certificateService;
    /**
     * Both managers are replaced rather than mutated whenever their cache is rebuilt, so a rebuild
     * drops every cached verification result.
     */
    private TokenVerificationManager tokenVerificationManager;
    private TokenVerificationManager backOfficeTokenVerificationManager;
    /**
     * Filled lazily by getTrustedCertificate. While the central certificate service returns
     * nothing, it stays null and the lookup is repeated on the next call.
     */
    private Certificate centralAccessCertificate;
    /**
     * Kept here as well as inside tokenVerificationManager so that handleInvalidateCache can clear
     * it directly.
     */
    private TenantAwareCache<TokenCachedContext, TokenVerifyResult> tokensCache;
    /**
     * Read once at construction and used only when multi-tenancy is enabled. In single-tenant mode
     * the cache limits come from the access configuration instead.
     */
    private final TokenCacheConfigSpec tokenCacheConfigSpec;
    private final CentralAccessCertificateService centralAccessCertificateService;

    @Autowired
    public AuthenticationServiceImpl(PrincipalHolder principalHolder,
                                     UserStorageService userStorageService,
                                     TokenStorageService tokenStorageService,
                                     AccessNodeIdProvider accessNodeIdProvider,
                                     InternalConfigurationServicePool internalConfigurationServicePool,
                                     HashEncoderService hashEncoderService,
                                     List<UserLockingPolicy> userLockingPolicies,
                                     GrantedAuthoritiesResolver grantedAuthoritiesResolver,
                                     MultiTenantService multiTenantService,
                                     CustomDataScopeResolverImpl customDataScopeResolver,
                                     SystemConfiguration systemConfiguration,
                                     CentralAccessCertificateService centralAccessCertificateService) {
        this.principalHolder = principalHolder;
        this.userStorageService = userStorageService;
        this.tokenStorageService = tokenStorageService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.hashEncoderService = hashEncoderService;
        this.userLockingPolicies = userLockingPolicies;
        this.grantedAuthoritiesResolver = grantedAuthoritiesResolver;
        this.multiTenantService = multiTenantService;
        this.customDataScopeResolver = customDataScopeResolver;
        // Only the token cache settings are kept from the system configuration; the object itself
        // is not stored.
        this.tokenCacheConfigSpec = systemConfiguration.getTokenCacheConfigSpec();
        this.centralAccessCertificateService = centralAccessCertificateService;
    }

    /**
     * Runs after all injection, setters included. With multi-tenancy, sizes and expiry come from
     * the startup system configuration. Otherwise both caches are built by the callback registered
     * with the configuration pool.
     */
    @PostConstruct
    public void postConstruct() {
        if (multiTenantService.isEnabled()) {
            initTokenCache(tokenCacheConfigSpec.getTokenCacheMaximumSize(), tokenCacheConfigSpec.getTokenCacheExpireAfterWrite());
            initBackOfficeTokenCache(tokenCacheConfigSpec.getTokenBackOfficeCacheMaximumSize(), tokenCacheConfigSpec.getTokenBackOfficeCacheExpireAfterWrite());
        } else {
            registerForAccessConfigChanges();
        }
    }

    /**
     * Each change to the token-cache key rebuilds both managers. The user-token cache uses
     * token.cache and the back-office cache uses token.backOffice.cache. Results cached under the
     * old settings are discarded.
     */
    private void registerForAccessConfigChanges() {
        internalConfigurationServicePool.registerAndExecute(AccessConfigurationKey.tokenCache, changes -> {
            ConfigTokenCache configTokenCache = changes.getNewConfiguration().getToken().getCache();
            initTokenCache(configTokenCache.getMaximumSize(), configTokenCache.getExpireAfterWriteSeconds());
            ConfigTokenCache backOffice = changes.getNewConfiguration().getToken().getBackOffice().getCache();
            initBackOfficeTokenCache(backOffice.getMaximumSize(), backOffice.getExpireAfterWriteSeconds());
        });
    }

    /**
     * This is a plain Guava cache that is not tenant-aware. Entries expire the given number of
     * seconds after being written and are evicted once the count passes cacheMaxSize. For example,
     * 1000 and 300 keep at most 1000 results for five minutes each.
     */
    private void initBackOfficeTokenCache(long cacheMaxSize, long cacheExpireAfterWrite) {

        Cache<TokenCachedContext, TokenVerifyResult> backOfficeTokenCache = CacheBuilder.newBuilder()
                .expireAfterWrite(cacheExpireAfterWrite, TimeUnit.SECONDS)
                .maximumSize(cacheMaxSize)
                .build();
        backOfficeTokenVerificationManager = new TokenVerificationManager(backOfficeTokenCache);
    }

    /**
     * The lambda builds a new Guava cache with these limits each time TenantAwareCache asks for
     * one, rather than handing out a single shared instance.
     */
    private void initTokenCache(long cacheMaxSize, long cacheExpireAfterWrite) {

        this.tokensCache = new TenantAwareCache<>(multiTenantService, () ->
                CacheBuilder.newBuilder()
                        .expireAfterWrite(cacheExpireAfterWrite, TimeUnit.SECONDS)
                        .maximumSize(cacheMaxSize)
                        .build());
        tokenVerificationManager = new TokenVerificationManager(tokensCache);
    }

    /**
     * Only imports of the "tokens" entity type clear the user-token cache, so results cached for
     * replaced tokens are not reused. The back-office cache is left as it is.
     */
    @EventListener(PostImportEntityEvent.class)
    public void handleInvalidateCache(PostImportEntityEvent event) {
        if ("tokens".equals(event.getEntityType())) {
            log.debug("Received post import event for entity type '{}'", event.getEntityType());
            tokensCache.invalidateAll();
        }
    }

    @Nonnull
    @Override
    public Principal getLoggedInPrincipal() {
        return principalHolder.get();
    }

    /**
     * The token context has the {@code applied-permissions/user} scope, or the {@code member-of-groups:*} scope.
     *
     * @return true if applied permissions for users should be applied
     */
    @Override
    public boolean userPermissionsApply() {
        Principal principal = principalHolder.get();
        // Anonymous is ruled out first because the cast below assumes every other principal is an
        // AccessPrincipal.
        if (principal instanceof AnonymousPrincipal) {
            return false;
        }
        if (((AccessPrincipal) principal).getEffectiveScopes().stream().noneMatch(this::isAppliedPermissionsUser)) {
            log.debug("token authentication does not contain '{}' scope", "applied-permissions/user");
            return false;
        }
        return true;
    }

    // treat the `member-of-groups:*` scope as `applied-permissions/user`
    private boolean isAppliedPermissionsUser(String scope) {
        return "applied-permissions/user".equals(scope) || "member-of-groups:*".equals(scope);
    }

    /**
     * The groups scopes granted to the token context are translated into additional groups
     * in use for applied permission for users.
     *
     * @return additional groups encapsulated in the apply permissions for users JWT
     */
    @Override
    public Set<String> additionalGroups() {
        // Only a TokenPrincipal contributes groups; any other principal gets an empty immutable
        // set. Groups come from the token's own scope, not from the additional scopes. The result
        // is a fresh mutable set.
        Principal principal = principalHolder.get();
        if (principal instanceof TokenPrincipal) {
            TokenPrincipal typedPrincipal = (TokenPrincipal) principal;
            JwtAccessToken token = typedPrincipal.getAccessToken();
            HashSet<String> groups = Sets.newHashSet();
            groups.addAll(TokenScopeUtils.scopeToGroups(token.getScope()));
            return groups;
        }
        return Collections.emptySet();
    }


    /**
     * Defaults to checking the audience whenever the principal is a token principal.
     */
    @Override
    public void login(@Nonnull AccessPrincipal accessPrincipal) {
        login(accessPrincipal, false);
    }

    /**
     * The audience is checked before the holder is updated. A ForbiddenException therefore leaves
     * the previous principal in place. Non-token principals are stored without any check.
     */
    public void login(@Nonnull AccessPrincipal accessPrincipal, boolean skipAudienceValidation) {
        if (!skipAudienceValidation && accessPrincipal instanceof TokenPrincipal) {
            final TokenPrincipal tokenPrincipal = (TokenPrincipal) accessPrincipal;
            assertAccessIsInUserTokenAudience(tokenPrincipal);
        }
        principalHolder.set(accessPrincipal);
    }

    /**
     * Compares the token's audiences with this server's id, using an empty service-id mapping. If
     * nothing matches, it throws Forbidden with both values in the message.
     */
    private void assertAccessIsInUserTokenAudience(TokenPrincipal principal) {
        String matchingAudience = TokenAudienceVerifier.getMatchingAudience(
                principal.getAccessToken().getAudience(),
                accessNodeIdProvider.getAccessServerId(),
                Collections.emptyMap())
                .orElseThrow(() -> new ForbiddenException("Audience doesn't match. Required audience: " + accessNodeIdProvider.getAccessServerId() + " token audiences: " + principal.getAccessToken().getAudience()));

        log.trace("Found matching audience: {} matches {}", accessNodeIdProvider.getAccessServerId(), matchingAudience);
    }

    /**
     * processAuthSymbol calls this first, so a request that fails or skips authentication is left
     * anonymous rather than holding an earlier principal.
     */
    public void logout() {
        principalHolder.set(AnonymousPrincipal.ANONYMOUS_PRINCIPAL);
    }

    /**
     * A stored user is tried first, and failures on that path propagate unchanged. Otherwise the
     * password is verified as a token whose subject must equal the username exactly. For example,
     * username "ci" with a token for a different subject is rejected. Only an Unauthorized from
     * the token path triggers the dummy check and the generic message.
     */
    @Nonnull
    public AccessPrincipal authenticate(@Nonnull String username, @Nonnull String pass,
                                        @Nonnull String remoteAddress,
                                        @Nullable String originUsername,
                                        @Nullable String originUserIpAddress, boolean isLogin) {
        Optional<User> user = findUserByUsername(username);
        if (user.isPresent()) {
            return authenticateForUser(user.get(), pass, remoteAddress, originUsername, originUserIpAddress, isLogin);
        }
        try {
            String tokenValue = CharBuffer.wrap(pass).toString();
            return authenticate(tokenValue, username, originUsername, originUserIpAddress);
        } catch (UnauthorizedException e) {
            //For time based side channels
            fakeAuthenticate(username, pass, remoteAddress, originUsername, originUserIpAddress);
            // The message names only the username, so a missing user and a bad token look the same
            // to the caller. The cause is logged at debug only.
            String message = "Invalid credentials for user: '" + username + "'";
            log.debug(message, e);
            throw new UnauthorizedException(message);
        }
    }

    /**
     * The name is trimmed and lower-cased before lookup, so " Admin " finds "admin". A storage
     * failure becomes Unauthorized; because this runs outside authenticate's try block, the token
     * fallback is skipped.
     */
    @Nonnull
    private Optional<User> findUserByUsername(@Nonnull String username) {
        try {
            return userStorageService.findUserByUsername(username.trim().toLowerCase());
        } catch (AccessStorageException e) {
            log.debug("Failed to get user `{}`", username, e);
            throw new UnauthorizedException("Invalid user `%s".formatted(username));
        }
    }

    /**
     * Reads the built-in disabled_password custom-data entry. Boolean.parseBoolean is true only
     * for "true" in any case; a missing entry is null and parses as false.
     */
    private boolean isPasswordDisabled(User user) {
        return Boolean.parseBoolean(
                user.getCustomData().toMapOfStrings().get(UsersUtil.BuiltInUserProperty.disabled_password.name())
        );
    }

    /**
     * Runs the same password path against a dummy user built from the username, with isLogin false
     * so locking policies are never notified. Only UnauthorizedException is swallowed.
     */
    void fakeAuthenticate(@Nonnull String username, @Nonnull String pass,
                          @Nonnull String remoteAddress,
                          @Nullable String originUsername,
                          @Nullable String originUserIpAddress) {
        try {
            authenticateForUser(CredsUtils.getDummyUser(username), pass, remoteAddress, originUsername, originUserIpAddress, false);
        } catch (UnauthorizedException e) {
            log.trace("Unsuccessful authentication", e);
        }
    }

    /**
     * The anonymous user skips the password check but needs anonymous access enabled. For other
     * users, a disabled password is rejected before any hash comparison. Failed comparisons notify
     * the locking policies only when isLogin is true, while a success notifies them every time.
     */
    private AccessPrincipal authenticateForUser(User user, @Nonnull String pass, @Nonnull String remoteAddress,
                                                @Nullable String originUsername, @Nullable String originUserIpAddress, boolean isLogin) {
        String username = user.getUsername();
        log.trace("Authenticating user: '{}'", username);

        if (isAnonymousUser(user)) {
            assertAnonymousEnabled();
        } else {
            if (isPasswordDisabled(user)) {
                throw new UnauthorizedException("User password is disabled");
            }
            if (!hashEncoderService.matches(pass, user.getPassword())) {
                if (isLogin) {
                    // The lambda needs an effectively final variable, and user may be reassigned
                    // further down.
                    User finalUser = user;
                    userLockingPolicies.forEach(lockingPolicy -> lockingPolicy.invalidCredentials(finalUser));
                }
                throw new UnauthorizedException("Invalid credentials");
            }
        }

        // Status checks run only after the credentials matched, in the order disabled, locked,
        // invited. A wrong password therefore fails with Invalid credentials whatever the status.
        assertNotDisabled(user);
        assertNotLocked(user);
        assertNotInvited(user);

        log.debug("Remote address: {}", remoteAddress);

        // The plain password is known to be correct at this point, so a hash stored with a
        // non-default algorithm is re-encoded and persisted. A null stored password skips this
        // step.
        if (user.getPassword() != null && !hashEncoderService.isDefaultHashing(user.getPassword())) {
            log.debug("Hashing user {} password because not with default hash algorithm", username);
            user = UserImpl.buildFrom(user).password(hashEncoderService.encode(pass)).build();
            userStorageService.updateUser(user);
        }

        log.debug("The user: '{}' authenticated successfully", username);

        // Policies receive the user after any re-hash, which may be a new instance.
        User finalUser = user;
        userLockingPolicies.forEach(lockingPolicy -> lockingPolicy.loginSuccessful(finalUser));

        // Combines the user's own custom-data scopes with those from the user's groups.
        // ImmutableSet drops duplicates and keeps first-insertion order.
        ImmutableSet<String> scopes = ImmutableSet.<String>builder()
                .addAll(customDataScopeResolver.getUserCustomDataAsScopes(user))
                .addAll(customDataScopeResolver.getUserGroupsCustomDataAsEffectiveScopes(user))
                .build();
        return new UserPrincipal(accessNodeIdProvider.getAccessServerId(), user, scopes, originUsername, originUserIpAddress);
    }

    /**
     * Reads the live configuration on every call, so toggling anonymous access takes effect
     * immediately.
     */
    private void assertAnonymousEnabled() {
        if (!internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAnonymousAccessEnabled()) {
            throw new ForbiddenException("Anonymous access disabled");
        }
    }

    private boolean isNotAnonymousUser(User user) {
        return !isAnonymousUser(user);
    }

    /**
     * The anonymous user is recognised only by the exact, case-sensitive username "anonymous".
     */
    private boolean isAnonymousUser(User user) {
        return "anonymous".equals(user.getUsername());
    }

    /**
     * Each policy from setLockingPolicies is asked in turn and may throw on its own; the anonymous
     * user is exempt.
     */
    private void assertNotLocked(User user) {
        if (isNotAnonymousUser(user)) {
            lockingPolicies.forEach(lockingPolicy -> lockingPolicy.assertNotLocked(user));
        }
    }

    private void assertNotDisabled(User user) {
        if (isNotAnonymousUser(user) && user.getStatus() == UserStatus.DISABLED) {
            throw new UserDisabledException("User is " + UserStatus.DISABLED);
        }
    }

    private void assertNotInvited(User user) {
        if (isNotAnonymousUser(user) && user.getStatus() == UserStatus.INVITED) {
            throw new UserInvitedException("User is " + UserStatus.INVITED);
        }
    }

    /**
     * Checks existence only, without touching last-used. verifySignature and the single-tenant
     * bypass context use this check.
     */
    private Boolean isTokenPresent(JwtAccessToken accessToken) {
        return tokenStorageService.findTokenById(accessToken.getTokenId()).isPresent();
    }

    /**
     * Used by normal token verification. Besides checking existence, it records a use of the
     * stored token when the storage service considers that applicable.
     */
    private Boolean checkTokenPresentAndUpdateLastUsed(JwtAccessToken accessToken) {
        var tokenById = tokenStorageService.findTokenById(accessToken.getTokenId());

        if (tokenById.isPresent()) {
            var token = tokenById.get();
            tokenStorageService.updateLastUsedIfApplicable(token);
            return true;
        }

        return false;
    }

    /**
     * The token is looked up by the hashed form of the reference. On a miss, only the expiry goes
     * into the message, not the reference. The mapped payload keeps the raw reference and the
     * stored last-used time for updateLastUsedOfToken.
     */
    private JwtAccessToken getTokenByReference(String referenceToken) {
        ReferenceToken refTokenParsed = ReferenceToken.fromString(referenceToken);
        Optional<Token> token = tokenStorageService.findTokenByReference(refTokenParsed.getHashed());
        if (token.isEmpty()) {
            String errMsg = String.format("Didnt find token for reference token with expiry [%s]", refTokenParsed.getExpirySec());
            log.debug(errMsg);
            throw new NotFoundException(errMsg);
        }

        var dbToken = token.get();
        return tokenPayloadMapper.toAccessReferenceTokenPayload(dbToken.getPayload(), referenceToken, dbToken.getLastUsed());
    }

    /**
     * Only reference-token payloads carry a stored last-used time; other tokens are ignored here.
     */
    private void updateLastUsedOfToken(JwtAccessToken jwtAccessToken) {
        if (jwtAccessToken instanceof AccessReferenceTokenPayloadImpl referenceToken) {
            tokenStorageService.updateLastUsedIfApplicable(referenceToken.getTokenId(), referenceToken.getLastUsed(), referenceToken.getSubject());
        }
    }

    /**
     * Public entry point that allows no expiry grace and keeps audience validation on.
     */
    @Nonnull
    public AccessPrincipal authenticate(@Nonnull String tokenValue, @Nullable String subjectName, @Nullable String originUsername, @Nullable String originUserIpAddress) {
        return authenticate(tokenValue, subjectName, originUsername, originUserIpAddress, false, false);
    }

    /**
     * A null subjectName accepts any subject. Otherwise the token subject must equal it exactly,
     * checked only after successful verification. Additional scopes are resolved before that
     * comparison.
     */
    private AccessPrincipal authenticate(@Nonnull String tokenValue, @Nullable String subjectName, @Nullable String originUsername, @Nullable String originUserIpAddress, boolean allowTokenExpiryGraceTime, boolean skipAudienceValidation) {
        log.trace("Trying to authenticate using token. subjectName={}", subjectName);
        TokenVerifyResult result = verifyToken(tokenValue, allowTokenExpiryGraceTime, skipAudienceValidation);
        if (!result.isSuccessful()) {
            throw new UnauthorizedException("Invalid token, " + result.getReason());
        }
        final JwtAccessToken accessToken = result.getAccessToken();
        final String subject = accessToken.getSubject();
        final Set<String> additionalScopes = getAdditionalScopes(subject, accessToken);
        if (subjectName != null && !subjectName.equals(subject)) {
            throw new UnauthorizedException("Invalid token, given subject name and token subject do not match.");
        }
        log.debug("Token authenticated successfully. id={}, subject={}", accessToken.getTokenId(), subject);
        return new TokenPrincipal(accessToken, originUsername, originUserIpAddress, additionalScopes);
    }

    /**
     * Returns an empty set when the multi-tenant context is missing, the subject is null, or the
     * subject is not a user-token subject. An applied-permissions/user or member-of-groups:* scope
     * adds the named user's effective scopes; a missing user adds none. Custom data of groups
     * named in the token scope is added in every remaining case.
     */
    private Set<String> getAdditionalScopes(String subject, JwtAccessToken accessToken) {
        if (multiTenantService.isTenantContextUnavailableWhenMTEnabled() || subject == null || !SubjectFQN.isUserTokenSubject(subject)) {
            return Collections.emptySet();
        }
        Set<String> additionalScopes = new HashSet<>();
        if (accessToken.getScope().stream().anyMatch(this::isAppliedPermissionsUser)) {
            Optional<User> user = userStorageService.findUserByUsername(SubjectFQN.extractUsername(subject));
            // Note: additionalScopes is populated with user effective claims (custom data + groups)
            additionalScopes.addAll((user.map(this::getUserEffectiveScopes).orElse(Collections.emptyList())));
        }
        // Note: additionalScopes is populated with user groups effective claims (only custom data)
        additionalScopes.addAll(customDataScopeResolver.getGroupsCustomDataAsEffectiveScopes(TokenScopeUtils.scopeToGroups(accessToken.getScope())));
        return additionalScopes;
    }

    /**
     * Lists the user's own scopes before the group-derived ones and keeps duplicates; callers
     * deduplicate by adding them to a set.
     */
    private List<String> getUserEffectiveScopes(User user) {
        // Note: user effective claims are composed of user directly related custom data + custom data from groups this user belongs to
        return Stream.concat(customDataScopeResolver.getUserCustomDataAsScopes(user).stream(), customDataScopeResolver.getUserGroupsCustomDataAsEffectiveScopes(user).stream()).toList();
    }

    /**
     * A null audience later falls back to this server's id.
     */
    @Override
    public TokenVerifyResult verifyToken(String tokenValue) {
        return verifyToken(tokenValue, null);
    }

    private TokenVerifyResult verifyToken(String tokenValue, boolean allowTokenExpiryGraceTime, boolean skipAudienceValidation) {
        return verifyToken(tokenValue, null, allowTokenExpiryGraceTime, skipAudienceValidation);
    }

    /**
     * With multi-tenancy on and no tenant context, it rejects before reading any configuration.
     * The context is rebuilt from live configuration and certificates on every call. Grace is the
     * configured refresh expiry only when allowed: a value of 600 gives 600 seconds, otherwise 0.
     * Token-store callbacks check presence, update last-used and resolve references.
     */
    private TokenVerifyResult verifyToken(@Nonnull String tokenValue, ServiceId audienceServiceId,
                                          boolean allowTokenExpiryGraceTime, boolean skipAudienceValidation) {
        if (multiTenantService.isTenantContextUnavailableWhenMTEnabled()) {
            throw new UnauthorizedException("Multi Tenant enabled, Missing tenant context, can't verify token");
        }
        AccessInternalConfigurationService internalConfigurationService = internalConfigurationServicePool.getInternalConfigurationService();
        AccessConfiguration accessConfig = internalConfigurationService.getConfiguration();
        ServiceId serviceId = audienceServiceId == null ? accessNodeIdProvider.getAccessServerId() : audienceServiceId;
        long tokenRefreshGraceSeconds = allowTokenExpiryGraceTime ? accessConfig.getToken().getRefreshExpiry() : 0L;

        TokenVerifyContext tokenVerifyContext = new ServerTokenVerifyContext(
                serviceId,
                certificateService.getTrustedCertificates(),
                certificateService.getHybridTokenIssuerCertificate(),
                this::checkTokenPresentAndUpdateLastUsed,
                this::getTokenByReference,
                tokenRefreshGraceSeconds,
                skipAudienceValidation, accessConfig.getToken().getRevocation().getRevocableExpiryThreshold(),
                accessConfig.getFederation().getInbound().helperServiceIdMappingAsMap(),
                this::updateLastUsedOfToken,
                accessConfig.getToken().getAudienceInstanceVerifyDisabled());

        // The grace flag is passed to the manager as well as being folded into the grace seconds.
        return tokenVerificationManager.verify(tokenValue, tokenVerifyContext, allowTokenExpiryGraceTime);
    }

    /**
     * Uses a fixed context: this server as audience, no grace, no revocation threshold, no
     * federation mapping and a no-op last-used callback. The presence check does not update
     * last-used. Only the signature step runs, starting from an empty VerifyOption.
     */
    @Override
    public TokenVerifyResult verifySignature(@Nonnull JwtAccessToken accessToken) {
        TokenVerifyContext tokenVerifyContext = new ServerTokenVerifyContext(
                accessNodeIdProvider.getAccessServerId(),
                certificateService.getTrustedCertificates(),
                certificateService.getHybridTokenIssuerCertificate(),
                this::isTokenPresent,
                this::getTokenByReference,
                0L, false, 0L, Collections.emptyMap(), t -> {
        }, false);

        VerifyOption<TokenVerifyResult> verifierResult = VerifyOption.empty();

        return tokenVerificationManager.doVerifySignature(tokenVerifyContext, verifierResult, accessToken);
    }

    @Nonnull
    @Override
    public TokenVerifyResult verifyToken(@Nonnull String tokenValue, ServiceId audienceServiceId) {
        return verifyToken(tokenValue, audienceServiceId, false, false);
    }

    /**
     * Uses its own manager and cache. Trust is limited to configured key ids, and the issuer must
     * equal the configured back-office issuer.
     */
    @Nonnull
    @Override
    public TokenVerifyResult verifyBackOfficeToken(@Nonnull String tokenValue, ServiceId audienceServiceId) {
        TokenVerifyContext tokenVerifyContext = new BackOfficeTokenVerifyContext(
                audienceServiceId,
                getBackOfficeCertificate(),
                this::backOfficeTokenIssuerVerifier);

        return backOfficeTokenVerificationManager.verify(tokenValue, tokenVerifyContext, false);
    }

    /**
     * A skipped authorization or a blank header leaves the anonymous principal in place. Bearer
     * headers take the bypass path only on SaaS when the endpoint allows it. A Basic header is
     * accepted only when basicEnabled agrees; otherwise it falls through to the unsupported-method
     * error.
     */
    public void processAuthSymbol(String authHeader, String originatedUsername, String originatedUserAddress, EndpointAuthContext authContext) {
        logout();
        if (authContext.skipAuthorization()) {
            log.debug("Authorization is skipped...");
            return;
        }

        if (StringUtils.isNotBlank(authHeader)) {
            if (authHeader.startsWith(BEARER)) {
                if (internalConfigurationServicePool.getSystemConfiguration().getIsSaas() && authContext.allowServerAuthenticationBypass()) {
                    authenticateServerBypass(authHeader, originatedUsername, originatedUserAddress, authContext.skipAudienceValidation());
                } else {
                    authenticateBearer(authHeader, originatedUsername, originatedUserAddress, authContext);
                }
            } else if (authHeader.startsWith(BASIC) && basicEnabled(authContext)) {
                authenticateBasic();
            } else {
                // indexOf returns -1 when there is no space and 0 for a leading space; both fall
                // back to the full length. For example, "Digest realm=x" yields "Digest" and
                // "Token" yields "Token".
                int authMethodEnd = authHeader.indexOf(" ");
                authMethodEnd = authMethodEnd > 0 ? authMethodEnd : authHeader.length();
                String authMethod = authHeader.substring(0, authMethodEnd);
                throw new UnauthorizedException("Unsupported authentication method " + authMethod);
            }
        }
    }

    /**
     * Verifies the bearer token without the token cache, trusting the central access certificate.
     */
    private void authenticateServerBypass(String authHeader, String originatedUsername, String originatedUserAddress, boolean skipAudienceValidation) {
        final TokenVerifyContext tokenVerifyContext = getBypassTokenVerifyContext();
        final String tokenValue = authHeader.substring(BEARER.length());
        // verifyNoCache bypasses the token cache, so this path never reads or fills cached
        // results.
        final TokenVerifyResult tokenVerifyResult = tokenVerificationManager.verifyNoCache(tokenValue, tokenVerifyContext);
        if (!tokenVerifyResult.isSuccessful()) {
            throw new UnauthorizedException("Invalid token: " + tokenVerifyResult.getReasonFullMessage());
        }
        JwtAccessToken accessToken = tokenVerifyResult.getAccessToken();
        final Set<String> additionalScopes = getAdditionalScopes(accessToken.getSubject(), accessToken);
        final AccessPrincipal principal = new TokenPrincipal(accessToken, originatedUsername, originatedUserAddress, additionalScopes);
        // The audience is not checked when multi-tenancy is on or the endpoint skips it. Otherwise
        // the token audience must match this server's id.
        login(principal, multiTenantService.isEnabled() || skipAudienceValidation);
    }

    private TokenVerifyContext getBypassTokenVerifyContext() {
        if (multiTenantService.isEnabled()) {
            return getMultiTenantTokenVerifyContext();
        }
        return getSingleTenantTokenVerifyContext();
    }

    /**
     * Settings come from a newly constructed AccessConfigurationImpl, not the live configuration.
     * The token store is never consulted: presence always succeeds and reference lookup returns
     * null. Only the central certificate is trusted, with no hybrid issuer and no grace.
     */
    private TokenVerifyContext getMultiTenantTokenVerifyContext() {
        AccessConfiguration accessConfiguration = new AccessConfigurationImpl();
        return new ServerTokenVerifyContext(ServiceId.valueOf("jfac@000"),
                getTrustedCertificate(true),
                Optional.empty(),
                token -> true,
                token -> null,
                0L,
                false, accessConfiguration.getToken().getRevocation().getRevocableExpiryThreshold(),
                accessConfiguration.getFederation().getInbound().helperServiceIdMappingAsMap(),
                this::updateLastUsedOfToken, false);
    }

    /**
     * Uses the live configuration and trusts the central certificate plus the locally trusted
     * ones. The presence check does not update last-used, and no expiry grace is allowed.
     */
    private TokenVerifyContext getSingleTenantTokenVerifyContext() {
        AccessConfiguration accessConfiguration = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration();
        return new ServerTokenVerifyContext(
                accessNodeIdProvider.getAccessServerId(),
                getTrustedCertificate(false),
                certificateService.getHybridTokenIssuerCertificate(),
                this::isTokenPresent,
                this::getTokenByReference,
                0L, false, accessConfiguration.getToken().getRevocation().getRevocableExpiryThreshold(),
                accessConfiguration.getFederation().getInbound().helperServiceIdMappingAsMap(),
                this::updateLastUsedOfToken, accessConfiguration.getToken().getAudienceInstanceVerifyDisabled());
    }

    /**
     * The central certificate is kept in a field after the first successful lookup. The list
     * starts with it and adds the locally trusted certificates only when multi-tenancy is off.
     * With multi-tenancy on and no central certificate, the list is empty.
     */
    private List<Certificate> getTrustedCertificate(boolean isMtEnabled) {
        List<Certificate> certificates = new ArrayList<>();
        centralAccessCertificate = Optional.ofNullable(centralAccessCertificate).orElseGet(() -> centralAccessCertificateService.getAccessCentralCertificate().orElse(null));
        if (centralAccessCertificate != null) {
            certificates.add(centralAccessCertificate);
        }
        if (!isMtEnabled) {
            certificates.addAll(certificateService.getTrustedCertificates());
        }
        return certificates;
    }

    /**
     * The endpoint must support basic authentication. Each configured key is read from live
     * configuration, null values are ignored, and every remaining value must be Boolean true.
     * Values of [true, null] enable basic, [true, "yes"] disables it, and no keys at all enables
     * it.
     */
    private boolean basicEnabled(EndpointAuthContext authContext) {
        if (!authContext.basicSupported()) {
            return false;
        }
        AccessInternalConfigurationService internalConfigurationService = internalConfigurationServicePool.getInternalConfigurationService();
        return authContext
                .basicConfigurationKeys()
                .stream()
                .map(accessConfigurationKey -> accessConfigurationKey.getValue(internalConfigurationService))
                .filter(Objects::nonNull)
                .allMatch(featureFlag -> featureFlag instanceof Boolean isEnabled && isEnabled);
    }

    /**
     * Relies on the security context already holding the logged-in user. The principal gets at
     * most one scope and, not being a token principal, passes login without an audience check.
     */
    private void authenticateBasic() {
        LoginUser loggedInUser = SecurityContextUtils.getLoggedInUser();
        UsernamePrincipal principal = new UsernamePrincipal(
                accessNodeIdProvider.getAccessServerId(),
                loggedInUser.getUsername(),
                resolveUserScopes(loggedInUser).map(ImmutableSet::of).orElseGet(ImmutableSet::of)
        );
        login(principal);
    }

    /**
     * An admin role wins, then any non-transient user gets the user scope. A transient user with
     * groups dev and ops gets applied-permissions/groups:"dev,ops". A transient user without
     * groups gets no scope.
     */
    @Nonnull
    private Optional<String> resolveUserScopes(LoginUser loggedInUser) {
        Set<GrantedAuthority> grantedAuthorities = grantedAuthoritiesResolver.resolve(loggedInUser);
        if (grantedAuthorities.contains(GrantedAuthorityRole.ROLE_ADMIN)) {
            return Optional.of("applied-permissions/admin");
        }
        if (!loggedInUser.isTransientUser()) {
            return Optional.of("applied-permissions/user");
        }

        if (!CollectionUtils.isEmpty(loggedInUser.getGroups())) {
            return Optional.of("applied-permissions/groups:\"" + String.join(",", loggedInUser.getGroups()) + "\"");
        }
        return Optional.empty();
    }

    public void processAuthSymbol(String authHeader, String originatedUsername, String originatedUserAddress) {
        processAuthSymbol(authHeader, originatedUsername, originatedUserAddress, DEFAULT_AUTH_CONTEXT);
    }

    /**
     * The configured issuer id is read on every call, so a configuration change applies at once.
     */
    private Boolean backOfficeTokenIssuerVerifier(JwtAccessToken accessToken) {
        return accessToken.getIssuer().equals(
                internalConfigurationServicePool
                        .getInternalConfigurationService()
                        .getConfiguration()
                        .getToken()
                        .getBackOffice()
                        .getIssuerId());
    }

    /**
     * The endpoint's audience flag goes to both verification and login, so setting it skips both
     * checks. Expiry grace also comes from the endpoint context.
     */
    private void authenticateBearer(String authHeader, String originatedUsername, String originatedUserAddress, EndpointAuthContext authContext) {
        log.trace("Handling bearer authentication");
        final String tokenValue = authHeader.substring(BEARER.length());
        boolean skipAudienceValidation = authContext.skipAudienceValidation();
        AccessPrincipal principal = authenticate(tokenValue, null, originatedUsername, originatedUserAddress, authContext.allowExpiredTokenGrace(), skipAudienceValidation);
        login(principal, skipAudienceValidation);
    }

    /**
     * The key id of each trusted certificate is the Base64URL form of its SHA-256 thumbprint.
     * Matches keep the trusted list's order. An empty key list yields no certificates.
     */
    private List<Certificate> getBackOfficeCertificate() {
        ArrayList<Certificate> certificates = new ArrayList<>();
        AccessConfiguration accessConfiguration = internalConfigurationServicePool
                .getInternalConfigurationService()
                .getConfiguration();
        List<String> keys = accessConfiguration.getToken().getBackOffice().getKeyIds();

        for (Certificate certificate : certificateService.getTrustedCertificates()) {
            String kid = Base64URL.encode(SecurityUtils.calcSha256ThumbprintBytes(certificate)).toString();
            if (keys.contains(kid)) { //only certificates whose key id is configured may sign back office tokens
                certificates.add(certificate);
            }
        }

        return certificates;
    }

    /**
     * Setter injection; certificateService must be set before any token verification uses it.
     */
    @Autowired
    public void setCertificateService(CertificateService certificateService) {
        this.certificateService = certificateService;
    }

    @Autowired
    public void setLockingPolicies(List<LockingPolicy> lockingPolicies) {
        this.lockingPolicies = lockingPolicies;
    }
}
