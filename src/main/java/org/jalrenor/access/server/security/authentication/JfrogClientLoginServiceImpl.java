/*
 * Runs a three-step session handshake through the shared login cache keyed by a GUID session. A
 * request stores a placeholder. A response from the logged-in user replaces it with that user's
 * name and groups. A token call consumes the entry and issues a refreshable token scoped to those
 * groups. The calls must arrive in that order, since each step checks what the previous one left
 * in the cache.
 */
package org.jalrenor.access.server.security.authentication;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.EnrichedCache;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.JfrogClientLoginService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenResponseModelMapper;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class JfrogClientLoginServiceImpl implements JfrogClientLoginService {
    /**
     * Matches an 8-4-4-4-12 hexadecimal GUID, optionally wrapped in braces. Each brace is optional
     * on its own, so a single leading or trailing brace also matches.
     */
    private static final Pattern VALID_GUID_PATTERN = Pattern.compile("(\\{)?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}(})?");

    private final InternalTokenService internalTokenService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final InternalConfigurationServicePool configurationService;
    private final AuthenticationService authenticationService;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final EnrichedCache<String, LoginUser> loginCache;

    public JfrogClientLoginServiceImpl(
            InternalTokenService internalTokenService,
            AccessNodeIdProvider accessNodeIdProvider,
            InternalConfigurationServicePool configurationService,
            AuthenticationService authenticationService,
            FeatureAdoptionMetricsService featureAdoptionMetricsService,
            EnrichedCache<String, LoginUser> loginCache) {
        this.internalTokenService = internalTokenService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.configurationService = configurationService;
        this.authenticationService = authenticationService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.loginCache = loginCache;
    }

    /**
     * The user scope is always granted. With groups, a second entry lists them comma-joined inside
     * quotes; for example, {dev, ops} gives applied-permissions/groups:"dev,ops", in the set's
     * iteration order.
     */
    private static List<String> buildScope(Set<String> groups) {
        if (groups.isEmpty()) {
            return List.of("applied-permissions/user");
        }
        String groupsScope = "\"" + String.join(",", groups) + "\"";
        return List.of("applied-permissions/user", "applied-permissions/groups:" + groupsScope);
    }

    /**
     * A malformed or already cached session is rejected before anything is stored, so a session
     * can be opened only once while its entry lives.
     */
    @Override
    public void jfrogClientLoginRequest(String session) {
        // Check valid format
        assertGuidIsValid(session);
        // Check if not exist in cache, if exist throw exception.
        assertGuidNotExist(session);
        // Store the login session with NULL object, indicating there is a login request with that session
        loginCache.put(session, NULL_PLACEHOLDER);
    }

    /**
     * A second response for the same session also succeeds, because the entry still exists and is
     * simply replaced with the new user.
     */
    @Override
    public void jfrogClientLoginResponse(String session) {
        // Check valid format
        assertGuidIsValid(session);
        // Check if exist in cache, else if not throw an exception.
        assertGuidExist(session);
        // The principal is the caller authenticated on this request, so the response must come
        // from the user who completes the login.
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        String username = loggedInPrincipal.getName();
        Set<String> groups = authenticationService.additionalGroups();
        loginCache.put(session, LoginUser.builder().username(username).groups(groups).build());
    }

    @Override
    public TokenResponseModel generateJfrogClientLoginToken(String session) {
        // The entry is removed before checking, so a successful token call is single-use. A
        // pending placeholder is put back so the caller can retry later. An unknown or expired
        // session throws IllegalArgumentException.
        LoginUser loginUser = loginCache.removeValue(session);
        boolean isNullPlaceHolder = Objects.equals(loginUser, NULL_PLACEHOLDER);
        // Failure: no logged-in user for the session; a pending request is put back in the cache
        if (loginUser == null || isNullPlaceHolder) {
            if (isNullPlaceHolder) {
                loginCache.put(session, NULL_PLACEHOLDER);
            }
            log.debug("Login user was not found in cache");
            throw new IllegalArgumentException("Failed to generate token");
        }
        // Generate token using loginUser details
        TokenSpec spec = TokenSpec.create()
                .subject(getUserSubject(loginUser.getUsername()))
                .audience("*@*")
                .owner(accessNodeIdProvider.getAccessServerId().getFormattedName())
                .scope(buildScope(loginUser.getGroups()))
                .expiresIn(configurationService.getInternalConfigurationService()
                        .getConfiguration().getToken().getDefaultExpiry())
                .refreshable(true);

        // The token subject is the server-qualified, lowercased username. Its audience matches any
        // service, and its lifetime is the configured default token expiry.
        CreatedSignedToken token = internalTokenService.createTokenInternal(spec, true, true);
        TokenResponseModel responseModel = TokenResponseModelMapper.MAPPER.fromCreatedSignedToken(token, "Bearer");
        // This runs only after the token is built, so failed attempts are not counted.
        trackAdoption();
        return responseModel;
    }

    private void trackAdoption() {
        featureAdoptionMetricsService.trackMetricIncreaseWithFeatureAdoption(
                "JFROG_CLIENT_LOGIN",
                "LOGIN",
                true,
                Collections.emptyMap());
    }

    private String getUserSubject(String username) {
        // The username is lowercased and trimmed, so " Alice " and "alice" produce the same
        // subject.
        return new SubjectFQN(accessNodeIdProvider.getAccessServerId(),
                "users", username.toLowerCase().trim()).getFormattedName();
    }

    // region utils
    private void assertGuidNotExist(String key) {
        if (this.loginCache.isCached(key)) {
            throw new AlreadyExistsException("Session already exist");
        }
    }

    private void assertGuidIsValid(String key) {
        if (StringUtils.isBlank(key) || !VALID_GUID_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid session");
        }
    }

    // Remove the given key, if not exists throws an exception
    private void assertGuidExist(String key) {
        // Checking and removal happen in one call. The caller puts the new value immediately
        // afterwards, so the key is briefly absent in between.
        if (!this.loginCache.remove(key)) {
            throw new NotFoundException("Session is not exist");
        }
    }
    // endregion
}
