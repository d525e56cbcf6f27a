/*
 * Manages the access server's token lifecycle. It authorizes and normalizes token requests, builds
 * token records and payloads, decides whether to store them, and signs JWT access tokens with the
 * tenant's own key or an impersonated tenant's key. Creation and refresh both go through
 * doCreateToken and the createToken overloads, and handleCreatedToken or refreshUserToken then add
 * auditing, security-change events and signing. Revocations built on deleteToken or deleteTokens
 * run before-revoke workers, delete the records, audit the change and publish delete events.
 * Refresh tokens are matched only by a hash of the presented value. A purge of expired tokens is
 * scheduled at startup and rescheduled from configuration callbacks.
 */
package org.jalrenor.access.server.service.token;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.nimbusds.jose.util.Base64URL;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.Issuer;
import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.common.PermissionScopeMatcher;
import org.jalrenor.access.common.PermissionScopeResourceType;
import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.audit.TokenAuditor;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mapping.ConfigTaskImpl;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.TokenExpiredException;
import org.jalrenor.access.server.exception.TokenNotFoundException;
import org.jalrenor.access.server.exception.TokenNotRevocableException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.DiffFunctionsImpl;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.model.TokenPayload;
import org.jalrenor.access.server.model.TokenPayloadImpl;
import org.jalrenor.access.server.model.TokenSearchFilters;
import org.jalrenor.access.server.model.TokensWithPaging;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.mapping.enrich.TokenEnricher;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.exception.TokenVerificationException;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectMemberService;
import org.jalrenor.access.server.service.projects.ProjectRepository;
import org.jalrenor.access.server.service.projects.ProjectRepositoryV2;
import org.jalrenor.access.server.service.projects.ProjectUserServiceV2;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.security.SecurityChange;
import org.jalrenor.access.server.service.security.SecurityChangeType;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.jalrenor.access.server.service.security.SecurityEntityType;
import org.jalrenor.access.server.service.worker.WorkerService;
import org.jalrenor.access.server.service.worker.handler.token.BeforeCreateTokenPayload;
import org.jalrenor.access.server.service.worker.handler.token.BeforeRevokeTokenPayload;
import org.jalrenor.access.server.service.worker.utils.WorkerExecutionUtils;
import org.jalrenor.access.token.AccessAuthenticationResolver;
import org.jalrenor.access.token.AccessTokenType;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.token.ReferenceToken;
import org.jalrenor.access.token.TokenFlag;
import org.jalrenor.access.token.TokenFlagUtils;
import org.jalrenor.access.token.TokenType;
import org.jalrenor.access.token.exception.InvalidTokenTypeException;
import org.jalrenor.access.token.migration.JwtAccessTokenVersion;
import org.jalrenor.access.util.SecurityUtils;
import org.jalrenor.access.util.TokenPersistenceUtils;
import org.jalrenor.access.util.TokenRevocationUtils;
import org.jalrenor.access.util.TokenTypeUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.JsonParsingException;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffMerger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TokenServiceImpl implements TokenService, InternalTokenService {
    private static final Logger log = LoggerFactory.getLogger(TokenServiceImpl.class);
    /**
     * Page size that searchUserTokensWithCursor substitutes when the filter carries a limit of
     * zero or less.
     */
    private static final long DEFAULT_SEARCH_RESULTS_LIMIT = 15;
    /**
     * Length of a canonical UUID string, which is the form of the IDs createToken generates;
     * assertValidTokenId enforces it as a maximum length.
     */
    private static final int TOKEN_ID_VALID_SIZE = 36;
    /**
     * Feature name reported to the adoption metrics whenever a stored token carries a project key.
     */
    private static final String PROJECT_ROLE_TOKEN = "project_role_token";
    /**
     * Claim name under which buildAndSignAccessToken writes the current tenant ID when
     * multi-tenancy is enabled.
     */
    private static final String TENANT_ID_CLAIM = "tid";
    /**
     * Permission that lets a caller revoke their own tokens with no further authorization;
     * hasSelfRevocableScope tests each of the caller's scopes against it.
     */
    private static final PermissionScope selfRevocablePermissionScope =
            PermissionScope.create(PermissionScopeResourceType.SYSTEM, "tokens", "me", Action.DELETE);

    /**
     * Computes field-level differences between two TokenImpl instances for the security-change
     * events built by getDiffs.
     */
    private final DiffFunctions diffFunctions = new DiffFunctionsImpl();
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final TokenStorageService tokenStorageService;
    private final TaskScheduler taskScheduler;
    private final ApplicationEventPublisher eventPublisher;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final UserStorageService userStorageService;
    /**
     * Applied in iteration order to each newly built token in doCreateToken; an enricher may
     * return a replacement token, or null to keep the current one.
     */
    private final Collection<TokenEnricher> enrichers;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final MultiTenantService multiTenantService;
    private final ProjectRepository projectRepository;
    private final ProjectRepositoryV2 projectRepositoryV2;
    private final ProjectMemberService projectMemberService;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;
    private final ProjectUserServiceV2 projectUserServiceV2;
    private AuthenticationService authenticationService;
    private TokenAuditor tokenAuditor;
    private AuthorizationService authorizationService;
    private CertificateService certificateService;
    private WorkerService workerService;
    /**
     * Handle of the currently scheduled expired-token purge. The configuration callback in init
     * cancels and replaces it, and volatile makes each new handle visible to whichever thread runs
     * the next callback.
     */
    private volatile ScheduledFuture<?> revokeExpiredTokensTask;
    /**
     * Empty token used as the missing side of an add or delete change, so getDiffs receives two
     * non-null entities for those events and produces a real diff.
     */
    private static final TokenImpl EMPTY_TOKEN = TokenImpl.builder().build();

    @SuppressWarnings("SpringJavaAutowiredMembersInspection")
    @Autowired
    public TokenServiceImpl(InternalConfigurationServicePool internalConfigurationServicePool,
            TokenStorageService tokenStorageService, UserStorageService userStorageService,
            TaskScheduler taskScheduler, ApplicationEventPublisher eventPublisher,
            AccessNodeIdProvider accessNodeIdProvider, Collection<TokenEnricher> enrichers,
            ProjectAdminAuthenticator projectAdminAuthenticator, MultiTenantService multiTenantService,
            ProjectRepository projectRepository, ProjectRepositoryV2 projectRepositoryV2,
            ProjectMemberService projectMemberService,
            FeatureAdoptionMetricsService featureAdoptionMetricsService,
            ProjectV2EnabledEntitiesUtils enabledEntities, ProjectUserServiceV2 projectUserServiceV2) {
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.tokenStorageService = tokenStorageService;
        this.userStorageService = userStorageService;
        this.taskScheduler = taskScheduler;
        this.eventPublisher = eventPublisher;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.enrichers = enrichers;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.multiTenantService = multiTenantService;
        this.projectRepository = projectRepository;
        this.projectRepositoryV2 = projectRepositoryV2;
        this.projectMemberService = projectMemberService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.enabledEntities = enabledEntities;
        this.projectUserServiceV2 = projectUserServiceV2;
    }

    /**
     * A custom cron expression is returned unchanged. Only an expression equal to ConfigTaskImpl's
     * default has its seconds and minutes fields replaced, so instances that share the default do
     * not all start the purge at the same moment.
     */
    private static String randomizeCronExpressionIfNeeded(String cronExp) {
        String defaultTaskCronConf = new ConfigTaskImpl().getRevokeExpiredTokensCron();
        if (!cronExp.equals(defaultTaskCronConf)) {
            // User configured a custom revoke expired tokens cron value
            return cronExp;
        }
        log.debug("Revoke expired tokens cron config value is set to the default value, adding random minutes and seconds");
        // Spring cron fields are space-separated, seconds first and minutes second. Example: a
        // default of the form 's m h d M w' becomes '17 42 h d M w' when the random draws are 17
        // and 42. The upper bound of nextInt is exclusive, so each draw is from 0 to 59.
        String[] fields = cronExp.split(" ");
        // Add random minutes and seconds to the cron expression
        fields[0] = String.valueOf(RandomUtils.nextInt(0, 60)); // Random seconds
        fields[1] = String.valueOf(RandomUtils.nextInt(0, 60)); // Random minutes
        return String.join(" ", fields);
    }

    /**
     * Reports whether the caller authenticated with a JWT whose exp has passed. Other principal
     * types, and tokens without an expiration (null or 0), count as not expired. The comparison
     * uses whole seconds: with exp at 10_500 ms, a clock at 10_999 ms gives 10 > 10, which is
     * false, and a clock at 11_000 ms gives 11 > 10, which is true.
     */
    public static boolean usingExpiredToken(Principal principal) {
        if (principal instanceof TokenPrincipal tokenPrincipal) {
            Long expirationTimeMillis = tokenPrincipal.getAccessToken().getExpirationTime();
            if (expirationTimeMillis == null || expirationTimeMillis == 0) {
                return false;
            }

            long utcNowSeconds = TimeUnit.MILLISECONDS.toSeconds(ClockUtils.epochMillis());
            long expirationTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(expirationTimeMillis);

            return utcNowSeconds > expirationTimeSeconds;
        }
        return false;
    }

    /**
     * Null means nothing was requested, and zero passes here; only a negative expires_in is
     * rejected.
     */
    public static void requireValidExpiresIn(Long expiresIn) {
        if (expiresIn == null) {
            return;
        }
        if (expiresIn < 0) {
            throw new InvalidTokenRequestException("Invalid expires_in value: " + expiresIn);
        }
    }

    /**
     * The expired-token purge is set up only when neither multi-tenancy nor the job scheduler is
     * enabled; in those modes this bean schedules nothing.
     */
    @PostConstruct
    private void init() {
        if (multiTenantService.isEnabled() || internalConfigurationServicePool.getSystemConfiguration().getJobSchedulerConfig().isEnabled()) {
            return;
        }

        // The callback reads the task cron from the new configuration carried by each diff result
        // it receives.
        internalConfigurationServicePool.registerAndExecute(AccessConfigurationKey.taskRevokeExpiredTokensCron,
                diffResult -> {
                    String taskCronConf = diffResult.getNewConfiguration().getTask().getRevokeExpiredTokensCron();
                    // The literal '-' disables the purge: any existing schedule is cancelled and
                    // no new one is created.
                    if ("-".equals(taskCronConf)) {
                        log.info("Task for revoking expired tokens is disabled");
                        if (revokeExpiredTokensTask != null) {
                            revokeExpiredTokensTask.cancel(false);
                        }
                        return;
                    }
                    // Randomize minutes and seconds when the default cron is used
                    taskCronConf = randomizeCronExpressionIfNeeded(taskCronConf);
                    log.info("Scheduling task for revoking expired tokens using cron expression: {}", taskCronConf);
                    Trigger trigger = new CronTrigger(taskCronConf);
                    // The previous schedule is cancelled before the new handle is stored, so one
                    // callback never leaves two purge jobs running. cancel(false) lets an
                    // execution that is already in progress finish.
                    if (revokeExpiredTokensTask != null) {
                        revokeExpiredTokensTask.cancel(false);
                    }
                    revokeExpiredTokensTask = taskScheduler.schedule(this::revokeAllExpiredTokens, trigger);
                });

    }

    /**
     * Convenience overload for internal callers: authorization is skipped, non-service-admin
     * creation is not allowed, and the creation is audited and published.
     */
    @Override
    public CreatedSignedToken createTokenInternal(@Nonnull TokenSpec tokenSpec) {
        return createTokenInternal(tokenSpec, true, false);
    }

    /**
     * Creates and stores the token with the simultaneous-login check enabled, then audits,
     * publishes and signs it through handleCreatedToken.
     */
    @Override
    public CreatedSignedToken createTokenInternal(@Nonnull TokenSpec tokenSpec, boolean skipAuthorization, boolean allowNonServiceAdmin) {
        CreatedToken createdToken = doCreateToken(tokenSpec, skipAuthorization, allowNonServiceAdmin, false);
        return handleCreatedToken(tokenSpec, createdToken, true);
    }

    /**
     * The access token is signed with the created record's ID and with its creation time as iat,
     * so the JWT and the record agree. When notify is false, no audit entry or security-change
     * event is produced, but the token is still signed.
     */
    @Nonnull
    private CreatedSignedToken handleCreatedToken(@Nonnull TokenSpec tokenSpec, CreatedToken createdToken, boolean notify) {
        Token token = createdToken.getToken();
        if (notify) {
            tokenAuditor.tokenCreated(token);
            notifyOnChange(EMPTY_TOKEN, token, SecurityChangeType.add);
        }
        JwtAccessToken accessToken = buildAndSignAccessToken(token, tokenSpec, token.getCreated());
        logIfSystemToken(tokenSpec);
        return new CreatedSignedToken(createdToken, accessToken);
    }

    /**
     * Logs at info level whenever a token is created for an impersonated tenant, naming both the
     * acting tenant and the impersonated one.
     */
    private void logIfSystemToken(@Nonnull TokenSpec tokenSpec) {
        String impersonatedTenantId = tokenSpec.getImpersonatedTenantId();
        if (impersonatedTenantId != null) {
            log.info("System tenant: {} created system token for impersonated tenant: {}",
                    multiTenantService.getTenantId(), impersonatedTenantId);
        }
    }

    /**
     * Same as the three-argument createTokenInternal with authorization skipped, except that no
     * audit record and no security-change event are emitted.
     */
    @Override
    public CreatedSignedToken createInternalTokenWithoutAuthAndNotify(TokenSpec tokenSpec) {
        CreatedToken createdToken = doCreateToken(tokenSpec, true, false, false);
        return handleCreatedToken(tokenSpec, createdToken, false);
    }

    /**
     * Runs from the scheduled purge. Non-refreshable tokens are deleted against the current time.
     * Refreshable tokens are deleted against a cutoff moved back by the refresh grace period, so
     * they can still be refreshed for a while after they expire. Example: a refreshExpiry of 3600
     * s and now at 10_000_000 ms give a refreshable cutoff of 6_400_000 ms.
     */
    @Override
    public void revokeAllExpiredTokens() {
        long now = ClockUtils.epochMillis();
        log.debug("Revoking all non refreshable tokens which are now expired (now={})", now);
        int deleted = tokenStorageService.deleteAllTokensByExpiryAndRefreshable(now, false);

        long refreshTokenExpiryMs = TimeUnit.SECONDS.toMillis(internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getToken().getRefreshExpiry());
        long expiry = now - refreshTokenExpiryMs; // Take the refresh grace period into account
        log.debug("Revoking all refreshable tokens which have expired {} ms ago (expiry={})", refreshTokenExpiryMs, expiry);
        deleted += tokenStorageService.deleteAllTokensByExpiryAndRefreshable(expiry, true);

        // deleted is the sum of both passes.
        if (deleted > 0) {
            log.info("Revoked {} expired tokens.", deleted);
        } else {
            log.debug("No expired tokens were found to revoke.");
        }
    }

    /**
     * Entry point for service-style token requests. Authorization runs once, up front, on the spec
     * derived from the request; the grant type then selects creation or refresh. Any other grant
     * type is rejected only after the authorization check has passed.
     */
    @Override
    public TokenResponseModel createOrRefreshToken(TokenRequestEntityModel tokenRequestModel, boolean allowNonServiceAdmin) {
        GrantType grantType = tokenRequestModel.getGrantType();
        TokenSpec tokenSpec = tokenRequestModel.toTokenSpec();
        assertCanCreateTokenWrapper(tokenSpec, allowNonServiceAdmin);

        TokenResponseModel model;
        switch (grantType) {
            case ClientCredentials ->
                model = createAndConvertToken(tokenSpec, allowNonServiceAdmin);
            case RefreshToken -> {
                model = refreshAndConvertToken(tokenSpec, tokenRequestModel.getRefreshToken(), allowNonServiceAdmin);
            }
            default ->
                throw new UnsupportedGrantTypeException("Unsupported grant_type: " + tokenRequestModel.getGrantTypeString());
        }

        return model;
    }

    /**
     * The impersonation rules are checked first on every call. A logged-in project admin who asks
     * for a project role scope of that project skips the general authorization, but only when
     * non-service-admin creation is allowed, and that scope must then be the only one.
     */
    private void assertCanCreateTokenWrapper(TokenSpec tokenSpec, boolean allowNonServiceAdmin) {
        assertSaasSystemTenantToken(tokenSpec);

        if (allowNonServiceAdmin && hasValidProjectRolesScope(tokenSpec)) {
            assertProjectRoleScopeIsOnlyScope(tokenSpec);
            return;
        }

        authorizationService.assertCanCreateToken(tokenSpec, allowNonServiceAdmin);
    }

    /**
     * Only requests that name an impersonated tenant are constrained: the current tenant must be a
     * system tenant, and the requested expiry must be short enough.
     */
    private void assertSaasSystemTenantToken(TokenSpec tokenSpec) {
        String impersonatedTenantId = tokenSpec.getImpersonatedTenantId();
        Long tokenSpecExpiresIn = tokenSpec.getExpiresIn();
        if (impersonatedTenantId != null) {
            assertSystemTenant(impersonatedTenantId);
            assertValidExpirationForSystemTenant(tokenSpecExpiresIn);
        }
    }

    private void assertSystemTenant(String tenantId) {
        if (!internalConfigurationServicePool.getSystemConfiguration().isSystemTenant()) {
            log.warn("Tried to create a system token for tenant {}, but tenant {} is not a system tenant", tenantId, multiTenantService.getTenantId());
            throw new ForbiddenException("Saas system token is allowed only for system tenant");
        }
    }

    /**
     * expires_in must be present and strictly below the revocable expiry threshold; both values
     * are compared as read, with no unit conversion. Example: with a threshold of 21600, a value
     * of 3600 passes, while 21600 or null is rejected.
     */
    private void assertValidExpirationForSystemTenant(Long tokenSpecExpiresIn) {
        long revocableExpiryThreshold = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                .getToken().getRevocation().getRevocableExpiryThreshold();
        if (tokenSpecExpiresIn == null || tokenSpecExpiresIn >= revocableExpiryThreshold) {
            log.warn("Tried to create a system token for tenant {} with invalid expiration time", multiTenantService.getTenantId());
            throw new ForbiddenException("Saas system token expiry has to be less than revocable-expiry-threshold");
        }
    }

    /**
     * More than one scope is rejected, so a project admin cannot add other scopes alongside the
     * project role scope.
     */
    private void assertProjectRoleScopeIsOnlyScope(TokenSpec tokenSpec) {
        if (tokenSpec.getScope().size() > 1) {
            log.debug("project role scope should be the only scope in scopes list for non admin user");
            throw new ForbiddenException("Illegal project role scope, only one scope allowed for project admin");
        }
    }

    /**
     * True when the first scope names a project role whose project the logged-in principal
     * administers. Authorization is not skipped in this call, so a platform admin who gives no
     * project key gets false.
     */
    private boolean hasValidProjectRolesScope(TokenSpec tokenSpec) {
        Optional<String> projectKeyFromScope = extractProjectKey(tokenSpec, false);
        return projectKeyFromScope.filter(projectAdminAuthenticator::isLoggedInProjectAdmin).isPresent();
    }

    /**
     * Only the first scope is examined. No scopes, or a first scope that is not a project role,
     * give empty. An admin or skip-authorization caller with an empty project key gets empty. A
     * blank key is taken from the scope, and a given key is returned only if it matches the scope.
     * A whitespace-only key from an admin is not empty, so it reaches the blank branch and the
     * scope's key is used.
     */
    private Optional<String> extractProjectKey(TokenSpec tokenSpec, boolean skipAuthorization) {
        if (tokenSpec.getScope().isEmpty()) {
            return Optional.empty();
        }
        String scope = tokenSpec.getScope().get(0);
        String projectKey = tokenSpec.getProjectKey();
        if (!ScopeContainer.isProjectRoleScope(scope)) {
            return Optional.empty();
        }
        if ((skipAuthorization || authorizationService.isAdmin()) && StringUtils.isEmpty(projectKey)) {
            log.debug("Ignoring project key value for platform admin");
            return Optional.empty();
        }
        if (StringUtils.isBlank(projectKey)) {
            return ScopeContainer.extractProjectKeyFromProjectRoleScope(scope);
        }
        if (ScopeContainer.compareScopeWithProjectKey(scope, projectKey)) {
            return Optional.of(projectKey);
        }
        return Optional.empty();
    }

    /**
     * User-facing counterpart of createOrRefreshToken. A blank grant type defaults to client
     * credentials, and authorization happens inside each branch rather than up front.
     */
    public TokenResponseModel createOrRefreshUserToken(TokenRequestEntityModel tokenRequestModel) {
        setDefaultGrantTypeIfNeeded(tokenRequestModel);
        GrantType grantType = tokenRequestModel.getGrantType();
        TokenResponseModel model;
        switch (grantType) {
            case ClientCredentials ->
                model = createUserToken(tokenRequestModel);
            case RefreshToken -> {
                model = refreshTokenFromOldModel(tokenRequestModel, true);
            }
            default ->
                throw new UnsupportedGrantTypeException("Unsupported grant_type: " + tokenRequestModel.getGrantTypeString());
        }
        return model;
    }

    /**
     * The order matters. assertCanCreateOrRefresh normalizes scope and username and applies the
     * expiry limits, defaults are filled in next, and the length checks run last so they also
     * cover defaulted values. The wrapper check allows non-service-admin creation, and it runs
     * again inside doCreateToken because createToken passes skipAuthorization false.
     */
    private TokenResponseModel createUserToken(TokenRequestEntityModel tokenRequestModel) {
        assertCanCreateOrRefresh(tokenRequestModel, true);
        setUserTokenDefaults(tokenRequestModel);
        assertValidTokenRequestValues(tokenRequestModel);
        TokenSpec tokenSpec = tokenRequestModel.toTokenSpec();
        removeImpersonatedTenantIdIfNeeded(tokenSpec);
        assertCanCreateTokenWrapper(tokenSpec, true);
        return createAndConvertToken(tokenSpec, true);
    }

    /**
     * When the current tenant is not a system tenant, any impersonated tenant ID in the request is
     * cleared, so the later checks and the signing key see a token for the caller's own tenant.
     */
    private void removeImpersonatedTenantIdIfNeeded(TokenSpec tokenSpec) {
        // Only system tenants may impersonate in SaaS
        boolean isSystemTenant = !internalConfigurationServicePool.getInternalConfigurationService().getSystemConfiguration().isSystemTenant();
        boolean tokenHasTenantId = tokenSpec.getImpersonatedTenantId() != null;
        if (tokenHasTenantId && isSystemTenant) {
            tokenSpec.impersonatedTenantId(null);
        }
    }

    /**
     * Refresh through the user endpoint. The request's expiry, extension, scope, username, issuer,
     * description and audience are overwritten from the stored token, so none of them can change
     * on refresh. The checks that follow run on this filled-in model.
     */
    private TokenResponseModel refreshTokenFromOldModel(@Nonnull TokenRequestEntityModel tokenRequestModel, boolean allowNonServiceAdmin) {
        Token oldToken = assertGetOldTokenAndValidateItsPayload(tokenRequestModel);

        fillModelFromOldToken(oldToken, tokenRequestModel);
        assertAllowRefreshOnlyWhenAuthWithToken(tokenRequestModel, oldToken);
        assertCanCreateOrRefresh(tokenRequestModel, false);
        assertExpiredAuthTokenSimilarToRefreshedToken(oldToken);
        log.trace("Refresh token based on old token, subject={}, logged in={}", oldToken.getSubject(), getLoggedInName());
        return createTokenModel(refreshUserToken(tokenRequestModel.toTokenSpec(), allowNonServiceAdmin, oldToken));
    }

    /**
     * Admins, and setups where user permissions apply, need privilege on the target username.
     * Otherwise the caller must be authenticated with the very access token being refreshed,
     * matched by ID ignoring case; any other principal type is rejected.
     */
    private void assertAllowRefreshOnlyWhenAuthWithToken(@Nonnull TokenRequestEntityModel tokenRequestModel, Token oldToken) {
        if (authenticationService.userPermissionsApply() || authorizationService.isAdmin()) {
            authorizationService.assertHasPrivilegeOnToken(tokenRequestModel.getUsername());
            return;
        }
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal instanceof TokenPrincipal tokenPrincipal) {
            if (oldToken.getId() == null || oldToken.getId()
                    .equalsIgnoreCase(tokenPrincipal.getAccessToken().getTokenId())) {
                return;
            }
            throw new UnauthorizedException(
                    String.format("Principal %s is not allowed to refresh this token", principal.getName()));
        }
        throw new UnauthorizedException("Principal must be logged in with the token to be refreshed");
    }

    /**
     * An expired access token may still authenticate a refresh, but only of its own record; a
     * principal that has not expired passes without this check.
     */
    private void assertExpiredAuthTokenSimilarToRefreshedToken(Token oldToken) {
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (!usingExpiredToken(principal)) {
            return;
        }

        TokenPrincipal tokenPrincipal = (TokenPrincipal) principal;
        if (oldToken.getId() == null || oldToken.getId()
                .equalsIgnoreCase(tokenPrincipal.getAccessToken().getTokenId())) {
            return;
        }

        throw new UnauthorizedException("Authentication token expired");
    }

    /**
     * Shared tail of both refresh paths. The subject must equal the old token's subject ignoring
     * case, and the owner is carried over. skipSimultaneousLoginCheck is true, so refreshing a
     * session does not delete the user's other sessions, and the new token exists before the old
     * one is removed.
     */
    private CreatedSignedToken refreshUserToken(TokenSpec tokenSpec, boolean allowNonServiceAdmin, Token oldToken) {
        String subjectName = getEffectiveSubjectFormattedName(tokenSpec.getSubject());
        validateSubject(oldToken, subjectName);
        tokenSpec.subject(subjectName).owner(oldToken.getOwner());
        // When user permissions apply, doCreateToken runs the full create authorization on the
        // refreshed spec; otherwise that check is skipped.
        boolean skipAuth = !authenticationService.userPermissionsApply();
        CreatedToken createdToken = doCreateToken(tokenSpec, skipAuth, allowNonServiceAdmin, true);
        // A non-session old token is removed through deleteTokenAndNotifyOnChange, which publishes
        // a delete event but writes no revocation audit and runs no before-revoke workers.
        if (!TokenType.SESSION.getValue().equals(oldToken.getType())) {
            // Don't delete a session token
            deleteTokenAndNotifyOnChange(oldToken);
        }
        // The refresh is audited as a single event that links the new token to the old one, and an
        // add event is published for the new token.
        tokenAuditor.tokenRefreshed(createdToken.getToken(), oldToken);
        notifyOnChange(EMPTY_TOKEN, createdToken.getToken(), SecurityChangeType.add);
        JwtAccessToken accessToken = buildAndSignAccessToken(createdToken.getToken(), tokenSpec, createdToken.getToken().getCreated());
        return new CreatedSignedToken(createdToken, accessToken);
    }

    /**
     * Normalizes and checks a user token request in place. Service admin tokens may ask for
     * internal scopes, a blank scope gets its default before validation, and the username becomes
     * a full token subject. Privilege on that subject is required only on creation, and not for a
     * valid project role scope. Configured expiry limits then rewrite the model, and identity
     * token scopes also require an existing, enabled user.
     */
    private void assertCanCreateOrRefresh(TokenRequestEntityModel tokenRequestModel, boolean isCreateRequest) {
        AccessPrincipal loggedInPrincipal = getLoggedInAccessPrincipal();
        boolean allowCreationOfInternalScopes = TokenType.isServiceAdminToken(loggedInPrincipal.getFormattedName(),
                StringUtils.join(loggedInPrincipal.getEffectiveScopes(), " "));
        setDefaultScopeIfNeeded(tokenRequestModel);
        Collection<String> wantScopeList = ScopeContainer.requireValidScopes(tokenRequestModel.getScope(), allowCreationOfInternalScopes);
        setDefaultUserNameIfNeeded(tokenRequestModel);

        if (isCreateRequest && !hasValidProjectRolesScope(tokenRequestModel.toTokenSpec())) {
            authorizationService.assertHasPrivilegeOnToken(tokenRequestModel.getUsername());
        }

        applyUserTokenConfigRestrictions(tokenRequestModel);

        if (ScopeContainer.hasIdentityTokenScope(wantScopeList)) {
            assertIdentityTokenValidity(tokenRequestModel);
        }
    }

    /**
     * Finds the token matching the provided refresh token and validates its payload and refresh expiry.
     *
     * @param refreshTokenRequestModel The request model containing the refresh token
     * @return The token if it exists, otherwise throw exception.
     */
    private Token assertGetOldTokenAndValidateItsPayload(TokenRequestEntityModel refreshTokenRequestModel) {
        // Only a hash of the refresh token is looked up, computed the same way doCreateToken
        // computed the stored value; a null refresh token hashes to null and is rejected.
        String hashedRefreshToken = hashRefreshToken(refreshTokenRequestModel.getRefreshToken());
        if (hashedRefreshToken == null) {
            throw new InvalidTokenRequestException("Cannot refresh a token without providing the refresh token.");
        }
        Optional<Token> tokenByRefreshToken = tokenStorageService.findTokenByRefreshTokenHash(hashedRefreshToken);
        if (tokenByRefreshToken.isEmpty() || tokenByRefreshToken.get().getId() == null) {
            throw new TokenNotFoundException("Token matching the provided refresh token was not found.");
        }
        Token token = tokenByRefreshToken.get();
        // Refresh rebuilds the request from the payload, so a token stored without one, as when
        // getValidTokenPayload drops an oversized payload, cannot be refreshed on this path.
        if (Objects.isNull(token.getPayload())) {
            throw new InvalidTokenRequestException("Payload must not be null when refreshing a token");
        }
        if (isRefreshTokenExpired(token)) {
            throw new TokenExpiredException("Refresh token expired.");
        }
        return token;
    }

    /**
     * Payload expiry is in seconds and is 0 for tokens created without expiration; for non-admins,
     * applyUserTokenConfigRestrictions may later replace that 0 with the configured default.
     */
    private void fillModelFromOldToken(Token oldToken, TokenRequestEntityModel refreshTokenRequestModel) {
        refreshTokenRequestModel.setExpiresIn(oldToken.getPayload().getExpiry());
        refreshTokenRequestModel.setExtension(oldToken.getPayload().getExtension());
        refreshTokenRequestModel.setScope(oldToken.getPayload().getScope());
        refreshTokenRequestModel.setUsername(oldToken.getSubject());
        refreshTokenRequestModel.setIssuer(oldToken.getOwner());
        refreshTokenRequestModel.setDescription(oldToken.getDescription());
        refreshTokenRequestModel.setAudience(oldToken.getPayload().getAudience());
        refreshTokenRequestModel.setRefreshable(true);
    }

    /**
     * Deletes by ID and publishes a delete event; unlike deleteToken, it writes no revocation
     * audit and runs no before-revoke workers.
     */
    private void deleteTokenAndNotifyOnChange(Token oldToken) {
        tokenStorageService.deleteTokenById(Objects.requireNonNull(oldToken.getId()));
        notifyOnChange(oldToken, EMPTY_TOKEN, SecurityChangeType.delete);
    }

    /**
     * Limits enforced: expires_in not negative, username and audience at most 255 characters,
     * description at most 1024, and scope at most the configured maximum.
     */
    private void assertValidTokenRequestValues(TokenRequestEntityModel requestModel) {
        requireValidExpiresIn(requestModel.getExpiresIn());
        ArgUtils.requireMaxLength(requestModel.getUsername(), 255, "username must be less than 255 characters");
        ArgUtils.requireMaxLength(requestModel.getAudience(), 255, "audience must be less than 255 characters");
        ArgUtils.requireMaxLength(requestModel.getDescription(), 1024, "description must be less than 1024 characters");
        assertScopeLength(requestModel.getScope());
    }

    private void assertScopeLength(String scope) {
        int maxAllowedScopeLength = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getToken().getMaxScopeLength();
        ArgUtils.requireMaxLength(scope, maxAllowedScopeLength, String.format("scope must be less than %d characters", maxAllowedScopeLength));
    }

    private void requireNotNullOrEmpty(String fieldName, String val) {
        if (Strings.isNullOrEmpty(val)) {
            throw new InvalidTokenRequestException("The field '" + fieldName + "' cannot be empty");
        }
    }

    private void setDefaultGrantTypeIfNeeded(TokenRequestEntityModel tokenRequestModel) {
        if (StringUtils.isBlank(tokenRequestModel.getGrantTypeString())) {
            tokenRequestModel.setGrantTypeString(GrantType.ClientCredentials.getSignature());
        }
    }

    /**
     * A request without a scope gets the user-level applied-permissions scope.
     */
    private void setDefaultScopeIfNeeded(TokenRequestEntityModel tokenRequestModel) {
        if (StringUtils.isBlank(tokenRequestModel.getScope())) {
            tokenRequestModel.setScope("applied-permissions/user");
        }
    }

    /**
     * A blank audience becomes '*@*', which validateAudience later rejects unless configuration
     * allows wildcard audiences.
     */
    private void setDefaultAudienceIfNeeded(TokenRequestEntityModel tokenRequestModel) {
        if (StringUtils.isBlank(tokenRequestModel.getAudience())) {
            tokenRequestModel.setAudience("*@*");
        }
    }

    /**
     * Used when identity token scopes are requested. The subject must yield a username, and that
     * user must exist with ENABLED status; any other status is named in the error.
     */
    private void assertIdentityTokenValidity(TokenRequestEntityModel tokenRequestModel) {
        String username;
        try {
            username = SubjectFQN.extractUsername(tokenRequestModel.getUsername());
        } catch (IllegalArgumentException e) {
            throw new InvalidTokenRequestException("invalid identity token subject: " + tokenRequestModel.getUsername());
        }
        Optional<User> user = userStorageService.findUserByUsername(username);
        if (user.isEmpty()) {
            throw new InvalidTokenRequestException("User " + username + " does not exist.");
        }
        if (user.get().getStatus() != UserStatus.ENABLED) {
            String userStatus = user.get().getStatus().getName();
            throw new InvalidTokenRequestException(String.format("User %s is not enabled and has user status %s.", username, userStatus));
        }
    }

    // Method overwrites token request fields to enforce config restrictions unless the logged in user is admin.
    private void applyUserTokenConfigRestrictions(TokenRequestEntityModel tokenRequestModel) {
        // Example for a non-admin with a default of 3600 and a max of 86400: no expiry or 0
        // becomes 3600, and 90000 is rejected. With a max of 0 or below, any value is accepted. An
        // admin keeps its requested value, including 0, and only a null becomes the default.
        AccessInternalConfigurationService internalConfigurationService = internalConfigurationServicePool.getInternalConfigurationService();
        long configDefaultExpiry = internalConfigurationService.getConfiguration().getToken().getDefaultExpiry();
        long configMaxExpiry = internalConfigurationService.getConfiguration().getToken().getMaxExpiry();
        boolean allowRefreshable = internalConfigurationService.getConfiguration().getToken().getAllowRefreshable();
        Long requestedExpiry = tokenRequestModel.getExpiresIn();

        // If logged in as admin, do not apply config restrictions
        if (authorizationService.isAdmin()) {
            tokenRequestModel.setExpiresIn(requestedExpiry != null ? requestedExpiry : configDefaultExpiry);
            return;
        }
        if (requestedExpiry == null || requestedExpiry == 0) {
            log.debug("Overwriting the requested user token expiration with the default expiration time, subject={}, logged in={}, " +
                            "requested expiration={}, default expiration={}", tokenRequestModel.getUsername(),
                    getLoggedInName(), tokenRequestModel.getExpiresIn(), configDefaultExpiry);
            tokenRequestModel.setExpiresIn(configDefaultExpiry);
            requestedExpiry = configDefaultExpiry;
        }
        // A refreshable request is quietly turned into a non-refreshable one, rather than
        // rejected, when configuration disallows refreshable tokens.
        if (!allowRefreshable && tokenRequestModel.isRefreshable()) {
            log.debug("Forcing the requested user token to be non-refreshable, subject={}, logged in={}",
                    tokenRequestModel.getUsername(), getLoggedInName());
            tokenRequestModel.setRefreshable(false);
        }
        if (configMaxExpiry <= 0) {
            // Unlimited expiration is allowed
            return;
        }
        // requestedExpiry can be 0 here only if the configured default is itself 0, since a
        // requested 0 was replaced above.
        if (requestedExpiry == 0) {
            throw new InvalidTokenRequestException("creating a non-expirable token is disabled. "
                    + "requested expiry=" + requestedExpiry + ", default expiry=" + configDefaultExpiry + ", "
                    + "max expiry=" + configMaxExpiry);
        }
        if (requestedExpiry > configMaxExpiry) {
            throw new InvalidTokenRequestException("cannot create a token with expiry that is bigger than the"
                    + " allowed max. " + "requested-expiry=" + requestedExpiry + ", "
                    + "default-expiry=" + configDefaultExpiry + ", " + "max-expiry=" + configMaxExpiry);
        }
    }

    /**
     * The audience default is applied first. The revocable flag comes from the request's
     * forceRevocable when present, otherwise from the configured user-token default. When it is
     * true, TokenFlag.REVOCABLE is merged into the extension JSON, and an extension that is not
     * valid JSON fails the request.
     */
    private void setUserTokenDefaults(TokenRequestEntityModel tokenRequestModel) {
        setDefaultAudienceIfNeeded(tokenRequestModel);
        try {
            if (Optional.ofNullable(tokenRequestModel.getForceRevocable())
                    .orElse(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getToken().getUserTokenDefaultRevocable())) {
                tokenRequestModel.setExtension(TokenFlagUtils.toExtension(tokenRequestModel.getExtension(), TokenFlag.REVOCABLE));
            }
        } catch (JsonParsingException e) {
            throw new InvalidTokenRequestException("token 'extension' field must be a JSON, ex: " + e.getMessage());
        }
        log.debug("Identity token fields were changed to the defaults, audience [{}] subject [{}] extension [{}]",
                tokenRequestModel.getAudience(), tokenRequestModel.getUsername(), tokenRequestModel.getExtension());
    }

    private void setDefaultUserNameIfNeeded(TokenRequestEntityModel tokenRequestModel) {
        // The username is trimmed and lowercased, and a missing one falls back to the logged-in
        // principal's name before it is turned into a token subject.
        String validUsername = mustExtractUsername(tokenRequestModel.getUsername());
        tokenRequestModel.setUsername(usernameToTokenSubject(validUsername));
    }

    /**
     * Example: '  Alice ' becomes 'alice'. An empty value takes the caller's name instead, and if
     * trimAndLowerUsername still yields nothing, the request fails with
     * InvalidTokenRequestException.
     */
    private String mustExtractUsername(String username) throws InvalidTokenRequestException {
        String trimmedLoweredUsername = username != null ? username.trim().toLowerCase() : null;
        if (Strings.isNullOrEmpty(trimmedLoweredUsername)) {
            trimmedLoweredUsername = authenticationService.getLoggedInPrincipal().getName().trim().toLowerCase();
        }
        return SubjectFQN.trimAndLowerUsername(trimmedLoweredUsername)
                .orElseThrow(() -> new InvalidTokenRequestException("token 'username' was not specified and could not be automatically set"));
    }

    /**
     * A subject already in user token form is kept. A plain username is wrapped in a SubjectFQN
     * built from this server's ID, the 'users' type and the username.
     */
    private String usernameToTokenSubject(@Nonnull String username) {
        if (SubjectFQN.isUserTokenSubject(username)) {
            return username;
        }
        return new SubjectFQN(accessNodeIdProvider.getAccessServerId(), "users", username).getFormattedName();
    }

    /**
     * Creates the token with authorization enforced and maps the signed result to a response.
     */
    private TokenResponseModel createAndConvertToken(@Nonnull TokenSpec tokenSpec, boolean allowNonServiceAdmin) {
        CreatedSignedToken createdSignedToken = createToken(tokenSpec, allowNonServiceAdmin);
        return createTokenModel(createdSignedToken);
    }

    private TokenResponseModel refreshAndConvertToken(@Nonnull TokenSpec tokenSpec,
            @Nonnull String refreshToken, boolean allowNonServiceAdmin) {
        CreatedSignedToken createdSignedToken = refreshToken(refreshToken, tokenSpec, allowNonServiceAdmin);
        return createTokenModel(createdSignedToken);
    }

    /**
     * The response model is filled from the created and signed token with the token type 'Bearer'.
     */
    private TokenResponseModel createTokenModel(CreatedSignedToken createdSignedToken) {
        return TokenResponseModelMapper.MAPPER.fromCreatedSignedToken(createdSignedToken, "Bearer");
    }

    /**
     * Public creation path. A null scope fails at once. The subject defaults to the logged-in
     * principal, the owner is resolved by getEffectiveOwner, and both are written into the spec.
     * createTokenInternal then enforces authorization, stores, audits, publishes and signs.
     */
    @Override
    public CreatedSignedToken createToken(@Nonnull TokenSpec tokenSpec, boolean allowNonServiceAdmin) {
        log.trace("Create token, subject={}, logged in={}", tokenSpec.getSubject(), getLoggedInName());
        Objects.requireNonNull(tokenSpec.getScope(), "Scope is required");
        String subjectName = getEffectiveSubjectFormattedName(tokenSpec.getSubject());

        // Ensure token owner is set
        String owner = getEffectiveOwner(tokenSpec.getOwner());

        tokenSpec.subject(subjectName).owner(owner);

        return createTokenInternal(tokenSpec, false, allowNonServiceAdmin);
    }

    /**
     * Overload that does not allow non-service-admin creation.
     */
    public CreatedSignedToken createToken(@Nonnull TokenSpec tokenSpec) {
        return createToken(tokenSpec, false);
    }

    /**
     * Publishes a security change event for a change in one of the Tokens
     *
     * @param oldEntity the entity before the change
     * @param entity    the entity after the change
     */
    private void notifyOnChange(Token oldEntity, Token entity, SecurityChangeType changeType) {
        // For a delete, the old entity travels as the entity, so listeners see what was removed;
        // for other change types the new entity is sent.
        Token entityToSend = changeType == SecurityChangeType.delete ? oldEntity : entity;
        eventPublisher.publishEvent(new SecurityChanges(SecurityEntityType.tokens, changeType, oldEntity, entityToSend,
                getDiffs(oldEntity, entity)));
    }

    /**
     * Sets the audience to the logged in principal's service ID when no audience was specified
     */
    private void setEffectiveAudience(TokenSpec tokenSpec) {
        // A non-empty audience is kept as given; otherwise the token is limited to the logged-in
        // principal's service ID.
        if (!tokenSpec.getAudience().isEmpty()) {
            return;
        }
        String serviceIdFormattedName = getServiceIdFormattedName();
        log.debug("Audience not specified, setting the service ID of the owner '{}' by default.", serviceIdFormattedName);

        SubjectFQN subjectFQN = SubjectFQN.fromFullyQualifiedName(serviceIdFormattedName);
        tokenSpec.audience(Lists.newArrayList(subjectFQN.getServiceId().getFormattedName()));
    }

    /**
     * Requires a logged-in user or service; getLoggedInFormatedName throws IllegalStateException
     * otherwise.
     */
    private String getServiceIdFormattedName() {
        SubjectFQN subjectFQN = SubjectFQN.fromFullyQualifiedName(getLoggedInFormatedName());
        return subjectFQN.getServiceId().getFormattedName();
    }

    /**
     * Refresh path used by createOrRefreshToken. It finds the old token by the hashed refresh
     * token and checks the grace period. Unlike refreshTokenFromOldModel, it keeps the caller's
     * spec values and does not require a stored payload.
     */
    @Override
    public CreatedSignedToken refreshToken(@Nonnull String refreshToken, @Nonnull TokenSpec tokenSpec, boolean allowNonServiceAdmin) {
        log.trace("Refresh token, subject={}, logged in={}", tokenSpec.getSubject(), getLoggedInName());
        String hashedRefreshToken = hashRefreshToken(refreshToken);
        if (hashedRefreshToken == null) {
            throw new InvalidTokenRequestException("Cannot refresh a token without providing the refresh token.");
        }
        Optional<Token> oldToken = tokenStorageService.findTokenByRefreshTokenHash(hashedRefreshToken);
        if (oldToken.isEmpty() || oldToken.get().getId() == null) {
            throw new TokenNotFoundException("Token matching the provided refresh token was not found.");
        }
        if (isRefreshTokenExpired(oldToken.get())) {
            throw new TokenExpiredException("Refresh token expired.");
        }
        return refreshUserToken(tokenSpec, allowNonServiceAdmin, oldToken.get());
    }

    /**
     * Compare old and new entities and return the diff between them
     *
     * @param oldEntity old entity
     * @param entity    new entity
     * @return the diff between them, or null if either entity is null
     */
    private List<DataDiff<?>> getDiffs(Token oldEntity, Token entity) {
        if (oldEntity == null || entity == null) {
            return null;
        }

        // Both entities are cast to TokenImpl for DiffFunctions. diffFor yields the per-field
        // changes, and DiffMerger converts them into DataDiff entries.
        return DiffMerger.diffToDataDiff(diffFunctions.
                <TokenImpl>diffFor(TokenImpl.class, BuilderUtils.castTo(oldEntity, TokenImpl.class),
                        BuilderUtils.castTo(entity, TokenImpl.class)).getDiffs());
    }

    /**
     * User-facing variant that rejects an empty ID, or one longer than 36 characters, before any
     * lookup.
     */
    public void revokeUserTokenById(@Nonnull String tokenId, boolean isRevokeByMe) {
        requireNotNullOrEmpty("token id", tokenId);
        assertValidTokenId(tokenId);
        revokeTokenById(tokenId, isRevokeByMe);
    }

    /**
     * Order of checks: the token must exist (TokenNotFoundException), the caller must be allowed
     * to delete it, and it must be revocable. Only then are workers run and the record deleted.
     */
    public void revokeTokenById(@Nonnull String tokenId, boolean isRevokeByMe) {
        log.trace("Revoke token, tokenId={}, logged in={}", tokenId, getLoggedInName());
        Token token = findTokenById(tokenId);
        assertCanDeleteToken(token, isRevokeByMe);
        assertRevocableToken(token);
        deleteToken(token);
    }

    /**
     * A revoke-by-me request from a caller holding the self-revocation scope needs no further
     * check. Otherwise, tokens without a project key go through the authorization service, and
     * project tokens require the caller to be admin of that project.
     */
    private void assertCanDeleteToken(Token token, boolean isRevokeByMe) {
        if (isRevokeByMe && hasSelfRevocableScope()) {
            return;
        }
        if (token.getProjectKey() == null) {
            authorizationService.assertCanDeleteToken(token);
        } else {
            assertCanRevokeProjectRoleToken(token);
        }
    }

    /**
     * Accepts a reference token or a JWT, checks that the token is revocable and deletes it,
     * returning the deleted token's ID.
     */
    public String revokeAccessOrReferenceToken(@Nonnull String tokenValue) {
        log.trace("Revoke token by value, logged in={}", getLoggedInName());
        Optional<Token> tokenOpt = getTokenByValue(tokenValue);
        if (tokenOpt.isEmpty()) {
            throw new TokenNotFoundException("token not found: " + tokenValue);
        }
        Token token = tokenOpt.get();
        assertRevocableToken(token);
        deleteToken(token);
        return token.getId();
    }

    /**
     * Reference tokens are looked up by their hash. A JWT must first pass signature verification
     * and is then loaded through getTokenById, which applies its read authorization rules. Any
     * other token type is rejected.
     */
    private Optional<Token> getTokenByValue(@Nonnull String tokenValue) {
        AccessTokenType tokenType = AccessAuthenticationResolver.getAccessTokenType(tokenValue);
        if (tokenType.equals(AccessTokenType.REFERENCE_TOKEN)) {
            return getTokenByReference(tokenValue);
        }
        if (tokenType.equals(AccessTokenType.JWT_ACCESS_TOKEN)) {
            JwtAccessToken jwt = JwtAccessTokenImpl.parseTokenValue(tokenValue);
            TokenVerifyResult verifyResults = authenticationService.verifySignature(jwt);
            if (!verifyResults.isSuccessful()) {
                throw new TokenVerificationException("token signature verification failed");
            }
            return getTokenById(jwt.getTokenId());
        }
        throw new InvalidTokenTypeException("invalid token type");
    }

    /**
     * IDs that are not found are ignored, and finding none only logs. Every found token is checked
     * for revocability before any is deleted, so a single non-revocable token aborts the whole
     * batch.
     */
    public void deleteTokensByIds(Collection<String> tokenIds) {
        if (tokenIds == null || tokenIds.isEmpty()) {
            throw new IllegalArgumentException("Must supply token IDs");
        }
        log.trace("Revoke tokens, tokenId={}, logged in={}", tokenIds, getLoggedInName());
        Collection<Token> tokensForDeletion = tokenStorageService.findTokenByIds(tokenIds);
        if (tokensForDeletion.isEmpty()) {
            log.debug("Trying to delete the token Ids [{}] but couldn't find any of them in the DB", tokenIds);
            return;
        }
        for (Token token : tokensForDeletion) {
            assertRevocableToken(token);
        }
        deleteTokens(tokensForDeletion);
    }

    /**
     * Internal revoke by ID with no authorization or revocability check; workers, audit and the
     * delete event still run through deleteToken.
     */
    @Override
    public void revokeTokenByIdInternal(@Nonnull String tokenId) {
        log.trace("Revoke token, tokenId={}, internal call", tokenId);
        Token token = findTokenById(tokenId);
        deleteToken(token);
    }

    /**
     * Throws TokenNotFoundException instead of returning empty, so callers can rely on a token.
     */
    @Nonnull
    private Token findTokenById(@Nonnull String tokenId) {
        Optional<Token> token = tokenStorageService.findTokenById(tokenId);
        if (token.isEmpty()) {
            log.trace("Token with ID '{}' does not exist.", tokenId);
            throw new TokenNotFoundException("Token was not found for ID: " + tokenId);
        }
        return token.get();
    }

    /**
     * Single-token removal: before-revoke workers run first when the token qualifies, then the
     * record is deleted, audited and announced as a delete event.
     */
    private void deleteToken(@Nonnull Token token) {
        if (token.getId() == null) {
            throw new InvalidTokenRequestException("Cannot delete a token without an Id");
        }

        if (WorkerExecutionUtils.shouldRunBeforeRevokeTokenWorkers(token)) {
            log.debug("Starting worker execution before token revocation");
            Principal principal = authenticationService.getLoggedInPrincipal();
            workerService.runWorkers(new BeforeRevokeTokenPayload(token, principal));
        }

        tokenStorageService.deleteTokenById(token.getId());

        tokenAuditor.tokenRevoked(token);
        notifyOnChange(token, EMPTY_TOKEN, SecurityChangeType.delete);
    }

    /**
     * Accepts either a JWT or a refresh token. A value that fails JWT parsing is treated as a
     * refresh token, and a parsed JWT is revoked through its stored record.
     */
    @Override
    public void revokeToken(String tokenValue) {
        JwtAccessToken accessToken;
        try {
            accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);
        } catch (IllegalArgumentException e) {
            log.debug("Failed to parse the token value as access token, assuming a refresh token.", e);
            revokeTokenByRefreshToken(tokenValue);
            return;
        }
        String tokenId = accessToken.getTokenId();
        try {
            Token token = findTokenById(tokenId);
            log.debug("Found by access token the token to revoke: {}", tokenId);
            assertRevocableToken(token);
            deleteToken(token);
        } catch (TokenNotFoundException e) {
            log.debug("Token not found. It is not refreshable and is probably already revoked or was never persisted");
            assertRevocableToken(accessToken.getExpirationTime(), accessToken.getIssuedAt(), accessToken.getExtension(), null);
            throw e;
        }
    }

    /**
     * A refresh token is looked up by hash and deleted with no revocability check, consistent with
     * refreshable tokens always being revocable in assertRevocableToken.
     */
    private void revokeTokenByRefreshToken(String tokenValue) {
        Optional<Token> tokenByRefreshToken = getTokenByRefreshToken(tokenValue);
        if (tokenByRefreshToken.isPresent()) {
            Token token = tokenByRefreshToken.get();
            log.debug("Found by refresh token the token to revoke: {}", token.getId());
            deleteToken(token);
        } else {
            log.debug("Token was not found by refresh token (probably already revoked).");
            throw new TokenNotFoundException("Token not found.");
        }
    }

    /**
     * Adapts a stored token to the claim-based check; a token without a payload is checked with an
     * empty extension.
     */
    public void assertRevocableToken(Token token) {
        TokenPayload payload = token.getPayload();
        String extension = payload != null ? payload.getExtension() : "";
        assertRevocableToken(token.getExpirationTime(), token.getCreated(), extension, token.getRefreshToken());
    }

    /**
     * Any token that holds a refresh token is revocable. Otherwise the threshold is converted from
     * seconds to milliseconds, and TokenRevocationUtils decides from the expiry, the issue time
     * and the extension flags. A non-revocable token raises TokenNotRevocableException with these
     * inputs in its message.
     */
    private void assertRevocableToken(Long expirationTimeMillis, long issuedAtMillis, String extension, String refreshToken) {
        boolean isRefreshable = refreshToken != null;
        if (isRefreshable) {
            // Refreshable tokens are always revocable
            return;
        }
        long revocableExpiryThresholdMillis = TimeUnit.SECONDS.toMillis(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                .getToken().getRevocation().getRevocableExpiryThreshold());
        if (!TokenRevocationUtils.isTokenRevocable(expirationTimeMillis, issuedAtMillis, extension, revocableExpiryThresholdMillis)) {
            throw new TokenNotRevocableException("Token not revocable. Token expirationTimeMillis: " +
                    (expirationTimeMillis == null ? "null" : expirationTimeMillis) +
                    ", issuedAtMillis: " + issuedAtMillis +
                    ", revocableExpiryThresholdMillis: " + revocableExpiryThresholdMillis +
                    ", refreshable: " + isRefreshable);
        }

    }

    /**
     * Returns false both when the token is missing and when the caller may not read tokens of its
     * owner's service. Last-used is updated only after the read authorization succeeds.
     */
    public boolean tokenExists(@Nonnull String tokenId) {
        log.trace("Check token exists, tokenId={}, logged in={}", tokenId, getLoggedInName());
        Optional<Token> tokenById = tokenStorageService.findTokenById(tokenId);
        if (tokenById.isPresent()) {
            Token token = tokenById.get();
            try {
                authorizationService.assertCanReadTokens(new Issuer(token.getOwner()).getServiceId().getFormattedName());
                tokenStorageService.updateLastUsedIfApplicable(token);
            } catch (ForbiddenException | UnauthorizedException e) {
                log.trace("Not allow to read token {} with owned by {}: {}", tokenById, token.getOwner(), e.getMessage(), e);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A malformed reference string becomes InvalidTokenRequestException. The lookup uses the
     * hashed form, which is what doCreateToken puts on the record.
     */
    @Nonnull
    public Optional<Token> getTokenByReference(@Nonnull String referenceToken) {
        log.trace("Getting token by reference token");
        ReferenceToken token;
        try {
            token = ReferenceToken.fromString(referenceToken);
        } catch (IllegalArgumentException e) {
            throw new InvalidTokenRequestException(e.getMessage());
        }
        return tokenStorageService.findTokenByReference(token.getHashed());
    }

    /**
     * After authorization, owners mapped through inbound federation are added: each helper service
     * ID mapping key whose value contains the owner. Example: owner x, with mapping k1 containing
     * x and k2 not containing it, gives the owner set {x, k1}.
     */
    @Nonnull
    public List<Token> getTokensByOwner(@Nonnull String owner) {
        Objects.requireNonNull(owner, "owner is required");
        log.trace("Getting all active tokens for owner '{}'", owner);
        authorizationService.assertCanReadTokens(owner);
        Set<String> derivedOwners = internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getFederation().getInbound().helperServiceIdMappingAsMap().entrySet().stream()
                .filter(entry -> entry.getValue().contains(owner))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        return tokenStorageService.getTokensByOwners(ImmutableSet.<String>builder().add(owner).addAll(derivedOwners).build());
    }

    /**
     * Checks the filter lengths and the ID size. For non-admins, the username is replaced by the
     * result of assertUser. Project tokens are added only on request, as the projects the user
     * administers; admins get an empty project list.
     */
    @Nonnull
    @Override
    public List<Token> getTokensWithFilters(TokenSearchFilters searchFilters) {
        String description = searchFilters.getDescription();
        ArgUtils.requireMaxLength(description, 500, "description filter must be less than 500 characters");

        String username = StringUtils.trimToNull(StringUtils.lowerCase(searchFilters.getUsername()));
        ArgUtils.requireMaxLength(username, 255, "username must be less than 255 characters");

        String tokenId = searchFilters.getTokenId();
        assertValidTokenId(tokenId);

        boolean isAdmin = authorizationService.isAdmin();
        if (!isAdmin) {
            username = authorizationService.assertUser(username);
        }

        List<String> projectKeys = searchFilters.isIncludeProjectTokens() ? getProjectAdminProjects(username) : Collections.emptyList();

        Boolean refreshable = searchFilters.getRefreshable();
        log.trace("Getting all relevant tokens for principal ['{}'] with the following filters: username [{}], tokenId [{}], description [{}], refreshable [{}], isAdmin [{}]",
                getLoggedInSubjectFormattedName(), username, tokenId, description, refreshable, isAdmin);
        return tokenStorageService.findTokensWithFilters(
                username, description, refreshable, tokenId, searchFilters.getOrderBy(), searchFilters.isDescendingOrder(), projectKeys
        );
    }

    /**
     * Public lookup by refresh token; a null input is rejected rather than returning empty.
     */
    @Override
    public Optional<Token> getTokenByRefreshToken(@Nonnull String refreshToken) {
        String hashedRefreshToken = hashRefreshToken(refreshToken);
        if (hashedRefreshToken == null) {
            throw new InvalidTokenRequestException("Cannot get a token by refresh token without providing the refresh token");
        }
        return tokenStorageService.findTokenByRefreshTokenHash(hashedRefreshToken);
    }

    /**
     * Returns every stored token for the subject straight from storage.
     */
    @Nonnull
    public List<Token> getTokensBySubject(@Nonnull String subject) {
        Objects.requireNonNull(subject, "subject is required");
        log.trace("Getting all active tokens for subject '{}'", subject);
        return tokenStorageService.findTokensBySubject(subject);
    }

    /**
     * User-facing ID lookup with the same ID validation as revokeUserTokenById.
     */
    @Nonnull
    public Optional<Token> getUserTokenById(@Nonnull String tokenId) {
        requireNotNullOrEmpty("token id", tokenId);
        assertValidTokenId(tokenId);
        return getTokenById(tokenId);
    }

    /**
     * An absent token returns empty with no authorization check. A found project token requires
     * the caller to be admin of that project, and any other token requires privilege on it; both
     * failures throw rather than return empty.
     */
    @Nonnull
    public Optional<Token> getTokenById(@Nonnull String tokenId) {
        Objects.requireNonNull(tokenId, "tokenId is required");
        log.trace("Getting token for Id '{}'", tokenId);
        Optional<Token> optionalFoundToken = tokenStorageService.findTokenById(tokenId);
        if (optionalFoundToken.isEmpty()) {
            return optionalFoundToken;
        }
        Token foundToken = optionalFoundToken.get();
        if (foundToken.getProjectKey() != null) {
            assertCanGetProjectRoleToken(foundToken);
            return optionalFoundToken;
        }
        authorizationService.assertHasPrivilegeOnToken(foundToken, true);
        return optionalFoundToken;
    }

    /**
     * The exception names the principal through its toString.
     */
    private void assertCanGetProjectRoleToken(Token foundToken) {
        String projectKey = foundToken.getProjectKey();
        if (!projectAdminAuthenticator.isLoggedInProjectAdmin(projectKey)) {
            throw new ForbiddenException("Principal " + authenticationService.getLoggedInPrincipal() + " is not allowed to manage this token");
        }
    }

    /**
     * Same project-admin rule as assertCanGetProjectRoleToken; the principal is cast to
     * AccessPrincipal only to list its scopes in the error.
     */
    private void assertCanRevokeProjectRoleToken(Token foundToken) {
        String projectKey = foundToken.getProjectKey();
        if (!projectAdminAuthenticator.isLoggedInProjectAdmin(projectKey)) {
            AccessPrincipal loggedInPrincipal = (AccessPrincipal) authenticationService.getLoggedInPrincipal();
            Collection<String> scopes = loggedInPrincipal.getEffectiveScopes();
            throw new ForbiddenException("Principal " + loggedInPrincipal.getName() + " with scopes " + scopes +
                    " cannot delete token " + foundToken.getId() + " owned by " + foundToken.getOwner());
        }
    }

    /**
     * Each scope is lowercased and trimmed before parsing, scopes that do not parse are ignored,
     * and one match against the self-revocation scope is enough. Principals that are not
     * AccessPrincipal never qualify.
     */
    private boolean hasSelfRevocableScope() {
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal instanceof AccessPrincipal loggedInPrincipal) {
            Collection<String> scopes = loggedInPrincipal.getEffectiveScopes();
            return scopes.stream().anyMatch(scope -> PermissionScopeMatcher.tryParse(scope.toLowerCase().trim())
                    .map(m -> m.matches(selfRevocablePermissionScope)).orElse(false));
        }
        return false;
    }

    /**
     * Bulk delete in storage: no workers, audit entries or security-change events are produced.
     */
    public void deleteTokensByUsername(@Nonnull String username) {
        Objects.requireNonNull(username, "username is required");
        log.trace("Deleting all active tokens for user: '{}'", username);

        int deleted = tokenStorageService.deleteTokensByUsername(username);
        if (deleted > 0) {
            log.info("Deleted {} tokens with user: '{}'.", deleted, username);
        } else {
            log.debug("No tokens with user: '{}' found to delete.", username);
        }
    }

    /**
     * Revocable-only searches pass the revocation threshold in milliseconds to storage; other
     * searches match on the pattern alone.
     */
    private List<Token> searchUserTokens(TokenSearchFilter searchFilter) {
        log.debug("Searching for token query: {} with limit: {}", searchFilter.getPattern(), searchFilter.getLimit());

        if (searchFilter.isOnlyRevocable()) {
            long revocableExpiryThresholdMillis = TimeUnit.SECONDS.toMillis(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                    .getToken().getRevocation().getRevocableExpiryThreshold());
            return tokenStorageService.searchRevocableTokensByPattern(searchFilter, revocableExpiryThresholdMillis);
        } else {
            return tokenStorageService.searchUserTokensByPattern(searchFilter);
        }
    }

    /**
     * Cursor paging: a limit of zero or less becomes 15. A page shorter than the limit is the last
     * one and gets no cursor, while a full page gets a cursor from its last token. Example: with a
     * limit of 15, 15 hits give a cursor and 14 give none; exactly 15 remaining tokens return a
     * cursor, and the next call comes back empty.
     */
    public TokensWithPaging searchUserTokensWithCursor(TokenSearchFilter searchFilter) {
        log.debug("Searching for token query: {} with limit: {} and cursor", searchFilter.getPattern(),
                searchFilter.getLimit());

        // setting default limit if not provided
        searchFilter = searchFilter.getLimit() > 0 ? searchFilter :
                searchFilter.toBuilder().limit(DEFAULT_SEARCH_RESULTS_LIMIT).build();

        List<Token> foundTokens = searchUserTokens(searchFilter);
        log.debug("Total of {} token(s) found for search token query: {} and cursor: {}",
                foundTokens.size(), searchFilter.getPattern(), searchFilter.getCursor());

        log.trace("Tokens before filtering: {}", foundTokens.stream().map(Token::getId).toList());
        var searchResultsBuilder = TokensWithPaging.builder().tokens(foundTokens);
        // Return response without cursor if no tokens found
        // or tokens length is less than searchFilter limit
        if (foundTokens.size() < searchFilter.getLimit()) {
            return searchResultsBuilder.build();
        }

        // The cursor is the last token's creation time plus that token's value in the ordering
        // column.
        Token lastFoundToken = foundTokens.get(foundTokens.size() - 1);

        return searchResultsBuilder
                .createdCursor(lastFoundToken.getCreated())
                .orderByColValCursor(
                        getOrderByValueCursor(lastFoundToken, searchFilter.getOrderBy().getOrderByCol())
                ).build();
    }

    /**
     * ISSUED_AT and any unlisted column give an empty string, which leaves the creation time as
     * the only cursor position.
     */
    private String getOrderByValueCursor(Token token, ColumnOrder orderByColumn) {
        return switch (orderByColumn) {
            case TOKEN_ID -> token.getId();
            case ISSUER -> token.getOwner();
            case SUBJECT -> token.getSubject();
            case EXPIRY -> String.valueOf(token.getExpirationTime());
            case ISSUED_AT -> "";
            default -> "";
        };
    }

    /**
     * Bulk delete in storage by username and scope, with no workers, audit entries or events.
     */
    public void deleteTokensUsernameAndScope(@Nonnull String username, @Nonnull String scope) {
        Objects.requireNonNull(username, "username is required");
        Objects.requireNonNull(scope, "scope is required");
        log.trace("Deleting all active tokens for user: '{}'", username);

        int deleted = tokenStorageService.deleteTokensByUsernameAndScope(username, scope);
        if (deleted > 0) {
            log.info("Deleted {} tokens with user: '{}' and scope '{}'.", deleted, username, scope);
        } else {
            log.debug("No tokens with user: '{}' and scope {} found to delete.", username, scope);
        }
    }

    private String getLoggedInName() {
        return authenticationService.getLoggedInPrincipal().getName();
    }

    /**
     * Unlike getLoggedInName, this reads from the authorization service and throws
     * IllegalStateException when nobody is logged in.
     */
    @Nonnull
    private String getLoggedInFormatedName() {
        Optional<String> loggedIn = authorizationService.getLoggedIn();
        return loggedIn.orElseThrow(() -> new IllegalStateException("Cannot get owner formatted name " +
                "without a logged in user/service"));
    }

    /**
     * A null username means the token is for the caller's own subject.
     */
    private String getEffectiveSubjectFormattedName(@Nullable String username) {
        if (username == null) {
            // Ensure token subject is set
            return getLoggedInSubjectFormattedName();
        }
        return username;
    }

    /**
     * Get the effective owner, taking into account the {@code owner} and the
     * logged in {@code authorizationService}
     * <p>
     * If the logged in user is an admin and supplied an owner then
     * retain its value
     * <p>
     * Otherwise, reassign the owner with the federated name of the logged in user's serviceId
     *
     * @param owner a supplied owner
     * @return the effective owner
     */
    private String getEffectiveOwner(@Nullable String owner) {
        if (authorizationService.loggedInAdmin() && owner != null) {
            return owner;
        }
        return getServiceIdFormattedName();
    }

    private String getLoggedInSubjectFormattedName() {
        return getLoggedInAccessPrincipal().getFormattedName();
    }

    /**
     * Fails with IllegalStateException for any principal that is not an AccessPrincipal.
     */
    private AccessPrincipal getLoggedInAccessPrincipal() {
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (principal instanceof AccessPrincipal accessPrincipal) {
            return accessPrincipal;
        }
        throw new IllegalStateException("Should not get here if the logged in is not an access principal");
    }

    /**
     * The comparison ignores case; a mismatch is Forbidden, so a refresh cannot produce a token
     * for a different subject.
     */
    private void validateSubject(Token token, String subjectName) {
        if (!subjectName.equalsIgnoreCase(token.getSubject())) {
            log.debug("Subject name in the token and in the request do not match. token subject={}, request={}", token.getSubject(), subjectName);
            throw new ForbiddenException("The subject in the existing token and the provided subject don't match.");
        }
    }

    /**
     * Refresh is allowed until the expiration plus the grace period. Example: an expiration of
     * 1_000_000 ms and a grace of 3600 s allow refresh until 4_600_000 ms. Tokens without an
     * expiration (0), and a grace of 0, are never treated as expired.
     */
    private boolean isRefreshTokenExpired(Token token) {
        long gracePeriodMillis = TimeUnit.SECONDS.toMillis(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                .getToken().getRefreshExpiry());
        long tokenExpirationTimeMillis = token.getExpirationTime();
        long nowMillis = ClockUtils.epochMillis();
        return tokenExpirationTimeMillis > 0 && gracePeriodMillis > 0 && nowMillis > tokenExpirationTimeMillis + gracePeriodMillis;
    }

    /**
     * Core creation: fills defaults, authorizes unless told not to, checks the audience and runs
     * before-create workers. It then builds the payload and the record, lets the enrichers amend
     * the record, and hands it to createToken, which decides whether to store it.
     */
    private CreatedToken doCreateToken(@Nonnull TokenSpec tokenSpec, boolean skipAuthorization, boolean allowNonServiceAdmin, boolean skipSimultaneousLoginCheck) {
        Objects.requireNonNull(tokenSpec, "tokenSpec is required");
        // The issue time is captured once, so the expiration, the reference token and the stored
        // creation time all come from the same instant.
        long issuedAtInMillis = ClockUtils.epochMillis();

        // The audience is defaulted before authorization and validation, so both see its final
        // value.
        setEffectiveAudience(tokenSpec);

        if (!skipAuthorization) {
            assertCanCreateTokenWrapper(tokenSpec, allowNonServiceAdmin);
        }
        validateAudience(tokenSpec);

        long expiresInInSeconds = setEffectiveExpiresIn(tokenSpec);

        if (WorkerExecutionUtils.shouldRunBeforeCreateTokenWorkers(tokenSpec)) {
            log.debug("Starting worker execution before token creation");
            Principal principal = authenticationService.getLoggedInPrincipal();
            workerService.runWorkers(new BeforeCreateTokenPayload(tokenSpec, principal));
        }

        // A random UUID refresh token is handed back to the caller in CreatedToken; only its
        // double SHA-256 hash goes on the record.
        String refreshToken = tokenSpec.isRefreshable() ? UUID.randomUUID().toString() : null;

        // Payload expiry starts at 0, meaning no expiration, and is replaced below only for a
        // positive expires_in.
        TokenPayloadImpl.Builder tokenPayloadBuilder = TokenPayloadImpl.builder()
                .audience(StringUtils.join(tokenSpec.getAudience(), " "))
                .subject(tokenSpec.getSubject())
                .extension(tokenSpec.getExtension())
                .version(JwtAccessTokenVersion.current().getVersionString())
                .issuer(tokenSpec.getOwner())
                .expiry(0L)
                .scope(String.join(" ", tokenSpec.getScope()));

        // username is null when the subject holds none; the record starts non-persistent, and its
        // type is resolved from the extension.
        TokenImpl.Builder builder = TokenImpl.builder()
                .subject(tokenSpec.getSubject())
                .username(SubjectFQN.tryExtractUsername(tokenSpec.getSubject()).orElse(null))
                .owner(tokenSpec.getOwner())
                .scope(String.join(" ", tokenSpec.getScope()))
                .refreshToken(hashRefreshToken(refreshToken))
                .description(tokenSpec.getDescription())
                .persistent(false)
                .type(TokenTypeUtils.resolveTokenType(tokenSpec.getExtension()).getValue());

        String stringReferenceToken = null;
        long expirationTime = 0;
        // Example: an issue time of 1_000_000 ms and an expires_in of 3600 give an expirationTime
        // of 4_600_000 ms and a payload expiry of 3600. Zero or negative values leave the token
        // without expiration.
        if (expiresInInSeconds > 0) {
            expirationTime = expiresInToExpirationTimeInMillis(issuedAtInMillis, expiresInInSeconds);
            builder.expirationTime(expirationTime);
            tokenPayloadBuilder.expiry(expiresInInSeconds);
        }

        // The reference token embeds the expiration, which is 0 when there is none. Its hash goes
        // on the record, and its plain string is returned to the caller.
        if (tokenSpec.includeReferenceToken()) {
            ReferenceToken referenceToken = ReferenceToken.createReferenceToken(expirationTime);
            builder.hashedReference(referenceToken.getHashed());
            stringReferenceToken = referenceToken.toString();
        }

        // A project key taken from the first scope marks the record as a project token, which
        // switches later read and revoke checks to the project-admin rules.
        Optional<String> projectKeyFromScope = extractProjectKey(tokenSpec, skipAuthorization);
        projectKeyFromScope.ifPresent(builder::projectKey);
        // An oversized payload is dropped (set to null), or rejected when a reference token is
        // included.
        TokenPayloadImpl payload = getValidTokenPayload(tokenPayloadBuilder.build(), tokenSpec.includeReferenceToken());

        Token token = builder.payload(payload).build();
        // Each enricher sees the result of the previous one; a null return keeps the current
        // token.
        for (TokenEnricher enricher : enrichers) {
            Token tokenTmp = enricher.enrich(token);
            if (tokenTmp != null) {
                token = tokenTmp;
            }
        }

        // Whether an impersonated tenant is set is passed on as a flag for the persistence
        // decision.
        return new CreatedToken(tokenSpec,
                createToken(token, issuedAtInMillis, tokenSpec.getExtension(), tokenSpec.isRefreshable(), skipSimultaneousLoginCheck,
                    tokenSpec.getImpersonatedTenantId() != null), refreshToken, stringReferenceToken);
    }

    /**
     * The record must not arrive with an ID. A fresh UUID is assigned, and the presence of a
     * hashed reference counts as including a reference token.
     */
    private Token createToken(Token token, long issueAtInMillis, String tokenExtension, boolean isTokenRefreshable,
            boolean skipSimultaneousLoginCheck, boolean isImpersonatedTenantToken) {
        if (StringUtils.isNotBlank(token.getId())) {
            throw new IllegalArgumentException("token already has an ID");
        }
        return createToken(token, issueAtInMillis, UUID.randomUUID().toString(), tokenExtension, isTokenRefreshable,
                token.getHashedReference() != null, skipSimultaneousLoginCheck, isImpersonatedTenantToken);
    }

    /**
     * Deletes the user's other sessions when required, then asks TokenPersistenceUtils whether to
     * store the token. A non-persistent token is returned with its ID and issue time, is never
     * written and gets no kid. A persistent token gets a kid, is stored under the given ID and may
     * emit a project-token metric.
     */
    public Token createToken(Token token, long issueAtInMillis, String tokenId, String tokenExtension,
            boolean isTokenRefreshable, boolean shouldIncludeReference, boolean skipSimultaneousLoginCheck,
            boolean isImpersonatedTenantToken) {
        revokeSimultaneousLoginTokens(token, skipSimultaneousLoginCheck);

        AccessInternalConfigurationService internalConfigurationService = internalConfigurationServicePool.getInternalConfigurationService();

        if (!TokenPersistenceUtils.shouldTokenBePersistent(
                token.getExpirationTime(), issueAtInMillis, tokenExtension,
                isTokenRefreshable, shouldIncludeReference,
                internalConfigurationService.getConfiguration().getToken().getRevocation().getRevocableExpiryThreshold(),
                internalConfigurationService.getConfiguration().getToken().getPersistency().getPersistentExpiryThreshold(),
                isImpersonatedTenantToken)) {
            // This token is not persistent, so we won't save it to the DB
            log.debug("Token is not persistent, it will not be stored in the DB." +
                    " tokenId [{}] extension [{}] issuedAt [{}] refreshable:[{}] reference:[{}] tokenStructure [{}]",
                    tokenId, tokenExtension, issueAtInMillis, isTokenRefreshable, shouldIncludeReference, token);
            return TokenImpl.buildFrom(token)
                    .id(tokenId)
                    .created(issueAtInMillis)
                    .build();
        }

        Certificate cert = certificateService.getTokenIssuerCertificate();

        // kid is the Base64URL form of the SHA-256 thumbprint of the current token issuer
        // certificate.
        String kid = Base64URL.encode(SecurityUtils.calcSha256ThumbprintBytes(cert)).toString();

        Token tokenWithKid = TokenImpl.buildFrom(token)
                .payload(TokenPayloadImpl.buildFrom(token.getPayload())
                        .kid(kid)
                        .build()).build();
        // Callers receive the record returned by storage, not the locally built one.
        Token createdToken = tokenStorageService.createToken(tokenWithKid, issueAtInMillis, tokenId);
        sendProjectRoleTokenCreationMetrics(createdToken);
        return createdToken;
    }

    /**
     * Counts project role token creations only; other tokens leave the metric unchanged.
     */
    protected void sendProjectRoleTokenCreationMetrics(Token createdToken) {
        if (createdToken.getProjectKey() != null) {
            featureAdoptionMetricsService.trackMetricIncreaseWithFeatureAdoption(PROJECT_ROLE_TOKEN, "create", true, Map.of());
        }
    }

    /**
     * Limit on the length of the payload's string form, enforced by getValidTokenPayload.
     */
    public static final int PAYLOAD_LIMIT = 4000;

    public static final String PAYLOAD_EXCEED_ERROR =
            "Cannot create a token with a reference token and a payload that is longer than " + PAYLOAD_LIMIT + " characters";

    /**
     * Example: a payload whose string form is 4001 characters throws IllegalArgumentException when
     * a reference token is included. Without one, the token is built with a null payload, and
     * refreshTokenFromOldModel later refuses to refresh it.
     */
    private TokenPayloadImpl getValidTokenPayload(TokenPayloadImpl payload, boolean referenceTokenIncluded) {
        if (payload.toString().length() > PAYLOAD_LIMIT) {
            if (referenceTokenIncluded) {
                throw new IllegalArgumentException(PAYLOAD_EXCEED_ERROR);
            }
            log.debug("Payload must be less than " + PAYLOAD_LIMIT + " characters, ignoring.");
            return null;
        }
        return payload;
    }

    /**
     * With blockSimultaneousLogin enabled, creating a session token for a named user first deletes
     * that user's existing session tokens from storage. Refreshes skip this, as do non-session
     * tokens and tokens without a username. The deletion produces no workers, audit entries or
     * events.
     */
    private void revokeSimultaneousLoginTokens(Token token, boolean skipSimultaneousLoginCheck) {
        boolean blockSimultaneousLogin = internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getToken().getBlockSimultaneousLogin();
        if (skipSimultaneousLoginCheck || !blockSimultaneousLogin
                || !TokenType.SESSION.getValue().equals(token.getType())
                || StringUtils.isBlank(token.getUsername())) {
            return;
        }

        int revokedTokens = tokenStorageService.deleteTokensByUsernameAndType(token.getUsername(), token.getType());
        log.debug("{} tokens were revoked for user: '{}', and type: {}", revokedTokens, token.getUsername(), token.getType());
    }

    /**
     * Wildcard audiences are rejected unless configuration allows them; the error names the
     * subject and the scopes.
     */
    private void validateAudience(TokenSpec tokenSpec) {
        boolean allowWildcardAudience = internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getToken().getAllowWildcardAudience();
        if (!allowWildcardAudience && hasWildcard(tokenSpec)) {
            throw new IllegalArgumentException("token may not be for all audiences (\"*\") due to configuration; subject " + tokenSpec.getSubject() + " and scope " + tokenSpec.getScope());
        }
    }

    /**
     * Each entry is split on '@', and only entries with exactly two parts count; the trimmed part
     * after '@' must equal '*'. Example: '*@*' and 'svc@ *' match, 'svc@a' does not, and '*' or
     * 'a@b@*' are ignored.
     */
    private boolean hasWildcard(TokenSpec tokenSpec) {
        return tokenSpec.getAudience().stream()
                .map(a -> a.split("@"))
                .filter(parts -> parts.length == 2)
                .map(parts -> parts[1])
                .anyMatch(s -> s.trim().equals("*"));
    }

    /**
     * A null expires_in takes the configured internal default, which is written back into the spec
     * before the value is returned.
     */
    private long setEffectiveExpiresIn(TokenSpec tokenSpec) {
        if (tokenSpec.getExpiresIn() == null) {
            long expiresInInSeconds = internalConfigurationServicePool.getInternalConfigurationService()
                    .getConfiguration().getToken().getDefaultExpiryInternal();
            tokenSpec.expiresIn(expiresInInSeconds);
        }
        return tokenSpec.getExpiresIn();
    }

    /**
     * Returns null for null input. Otherwise it takes SHA-256 over the ASCII bytes, then SHA-256
     * over that digest, rendered by Guava as lowercase hex. Creation and every lookup use this
     * same form.
     */
    @Nullable
    private String hashRefreshToken(@Nullable String refreshToken) {
        if (refreshToken == null) {
            return null;
        }
        byte[] sha2Bytes = Hashing.sha256().hashString(refreshToken, StandardCharsets.US_ASCII).asBytes();
        return Hashing.sha256().hashBytes(sha2Bytes).toString();
    }

    /**
     * Admins get an empty list. For anyone else, every project key is tested, so the cost grows
     * with the number of projects; userGroupsApply is only logged.
     */
    private List<String> getProjectAdminProjects(String username) {
        if (authorizationService.isAdmin()) {
            return List.of();
        }

        boolean userGroupsApply = true;
        log.debug("Get projects for project admin `{}`; userGroupsApply: {} ;", username, userGroupsApply);
        return getAllProjectKeys().stream().filter(projectKey -> isUserProjectAdmin(username, projectKey)).toList();
    }

    /**
     * With users v2, both direct and group-based admin rights count. Otherwise the member service
     * is asked with group membership applied but an empty group list.
     */
    private boolean isUserProjectAdmin(String username, String projectKey) {
        if (enabledEntities.isUsersV2Enabled()) {
            return projectUserServiceV2.isProjectAdmin(projectKey, username) ||
                    projectUserServiceV2.isProjectAdminByGroup(projectKey, username);
        }
        return projectMemberService.isUserProjectAdmin(
                projectKey,
                username,
                true /* userGroupsApply */,
                /* userGroups */ Collections.emptyList(),
                projectRepository.shouldIgnoreCache()
        );
    }

    /**
     * Uses the project v2 repository when it is enabled, otherwise the v1 repository.
     */
    private List<String> getAllProjectKeys() {
        if (enabledEntities.isProjectV2Enabled()) {
            return projectRepositoryV2.getAllProjectKeys();
        }
        return projectRepository.getAllProjectKeys();
    }

    /**
     * Builds the JWT from the record's ID, subject and owner and from the spec's scope, extension
     * and audience, with iat supplied by the caller. exp is set only for a positive expiration,
     * the tenant ID claim only in multi-tenant mode, and the key and certificate come from
     * matching selectors.
     */
    private JwtAccessToken buildAndSignAccessToken(@Nonnull Token token, @Nonnull TokenSpec tokenSpec, long issuedAtInMillis) {
        String tokenId = token.getId();
        if (StringUtils.isBlank(tokenId)) {
            throw new IllegalStateException("Token has no ID");
        }
        JwtAccessTokenImpl.Builder accessTokenBuilder = JwtAccessTokenImpl.builder()
                .issuedAt(issuedAtInMillis)
                .tokenId(tokenId)
                .subject(token.getSubject())
                .issuer(token.getOwner())
                .scope(tokenSpec.getScope())
                .extension(tokenSpec.getExtension())
                .audience(tokenSpec.getAudience());
        if (token.getExpirationTime() > 0) {
            accessTokenBuilder.expirationTime(token.getExpirationTime());
        }
        if (multiTenantService.isEnabled()) {
            accessTokenBuilder.customClaim(TENANT_ID_CLAIM, multiTenantService.getTenantId());
        }

        PrivateKey privateKey = getPrivateKey(tokenSpec);
        Certificate certificate = getCertificate(tokenSpec);
        return accessTokenBuilder
                .buildAndSign(privateKey, certificate);
    }

    /**
     * The impersonated tenant's key is used only when an impersonated ID is present and the
     * current tenant is a system tenant; otherwise the server's own issuer key is used.
     * getCertificate follows the same rule, so the key and the certificate belong together.
     */
    private PrivateKey getPrivateKey(TokenSpec tokenSpec) {
        if (tokenSpec.getImpersonatedTenantId() != null && internalConfigurationServicePool.getSystemConfiguration().isSystemTenant()) {
            String impersonatedTenantId = tokenSpec.getImpersonatedTenantId();
            return certificateService.getSystemTenantTokenIssuerPrivateKey(impersonatedTenantId);
        }
        return certificateService.getTokenIssuerPrivateKey();
    }

    private Certificate getCertificate(TokenSpec tokenSpec) {
        if (tokenSpec.getImpersonatedTenantId() != null && internalConfigurationServicePool.getSystemConfiguration().isSystemTenant()) {
            return certificateService.getSystemTenantTokenIssuerCertificate(tokenSpec.getImpersonatedTenantId());
        }
        return certificateService.getTokenIssuerCertificate();
    }

    /**
     * Seconds are converted to milliseconds before adding; 3600 s after 1_000_000 ms gives
     * 4_600_000 ms.
     */
    private long expiresInToExpirationTimeInMillis(long issuedAtInMillis, long expiresInInSeconds) {
        return issuedAtInMillis + TimeUnit.SECONDS.toMillis(expiresInInSeconds);
    }

    /**
     * Revokes all tokens matching the given subject DB pattern and optional username.
     *
     * @param subjectDbPattern the subject DB pattern
     * @param optionalUsername the username, may be null
     */
    @Override
    @Transactional
    public void revokeTokensBySubjectDbPatternAndUsername(String subjectDbPattern, String optionalUsername) {
        // The tokens found go through deleteTokens, so workers, audit and delete events all run
        // within the same transaction.
        log.debug("Deleting tokenCount by subject db pattern and username `{}`/`{}`", subjectDbPattern, optionalUsername);
        List<Token> tokens = tokenStorageService.searchTokensBySubjectDbPatternAndUsername(subjectDbPattern, optionalUsername);
        deleteTokens(tokens);
    }

    /**
     * Batch removal: before-revoke workers run in one call for all qualifying tokens. All IDs are
     * then deleted in a single storage call, audited together and published as one event holding a
     * delete change per token.
     */
    private void deleteTokens(@Nonnull Collection<Token> tokens) {
        final Collection<Token> tokensToRunWorkers = tokens.stream()
                .filter(WorkerExecutionUtils::shouldRunBeforeRevokeTokenWorkers).toList();
        if (!tokensToRunWorkers.isEmpty()) {
            log.debug("Starting {} worker executions before revocation of {} tokens", tokensToRunWorkers.size(), tokens.size());
            Principal principal = authenticationService.getLoggedInPrincipal();

            final List<BeforeRevokeTokenPayload> payloads = tokensToRunWorkers.stream()
                    .map(token -> new BeforeRevokeTokenPayload(token, principal)).toList();
            workerService.runWorkers(payloads);
        }
        int removedTokens = tokenStorageService.deleteTokensByIds(tokens.stream().map(Token::getId).toList());
        log.debug("Removed {} tokens", removedTokens);
        tokenAuditor.tokensRevoked(tokens);
        notifyRemovedTokens(tokens);
    }

    /**
     * Read-only counterpart that returns the tokens revokeTokensBySubjectDbPatternAndUsername
     * would remove.
     */
    @Override
    public List<Token> getTokensBySubjectDbPatternAndUsername(String subjectDbPattern, String optionalUsername) {
        log.debug("Find tokens by subject db pattern and username `{}`/`{}`", subjectDbPattern, optionalUsername);
        return tokenStorageService.searchTokensBySubjectDbPatternAndUsername(subjectDbPattern, optionalUsername);
    }

    /**
     * Only callers authenticated with an access token may create an identity token. The new token
     * keeps the caller token's issuer and user subject, uses the '*@*' audience and keeps only
     * scopes starting with 'applied-permissions/'. It takes the configured default expiry,
     * includes a reference token, and is created with authorization skipped.
     */
    public TokenResponseModel createIdentityToken(String description) {
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        if (!(loggedInPrincipal instanceof TokenPrincipal loggedInToken)) {
            throw new ForbiddenException("Not access token authentication");
        }
        TokenSpec tokenSpec = TokenSpec.create()
                .owner(loggedInToken.getAccessToken().getIssuer())
                .subject(usernameToTokenSubject(loggedInToken.getName()))
                .audience("*@*")
                // Copy scopes from the logged in token
                .scope(loggedInToken.getAccessToken().getScope().stream()
                        .filter(scope -> scope.startsWith("applied-permissions/")) // Only retain user level permissions scopes
                        .toList())
                .expiresIn(internalConfigurationServicePool.getInternalConfigurationService()
                        .getConfiguration().getToken().getDefaultExpiry())
                .description(description)
                .includeReferenceToken(true);
        CreatedSignedToken signedToken = createTokenInternal(tokenSpec, true, true);
        return createTokenModel(signedToken);
    }

    /**
     * Looks tokens up by ID straight from storage; unknown IDs are simply missing from the list.
     */
    public List<Token> getTokensByID(List<String> tokenIds) {
        return tokenStorageService.findTokenByIds(tokenIds).stream().toList();
    }

    /**
     * Each change diffs the removed token against EMPTY_TOKEN and carries the token as both the
     * old and the current entity.
     */
    private void notifyRemovedTokens(Collection<Token> tokens) {
        SecurityChanges.SecurityChangesBuilder builder = SecurityChanges.builder();
        tokens.stream()
                .map(token -> new SecurityChange(SecurityEntityType.tokens, SecurityChangeType.delete, token, token,
                        getDiffs(token, EMPTY_TOKEN)))
                .forEach(builder::change);
        eventPublisher.publishEvent(builder.build());
    }

    @Autowired
    public void setTokenAuditor(TokenAuditor tokenAuditor) {
        this.tokenAuditor = tokenAuditor;
    }

    @Autowired
    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Autowired
    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Autowired
    public void setCertificateService(CertificateService certificateService) {
        this.certificateService = certificateService;
    }

    @Autowired
    public void setWorkerService(WorkerService workerService) {
        this.workerService = workerService;
    }

    /**
     * Maximum-length check on the ID; 36 is the length of the UUID strings that createToken
     * assigns.
     */
    void assertValidTokenId(String tokenId) {
        ArgUtils.requireMaxLength(tokenId, TOKEN_ID_VALID_SIZE, "token id must be 36 characters");
    }

    /**
     * Expiry in seconds for internal access communication tokens, read from configuration on each
     * call.
     */
    @Override
    public long getInternalTokenExpiry() {
        return internalConfigurationServicePool.getInternalConfigurationService()
                .getConfiguration().getToken().getAccessCommunicationTokenExpirySecs();
    }
}
