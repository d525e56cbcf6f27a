/*
 * Runs a three-step client login keyed by a GUID session. A request registers the session with a
 * null placeholder, a response from an authenticated user stores that user's name and extra groups
 * under it, and token generation takes the stored user out of the cache and issues a refreshable
 * token for it. The steps must come in that order: the response fails unless the session was
 * registered, and generation fails unless a user was stored. All state lives in the distributed
 * cache under the JFROG_CLIENT_LOGIN type.
 */
package org.jalrenor.access.server.security;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.JfrogClientLoginService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.communication.DistributedCache;
import org.jalrenor.access.server.service.communication.DistributedCacheType;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenResponseModelMapper;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Service;

/**
 * @see JfrogClientLoginService
 */
@Slf4j
@Service
public class JfrogClientLoginServiceImpl implements JfrogClientLoginService {
    /**
     * Accepts 8-4-4-4-12 hex groups, for example 123e4567-e89b-12d3-a456-426614174000, optionally
     * wrapped in braces; each brace is optional on its own, and matches() requires the whole
     * string to fit.
     */
    private final static Pattern VALID_GUID_PATTERN = Pattern.compile("(\\{)?[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}(\\})?");
    private final InternalTokenService internalTokenService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final AccessInternalConfigurationService configurationService;
    private final AuthenticationService authenticationService;
    private final DistributedCache distributedCache;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;

    public JfrogClientLoginServiceImpl(InternalTokenService internalTokenService, AccessNodeIdProvider accessNodeIdProvider, AccessInternalConfigurationService configurationService, AuthenticationService authenticationService, DistributedCache distributedCache, FeatureAdoptionMetricsService featureAdoptionMetricsService) {
        this.internalTokenService = internalTokenService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.configurationService = configurationService;
        this.authenticationService = authenticationService;
        this.distributedCache = distributedCache;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
    }

    @Override
    public void jfrogClientLoginRequest(String session) {
        // Validation runs before any cache access, so a malformed session never reaches the cache;
        // a session that is already registered is rejected with AlreadyExistsException rather than
        // reset.
        assertGuidIsValid(session);
        assertGuidNotExist(session);
        distributedCache.addKey(DistributedCacheType.JFROG_CLIENT_LOGIN, session, null);
    }

    @Override
    public void jfrogClientLoginResponse(String session) {
        assertGuidIsValid(session);
        // Fails with NotFoundException when the session was never registered or has expired; on
        // success the entry has already been replaced with an empty list before the user is stored
        // below.
        assertGuidExist(session);
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        String username = loggedInPrincipal.getName();
        // These groups become the token's groups scope later, in buildScope.
        Set<String> groups = authenticationService.additionalGroups();
        distributedCache.addKey(DistributedCacheType.JFROG_CLIENT_LOGIN, session, LoginUser.builder().username(username).groups(groups).build());
    }

    @Override
    public TokenResponseModel generateJfrogClientLoginToken(String session) {
        // A null or blank result means no user was stored for the session, whether it was never
        // answered, already consumed or expired.
        final Object value = distributedCache.removeValue(DistributedCacheType.JFROG_CLIENT_LOGIN, session);
        // The caller sees only a generic message, while the reason goes to the debug log.
        if (value == null || String.valueOf(value).isBlank()) {
            log.debug("Login user was not found in cache");
            throw new IllegalArgumentException("Failed to generate token");
        }
        // A String value is parsed as JSON into a LoginUser; any other value is cast directly.
        final LoginUser loginUser = (value instanceof String str) ? JsonUtils.getInstance().readValue(str, LoginUser.class) : (LoginUser) value;

        // The subject is the access server's users FQN for the lowercased, trimmed name, the owner
        // is the server itself, and the lifetime comes from the configured default token expiry.
        TokenSpec tokenSpec = TokenSpec.create()
                .subject(getUserSubject(loginUser.getUsername()))
                .audience("*@*")
                .owner(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .scope(buildScope(loginUser.getGroups()))
                .expiresIn(configurationService.getConfiguration().getToken().getDefaultExpiry())
                .refreshable(true);

        CreatedSignedToken signedToken = internalTokenService.createTokenInternal(tokenSpec, true, true);
        TokenResponseModel token = TokenResponseModelMapper.MAPPER.fromCreatedSignedToken(signedToken, "Bearer");
        // Adoption is counted only after the token has been created, so failures above are not
        // counted.
        trackAdoption();
        return token;
    }

    // Adds feature adoption metrics for client login
    private void trackAdoption() {
        featureAdoptionMetricsService.trackAdoptionMetricsIncrease("JFROG_CLIENT_LOGIN", "LOGIN", true, Collections.emptyMap());
    }

    private static List<String> buildScope(Set<String> groups) {
        // The user must at least have "user" scope. Don't add the groups scope, if there are no groups.
        if (groups.isEmpty()) {
            return List.of("applied-permissions/user");
        }
        // Groups are comma-joined in the set's iteration order; for example, {dev, ops} gives
        // applied-permissions/groups:dev,ops.
        String groupsScope = StringUtils.join(groups, ",");
        return List.of("applied-permissions/user", "applied-permissions/groups:" + groupsScope);
    }

    private String getUserSubject(String username) {
        // Normalizes the name, so " Admin " and "admin" yield the same subject.
        return new SubjectFQN(accessNodeIdProvider.getAccessServerId(), "users", username.toLowerCase().trim()).getFormattedName();
    }

    private void assertGuidNotExist(String key) {
        if (isKeyExist(key)) {
            throw new AlreadyExistsException("Session already exist");
        }
    }

    private void assertGuidIsValid(String key) {
        if (StringUtils.isBlank(key) || !VALID_GUID_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid session");
        }
    }

    private void assertGuidExist(String key) {
        if (!removeKeyAndSaveLocally(key)) {
            throw new NotFoundException("Session is not exist");
        }
    }

    private boolean isKeyExist(String key) {
        return distributedCache.isCached(DistributedCacheType.JFROG_CLIENT_LOGIN, key);
    }

    /**
     * Returns true only if the key was present; the removed entry is then re-added with an empty
     * list, so the key stays cached until the caller writes the user value.
     */
    private boolean removeKeyAndSaveLocally(String key) {
        DistributedCacheType type = DistributedCacheType.JFROG_CLIENT_LOGIN;
        boolean removed = distributedCache.removeKey(type, key);
        if (removed) {
            distributedCache.addKey(type, key, Collections.emptyList());
            return true;
        }
        return false;
    }

}
