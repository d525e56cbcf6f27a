/*
 * Exchanges an externally issued OIDC ID token for an access token signed by this server.
 * tokenExchange parses the subject token once into a TokenWrapper, checks grant and token type,
 * loads the provider configuration, and verifies signature, expiry, audience, issuer and, for
 * strict GitHub providers, organization. IdentityMappingMatcher then picks the mapping whose token
 * spec shapes the new token. That spec is filled in a fixed order: username and groups from
 * claims, application scope, server defaults, then an optional VCS commit extension.
 * InternalTokenService signs the result and a usage metric is logged; any failed check throws
 * before a token or metric is produced.
 */
package org.jalrenor.access.server.service.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.Nonnull;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.metrics.backoffice.AccessBackofficeMetricsService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.GrantType;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.util.TokenScopeUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.validator.UserValidator;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OIDCTokenService {
    /**
     * Only this subject token type is accepted; validateSubjectTokenType rejects every other
     * value.
     */
    public static final String SUBJECT_TOKE_TYPE = "urn:ietf:params:oauth:token-type:id_token";
    private static final String FEATURE_TOKEN_EXCHANGE = "jfac_oidc_token_exchange";
    /**
     * Audience given to tokens whose mapping leaves the audience blank.
     */
    public static final String DEFAULT_TOKEN_AUDIENCE = "*@*";
    /**
     * Expiration applied when the mapping's expiresIn is null, zero or negative.
     */
    public static final long DEFAULT_TOKEN_EXPIRATION = 3600;
    private static final String VCS_COMMIT_KEY = "vcsCommit";
    private static final String VCS_COMMIT_REVISION = "revision";
    private static final String VCS_COMMIT_BRANCH = "branch";
    private static final String VCS_COMMIT_URL = "vcsUrl";
    private final OIDCService oidcService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final IdentityMappingMatcher identityMappingMatcher;
    private final InternalTokenService tokenService;
    private final AccessJwksProvider jwksProvider;
    private final AccessBackofficeMetricsService accessBackofficeMetricsService;

    /**
     * Besides storing collaborators, hands complexPatternResolver to ClaimAttributeResolver
     * through a static initialize call, so the resolver is set up when this bean is constructed
     * and shared by every later resolveClaim or resolveClaims call.
     */
    public OIDCTokenService(OIDCService oidcService, AccessNodeIdProvider accessNodeIdProvider, IdentityMappingMatcher identityMappingMatcher, InternalTokenService tokenService, AccessJwksProvider jwksProvider, AccessBackofficeMetricsService accessBackofficeMetricsService, ComplexPatternResolver complexPatternResolver) {
        this.oidcService = oidcService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.identityMappingMatcher = identityMappingMatcher;
        this.tokenService = tokenService;
        this.jwksProvider = jwksProvider;
        this.accessBackofficeMetricsService = accessBackofficeMetricsService;
        ClaimAttributeResolver.initialize(complexPatternResolver);
    }

    /**
     * Parsing happens first, so a malformed token fails before grant or type checks. The mapping
     * must match the provider name, project key, optional mapping name and the token's claims, or
     * the request is forbidden. Signing comes before the metric, so a failed creation logs
     * nothing.
     */
    public CreatedSignedToken tokenExchange(OIDCTokenExchangeModel tokenExchangeModel) {
        TokenWrapper tokenWrapper = new TokenWrapper(tokenExchangeModel.subjectToken());
        validateGrantType(tokenExchangeModel.grantType());
        validateSubjectTokenType(tokenExchangeModel.subjectTokenType());
        boolean isGithubApp = isGithubApp(tokenExchangeModel);
        OIDCConfig config = getOIDCConfig(tokenExchangeModel.providerName(), isGithubApp);
        assertValidToken(tokenWrapper, config);
        IdentityMapping mapping = identityMappingMatcher.getMatchingIdentityMapping(config.name(), tokenExchangeModel.projectKey(), tokenWrapper.getClaimsSet().getClaims(), tokenExchangeModel.identityMappingName(), isGithubApp).orElseThrow(() -> new ForbiddenException("The subject token is not allowed"));
        OIDCTokenRequestEntityModel tokenSpec = mapping.tokenSpec();
        resolveUserPattern(tokenSpec, tokenWrapper);
        resolveGroupsPattern(tokenSpec, tokenWrapper);
        resolveApplicationKey(tokenSpec, tokenExchangeModel.applicationKey());
        setTokenDefaults(mapping, config.name(), tokenWrapper);
        TokenSpec tokenSpecBuilder = tokenSpec.toTokenSpec().includeReferenceToken(tokenExchangeModel.includeReferenceToken());
        addVcsCommitExtension(tokenSpecBuilder, tokenExchangeModel);
        CreatedSignedToken signedToken = tokenService.createTokenInternal(tokenSpecBuilder);
        logMetric(tokenExchangeModel, config, mapping, tokenWrapper, isGithubApp);
        return signedToken;
    }

    private void addVcsCommitExtension(TokenSpec tokenSpec, OIDCTokenExchangeModel tokenExchangeModel) {
        Optional<String> extensionOpt = buildVcsCommitExtensionJson(tokenExchangeModel.revision(), tokenExchangeModel.repo(), tokenExchangeModel.branch());
        extensionOpt.ifPresent(tokenSpec::extension);
    }

    /**
     * Builds a JSON extension only from the non-empty values. For revision "abc", empty repo and
     * branch "main" it yields {"vcsCommit":{"revision":"abc","branch":"main"}}; LinkedHashMap
     * keeps the key order revision, vcsUrl, branch.
     */
    private Optional<String> buildVcsCommitExtensionJson(String revision, String repo, String branch) {
        Map<String, Object> vcsCommit = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(revision)) {
            vcsCommit.put(VCS_COMMIT_REVISION, revision);
        }
        if (StringUtils.isNotEmpty(repo)) {
            vcsCommit.put(VCS_COMMIT_URL, repo);
        }
        if (StringUtils.isNotEmpty(branch)) {
            vcsCommit.put(VCS_COMMIT_BRANCH, branch);
        }
        // With no VCS values there is no extension at all, instead of an empty object.
        if (vcsCommit.isEmpty()) {
            return Optional.empty();
        }
        Map<String, Object> ext = Map.of(VCS_COMMIT_KEY, vcsCommit);
        try {
            return Optional.of(JsonUtils.getInstance().writeValueAsString(ext));
        } catch (Exception e) {
            log.warn("Failed to serialize extension JSON", e);
            return Optional.empty();
        }
    }

    /**
     * A provider name like "ci@github" marks a GitHub App request; the part before "@" then
     * selects the GitHub configuration.
     */
    private boolean isGithubApp(OIDCTokenExchangeModel tokenExchangeModel) {
        return tokenExchangeModel.providerName().endsWith("@github");
    }

    private void logMetric(OIDCTokenExchangeModel tokenExchangeModel, OIDCConfig config, IdentityMapping mapping, TokenWrapper tokenWrapper, boolean isGithubApp) {
        Map<String, String> labels = getLabels(config, mapping, tokenWrapper, tokenExchangeModel, isGithubApp);
        accessBackofficeMetricsService.logMetric(FEATURE_TOKEN_EXCHANGE, 1L, labels);
    }

    /**
     * Appends an application scope to the spec's scope. A blank key is skipped, and a key longer
     * than 255 characters is silently ignored rather than rejected.
     */
    private void resolveApplicationKey(OIDCTokenRequestEntityModel tokenSpec, String applicationKey) {
        if (StringUtils.isBlank(applicationKey)) {
            log.debug("applicationKey was not provided");
            return;
        }
        // The XSS check runs before the length check, so an unsafe key fails even when it is also
        // too long.
        UserValidator.validateXSS(applicationKey, "applicationKey");
        if (applicationKey.length() > 255) {
            log.debug("applicationKey is too long");
            return;
        }
        String currentScope = tokenSpec.getScope();
        String applicationScope = ScopeContainer.APPLICATION_RESOURCE_FORMAT.apply(applicationKey);
        if (StringUtils.isBlank(currentScope)) {
            tokenSpec.setScope(applicationScope);
        } else {
            tokenSpec.setScope(currentScope + " " + applicationScope);
        }
    }

    /**
     * Metric labels come from the provider config, the mapping, the verified claims and the
     * optional CLI fields of the request; optional values are added only when non-blank.
     */
    private Map<String, String> getLabels(OIDCConfig oidcConfig, IdentityMapping mapping, TokenWrapper tokenWrapper, OIDCTokenExchangeModel tokenExchangeModel, boolean isGithubApp) {
        Map<String, String> labels = new HashMap<>();
        labels.put("provider_name", oidcConfig.name());
        labels.put("mapping_name", mapping.name());
        labels.put("provider_type", isGithubApp ? "Github App" : oidcConfig.providerType());
        JWTClaimsSet claimsSet = tokenWrapper.getClaimsSet();
        labels.put("issuer", claimsSet.getIssuer());
        // workflow_ref and repository are read as raw claims and stringified, so a claim of any
        // JSON type becomes a label.
        Optional.ofNullable(claimsSet.getClaim("workflow_ref")).map(Object::toString).filter(StringUtils::isNotBlank).ifPresent(workflowRef -> addWorkflowLabels(workflowRef, labels));
        Optional.ofNullable(claimsSet.getClaim("repository")).map(Object::toString).filter(StringUtils::isNotBlank).ifPresent(repository -> labels.put("repository", repository));
        if (StringUtils.isNotBlank(oidcConfig.tokenIssuer())) {
            // The organization label is only set for GitHub Apps or GitHub provider types, where
            // tokenIssuer holds the organization; token_issuer is set for any provider with one.
            if (isGithubApp || "GitHub".equalsIgnoreCase(oidcConfig.providerType()) || "GitHub".equalsIgnoreCase(tokenExchangeModel.providerType())) {
                labels.put("organization", oidcConfig.tokenIssuer());
            }
            labels.put("token_issuer", oidcConfig.tokenIssuer());
        }
        if (StringUtils.isNotBlank(tokenExchangeModel.runId())) {
            labels.put("run_id", tokenExchangeModel.runId());
        }
        if (StringUtils.isNotBlank(tokenExchangeModel.jobId())) {
            labels.put("job_id", tokenExchangeModel.jobId());
        }
        if (StringUtils.isNotBlank(tokenExchangeModel.repo())) {
            labels.put("repo", tokenExchangeModel.repo());
        }
        if (StringUtils.isNotBlank(tokenExchangeModel.providerType())) {
            labels.put("provider_type_cli", tokenExchangeModel.providerType());
        }
        return labels;
    }

    /**
     * workflow_uid is the text before the first "@";
     * "org/repo/.github/workflows/ci.yml@refs/heads/main" gives
     * "org/repo/.github/workflows/ci.yml", and a value without "@" is used whole.
     */
    private void addWorkflowLabels(String workflowRef, Map<String, String> labels) {
        labels.put("workflow_ref", workflowRef);
        labels.put("workflow_uid", StringUtils.substringBefore(workflowRef, "@"));
    }

    /**
     * Turns the groups pattern into a groups scope. A pattern is optional, but once given it must
     * resolve to at least one group, or the exchange fails.
     */
    private void resolveGroupsPattern(OIDCTokenRequestEntityModel tokenSpec, TokenWrapper tokenWrapper) {
        if (StringUtils.isBlank(tokenSpec.getGroupsPattern())) {
            log.debug("No groups pattern was provided");
            return;
        }
        // A null complex flag counts as false, so patterns are not treated as regular expressions
        // unless explicitly enabled.
        boolean regexEnabled = tokenSpec.getComplexGroupsPattern() != null && tokenSpec.getComplexGroupsPattern();
        List<String> groups = ClaimAttributeResolver.resolveClaims(tokenSpec.getGroupsPattern(), tokenWrapper.getClaimsSet().getClaims(), regexEnabled);
        if (CollectionUtils.isNotEmpty(groups)) {
            // Each group is quoted and comma-joined after the prefix: groups dev and ops with
            // scope "x" give "x applied-permissions/groups:"dev","ops""; trim removes the leading
            // space when the scope was empty.
            String groupScope = groups.stream().map(g -> "\"" + g + "\"").collect(Collectors.joining(",", "applied-permissions/groups:", ""));
            String scope = StringUtils.defaultString(tokenSpec.getScope());
            tokenSpec.setScope((scope + " " + groupScope).trim());
        } else {
            throw new IllegalArgumentException("Failed to resolve group from claim: " + tokenSpec.getGroupsPattern());
        }
    }

    /**
     * Same contract as resolveGroupsPattern for the username: no pattern is fine, but a pattern
     * resolving to an empty string aborts the exchange.
     */
    private void resolveUserPattern(OIDCTokenRequestEntityModel tokenSpec, TokenWrapper tokenWrapper) {
        if (StringUtils.isBlank(tokenSpec.getUsernamePattern())) {
            log.debug("No username pattern was provided");
            return;
        }
        boolean regexEnabled = tokenSpec.getComplexUsernamePattern() != null && tokenSpec.getComplexUsernamePattern();
        String username = ClaimAttributeResolver.resolveClaim(tokenSpec.getUsernamePattern(), tokenWrapper.getClaimsSet().getClaims(), regexEnabled);
        if (!username.isEmpty()) {
            tokenSpec.setUsername(username);
        } else {
            throw new IllegalArgumentException("Failed to resolve username from claim: " + tokenSpec.getUsernamePattern());
        }
    }

    /**
     * Fills server-controlled fields of the mapping's token spec. The issuer is always overwritten
     * with this server's id, so mappings cannot choose it.
     */
    private void setTokenDefaults(IdentityMapping mapping, String providerName, TokenWrapper tokenWrapper) {
        OIDCTokenRequestEntityModel tokenRequestEntityModel = mapping.tokenSpec();
        tokenRequestEntityModel.setIssuer(accessNodeIdProvider.getAccessServerId().getFormattedName());
        if (StringUtils.isBlank(tokenRequestEntityModel.getAudience())) {
            tokenRequestEntityModel.setAudience(DEFAULT_TOKEN_AUDIENCE);
        }
        if (tokenRequestEntityModel.getExpiresIn() == null || tokenRequestEntityModel.getExpiresIn() <= 0) {
            tokenRequestEntityModel.setExpiresIn(DEFAULT_TOKEN_EXPIRATION);
        }
        // Without a username the token subject becomes the provider name plus the token's actor
        // claim, or the mapping name when no actor exists, e.g. "github/octocat".
        if (StringUtils.isBlank(tokenRequestEntityModel.getUsername())) {
            tokenRequestEntityModel.setUsername(providerName + "/" + tokenWrapper.getActor().orElseGet(mapping::name));
        } else {
            // A configured or resolved username is rewritten as a fully qualified user subject on
            // this server.
            tokenRequestEntityModel.setUsername(new SubjectFQN(accessNodeIdProvider.getAccessServerId(), "users", tokenRequestEntityModel.getUsername()).getFormattedName());
            if (StringUtils.isBlank(tokenRequestEntityModel.getScope())) {
                tokenRequestEntityModel.setScope("applied-permissions/user");
            } else {
                String currentScope = tokenRequestEntityModel.getScope();
                List<String> tokenScopes = TokenScopeUtils.scopeToList(currentScope);
                // If any scope is a project role scope, the user permission scope is not added, so
                // project-scoped tokens stay limited to that project role.
                boolean hasProjectScope = tokenScopes.stream().anyMatch(ScopeContainer::isProjectRoleScope);
                if (!hasProjectScope) {
                    tokenRequestEntityModel.setScope(currentScope + " applied-permissions/user");
                }
            }
        }
        // sub is read from the raw claims with an empty default, so a token without sub still gets
        // a description.
        tokenRequestEntityModel.setDescription("Generated access token for OIDC token exchange, Provider: %s, Identity mapping: %s with sub: %s".formatted(providerName, mapping.name(), tokenWrapper.getClaimsSet().getClaims().getOrDefault("sub", "")));
        // Exchanged tokens are never refreshable; a new token needs a new exchange.
        tokenRequestEntityModel.setRefreshable(false);
        // Self-revocable tokens get the "system:tokens/me:d" scope appended to whatever scope was
        // built above.
        if (tokenRequestEntityModel.isSelfRevocable()) {
            String currentScope = tokenRequestEntityModel.getScope();
            if (StringUtils.isBlank(currentScope)) {
                tokenRequestEntityModel.setScope("system:tokens/me:d");
            } else {
                tokenRequestEntityModel.setScope(currentScope + " system:tokens/me:d");
            }
        }
    }

    /**
     * GitHub Apps are looked up by the name before "@", other providers by the full name; an
     * unknown name raises NotFoundException.
     */
    private OIDCConfig getOIDCConfig(String providerName, boolean isGithub) {
        if (isGithub) {
            return oidcService.getGithubOIDCConfig(extractGithubConfigName(providerName)).orElseThrow(() -> new NotFoundException("Github oidc integration doesn't exist"));
        }
        return oidcService.getOIDCConfig(providerName).orElseThrow(() -> new NotFoundException("oidc integration doesn't exist"));
    }

    private String extractGithubConfigName(String providerName) {
        return providerName.split("@")[0];
    }

    private void validateSubjectTokenType(String subjectTokenType) {
        if (!SUBJECT_TOKE_TYPE.equals(subjectTokenType)) {
            throw new IllegalArgumentException("Wrong token type was used");
        }
    }

    private void validateGrantType(String grantType) {
        if (!GrantType.TokenExchange.getSignature().equals(grantType)) {
            throw new IllegalArgumentException("Wrong grant type was used");
        }
    }

    /**
     * Signature is checked first, so the claims used by later checks come from a verified token;
     * then expiry, audience, issuer and organization follow.
     */
    private void assertValidToken(TokenWrapper tokenWrapper, OIDCConfig setting) {
        assertSignatureVerification(tokenWrapper, setting);
        assertExpirationVerification(tokenWrapper);
        assertAudienceVerification(tokenWrapper, setting.audience());
        assertIssuerVerification(tokenWrapper, setting);
        assertOrganization(tokenWrapper, setting);
    }

    /**
     * Only GitHub providers with strict configuration compare repository_owner with tokenIssuer,
     * ignoring case. A missing or unparsable claim is let through with a log entry rather than
     * rejected.
     */
    private void assertOrganization(TokenWrapper tokenWrapper, OIDCConfig setting) {
        if ("GitHub".equalsIgnoreCase(setting.providerType()) && setting.strictConfiguration()) {
            String repositoryOwner;
            try {
                repositoryOwner = tokenWrapper.getClaimsSet().getStringClaim("repository_owner");
            } catch (ParseException e) {
                log.warn("Failed to parse repository owner claim; {}", e.getMessage());
                log.debug("", e);
                return;
            }
            if (StringUtils.isBlank(repositoryOwner)) {
                log.debug("Repository owner claim is missing");
                return;
            }
            if (!repositoryOwner.equalsIgnoreCase(setting.tokenIssuer())) {
                throw new IllegalArgumentException("Invalid organization");
            }
        } else {
            log.debug("Organization enforcement not needed for provider `{}`", setting.name());
        }
    }

    /**
     * The public key is fetched from the issuer URL's key set for this token; for Azure configs
     * the app id is passed as an extra "appId" query parameter.
     */
    private void assertSignatureVerification(TokenWrapper tokenWrapper, OIDCConfig setting) {
        List<Pair<String, String>> additionalQueryParams = new ArrayList<>();
        if (StringUtils.isNotBlank(setting.azureAppId())) {
            additionalQueryParams.add(Pair.of("appId", setting.azureAppId()));
        }
        PublicKey publicKey = jwksProvider.getPublicKey(setting.issuerUrl(), tokenWrapper.getToken(), setting.useDefaultProxy(), additionalQueryParams.toArray(new Pair[0]));
        try {
            JWSVerifier verifier = createVerifier(publicKey);
            if (!tokenWrapper.getSignedJWT().verify(verifier)) {
                throw new IllegalArgumentException("Invalid signature");
            }
        } catch (JOSEException e) {
            log.debug("Failed to validate signature", e);
            // Verifier errors are reported as an invalid request rather than a JOSE failure;
            // details stay in the debug log.
            throw new IllegalArgumentException("Failed to validate signature");
        }
    }

    /**
     * Only RSA and EC keys are supported; any other key type is rejected with its algorithm name.
     */
    private JWSVerifier createVerifier(PublicKey publicKey) throws JOSEException {
        if (publicKey instanceof RSAPublicKey rsaPublicKey) {
            return new RSASSAVerifier(rsaPublicKey);
        } else if (publicKey instanceof ECPublicKey ecPublicKey) {
            return new ECDSAVerifier(ecPublicKey);
        } else {
            throw new IllegalArgumentException("Unsupported public key algorithm: " + publicKey.getAlgorithm());
        }
    }

    /**
     * Skipped when the config has no audience; otherwise the configured value must be one of the
     * token's audiences.
     */
    private void assertAudienceVerification(TokenWrapper tokenWrapper, String audience) {
        if (StringUtils.isNotBlank(audience) && !tokenWrapper.getClaimsSet().getAudience().contains(audience)) {
            throw new IllegalArgumentException("Invalid audience");
        }
    }

    /**
     * A token without an expiration claim passes this check; only a past expiration is rejected.
     */
    private void assertExpirationVerification(TokenWrapper tokenWrapper) {
        if (tokenWrapper.getClaimsSet().getExpirationTime() != null && tokenWrapper.getClaimsSet().getExpirationTime().before(Date.from(Instant.now()))) {
            throw new IllegalArgumentException("Token expired");
        }
    }

    /**
     * Non-GitHub providers with a tokenIssuer compare against it; GitHub providers, whose
     * tokenIssuer holds the organization, and providers without one use issuerUrl.
     */
    private void assertIssuerVerification(TokenWrapper tokenWrapper, OIDCConfig setting) {
        String expected = StringUtils.isNotBlank(setting.tokenIssuer()) && !setting.providerType().equalsIgnoreCase("GitHub") ? setting.tokenIssuer() : setting.issuerUrl();
        String actual = tokenWrapper.getClaimsSet().getIssuer();
        String expectedBase = StringUtils.removeEnd(expected, "/");
        if (!actual.equals(expectedBase) && !actual.startsWith(expectedBase + "/")) {
            throw new IllegalArgumentException("Invalid issuer URL : token=" + actual + " expected=" + expected);
        }
    }

    /**
     * Holds the raw token with its parsed JWT and claims so every check and resolver works on one
     * parse.
     */
    static class TokenWrapper {
        @Getter
        private final String token;
        private final SignedJWT signedJWT;
        private final JWTClaimsSet claimsSet;

        public TokenWrapper(String token) {
            this.token = token;
            // Order matters: getClaimsSet reads signedJWT, so it must be assigned first. Parse
            // failures surface as IllegalArgumentException.
            this.signedJWT = getSignedJWT();
            this.claimsSet = getClaimsSet();
        }

        @Nonnull
        private SignedJWT getSignedJWT() {
            try {
                return SignedJWT.parse(token);
            } catch (ParseException e) {
                log.debug("Failed to parse token", e);
                throw new IllegalArgumentException("Failed to parse token");
            }
        }

        private JWTClaimsSet getClaimsSet() {
            try {
                return signedJWT.getJWTClaimsSet();
            } catch (ParseException e) {
                log.debug("Failed to parse token claims", e);
                throw new IllegalArgumentException("Failed to parse token claims");
            }
        }

        /**
         * The actor claim is optional; a missing or non-string value yields empty, letting
         * setTokenDefaults fall back to the mapping name.
         */
        public Optional<String> getActor() {
            try {
                return Optional.ofNullable(claimsSet.getStringClaim("actor"));
            } catch (ParseException e) {
                log.debug("Failed to parse actor claim", e);
                return Optional.empty();
            }
        }
    }
}
