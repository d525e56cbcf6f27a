/*
 * Authenticates users by wrapping each kind of credential in a Spring Security token and passing
 * it to the shared AuthenticationManager. The kinds are username and password, HTTP SSO username,
 * client certificate and bearer token. Password logins go through anonymousAuthenticate, where
 * resolveAuthToken inspects the secret and chooses a plain password, a decrypted password, an API
 * key or an access token. Each method that returns an Authentication throws
 * AuthenticationServiceException when the manager's result is not authenticated. Two Spring event
 * listeners turn authentication success and failure events into feature adoption metrics labelled
 * by realm and token kind.
 */
package org.jalrenor.access.server.service.auth;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoAuthenticationToken;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.mtls.MtlsAuthenticationToken;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.security.EncryptedPasswordService;
import org.jalrenor.access.token.AccessAuthenticationResolver;
import org.jalrenor.access.token.AccessTokenType;
import org.jalrenor.security.crypto.EncodingType;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UserAuthenticationServiceImpl implements UserAuthenticationService {

    /**
     * The single %s receives the username, so a null username appears as the text null in the
     * message.
     */
    private static final String USER_AUTH_FAILED = "Failed to authenticate user `%s`";

    private final AuthenticationManager authenticationManager;
    private final EncryptedPasswordService encryptedPasswordService;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;

    public UserAuthenticationServiceImpl(
            AuthenticationManager authenticationManager,
            EncryptedPasswordService encryptedPasswordService,
            FeatureAdoptionMetricsService featureAdoptionMetricsService) {
        this.authenticationManager = authenticationManager;
        this.encryptedPasswordService = encryptedPasswordService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
    }

    /**
     * Non-UI path: resolveAuthToken may turn the secret into a decrypted password, an API key
     * token or a JWT token before the manager sees it.
     */
    public Authentication authenticate(String username, String password) {
        return anonymousAuthenticate(username, password, false);
    }

    /**
     * UI path: the secret is always sent as a plain password, and the token carries details that
     * mark it as a web login.
     */
    public Authentication uiLogin(String username, String password) {
        return anonymousAuthenticate(username, password, true);
    }

    /**
     * Re-authenticates through the UI path and returns a copy of the principal whose password
     * field holds an encrypted form of the given password. A blank password is rejected with
     * BadRequestException before any authentication attempt.
     */
    public LoginUser unlockUserProfile(String username, String password) {
        if (StringUtils.isBlank(password)) {
            log.debug("Password is empty");
            throw new BadRequestException("Missing information");
        }
        LoginUser user;
        String encryptedPassword;
        try {
            // Any failure here becomes a BadRequestException with a generic message, including the
            // cast when the principal is not a LoginUser, and the cause is only logged at debug.
            user = (LoginUser) uiLogin(username, password).getPrincipal();
            encryptedPassword = null;
        } catch (Exception e) {
            log.debug("Failed to authenticate user '{}' during profile unlock: {}", username, e.getMessage());
            throw new BadRequestException("Failed to authenticate user");
        }
        try {
            // An encryption failure is logged and not rethrown, so in that case the returned copy
            // has a null password.
            encryptedPassword = encryptedPasswordService.createEncryptedPassword(user, password, true);
        } catch (Exception e) {
            log.warn("could not encrypt password error msg {}", e.getMessage());
        }
        // toBuilder leaves the authenticated principal itself untouched; only the copy gets the
        // encrypted password.
        return user.toBuilder().password(encryptedPassword).build();
    }

    public Authentication authenticateHttpSso(String username) {
        // Only the username is supplied; the credentials slot is an empty string.
        var authenticationToken = new HttpSsoAuthenticationToken(username, "");
        Authentication authenticate = authenticationManager.authenticate(authenticationToken);
        if (!authenticate.isAuthenticated()) {
            throw new AuthenticationServiceException(USER_AUTH_FAILED.formatted(username));
        }
        return authenticate;
    }

    public Authentication authenticateMtls(String certificate) {
        // The raw certificate string is the only input the manager receives.
        var token = new MtlsAuthenticationToken(certificate);
        var authenticate = authenticationManager.authenticate(token);
        if (!authenticate.isAuthenticated()) {
            throw new AuthenticationServiceException("Failed to authenticate using certificate");
        }
        return authenticate;
    }

    public Authentication authenticateToken(String token, String verifyAudience) {
        // The username is left empty and the token string is the secret. verifyAudience is passed
        // into the token and also reused in the failure message.
        var authenticationToken = new UsernameJwtAuthenticationToken("", token, verifyAudience);
        Authentication authenticate = authenticationManager.authenticate(authenticationToken);
        if (!authenticate.isAuthenticated()) {
            throw new AuthenticationServiceException("Failed to authenticate token `%s` ".formatted(verifyAudience));
        }
        return authenticate;
    }


    /**
     * Shared by authenticate and uiLogin. The details object has to be set before the manager
     * call, because the token is handed over at that point.
     */
    private Authentication anonymousAuthenticate(String username, String password, boolean isUiLogin) {
        UsernamePasswordAuthenticationToken authenticationToken = resolveAuthToken(username, password, isUiLogin);
        if (isUiLogin) {
            var loginWebAuthenticationDetails = new LoginWebAuthenticationDetailsImpl(true);
            authenticationToken.setDetails(loginWebAuthenticationDetails);
        }

        Authentication authenticate = authenticationManager.authenticate(authenticationToken);
        if (!authenticate.isAuthenticated()) {
            throw new AuthenticationServiceException(USER_AUTH_FAILED.formatted(username));
        }
        return authenticate;
    }


    /**
     * Checks run in a fixed order and the first match wins. A blank password or a UI login gives a
     * plain password token. Next come a decryptable encrypted password, then an API key recognised
     * by its encoding, then any value the access token resolver accepts; anything else is a plain
     * password token. Example: a non-UI login whose secret is not encrypted but is a valid access
     * token reaches the fourth check and yields a UsernameJwtAuthenticationToken.
     */
    private UsernamePasswordAuthenticationToken resolveAuthToken(@Nullable String username, String password, boolean isUiLogin) {
        if (StringUtils.isBlank(password) || isUiLogin) {
            return new UsernamePasswordAuthenticationToken(username, password);
        }
        // isUiLogin is always false at this point, because the UI case already returned above.
        Optional<String> decryptedPassword = encryptedPasswordService.decryptPasswordIfNeeded(username, password, isUiLogin);
        if (decryptedPassword.isPresent()) {
            log.debug("Using encrypted password for user `{}`", username);
            return new UsernamePasswordAuthenticationToken(username, decryptedPassword.get());
        }
        if (EncodingType.ARTIFACTORY_API_KEY.isEncodedByMe(password)) {
            // This token class must extend UsernamePasswordAuthenticationToken for this return to
            // compile; the same holds for the JWT token below.
            return new UsernameApiKeyAuthenticationToken(username, password);
        }
        if (AccessAuthenticationResolver.getAccessTokenType(password) != AccessTokenType.NOT_VALID_TOKEN) {
            return new UsernameJwtAuthenticationToken(username, password);
        }
        return new UsernamePasswordAuthenticationToken(username, password);
    }

    /**
     * Adds a success metric only when the principal is a LoginUser with a realm.
     * LoginAuthSuccessEvent instances return early, and that includes the one the Crowd SSO token
     * path publishes.
     */
    @EventListener(value = AuthenticationSuccessEvent.class)
    public void handleSuccessEvent(AuthenticationSuccessEvent event) {
        if (event instanceof LoginAuthSuccessEvent) {
            return;
        }
        Authentication authentication = event.getAuthentication();
        if (authentication.getPrincipal() instanceof LoginUser loginUser && loginUser.getRealm() != null) {
            featureAdoptionMetricsService.trackMetricIncreaseWithFeatureAdoption("authentication", "login", true, getLabels(loginUser, authentication));
        }
    }

    @EventListener(value = AbstractAuthenticationFailureEvent.class)
    public void handleFailureEvent(AbstractAuthenticationFailureEvent event) {
        // Every other failure event is counted. Its labels come from an empty LoginUser, so the
        // realm label is always the text null.
        if (event instanceof LoginAuthFailureEvent) {
            return;
        }
        Authentication authentication = event.getAuthentication();
        featureAdoptionMetricsService.trackMetricIncreaseWithFeatureAdoption("authentication", "login", false, getLabels(LoginUser.builder().build(), authentication));
    }

    /**
     * Map.of rejects null values, so the realm falls back to the literal text null and both flags
     * are rendered as true or false strings. Example: an API key login in realm X gives realm=X,
     * apiKey=true, token=false.
     */
    private Map<String, String> getLabels(LoginUser loginUser, Authentication authentication) {
        return Map.of(
                "realm", Optional.ofNullable(loginUser.getRealm()).map(Realm::getName).orElse("null"),
                "apiKey", String.valueOf(isApiKey(authentication)),
                "token", String.valueOf(isTokenAuth(authentication))
        );
    }

    /**
     * Token logins are told apart only by the concrete class of the authentication object carried
     * by the event.
     */
    private boolean isTokenAuth(Authentication authentication) {
        return authentication instanceof UsernameJwtAuthenticationToken;
    }

    private boolean isApiKey(Authentication authentication) {
        return authentication instanceof UsernameApiKeyAuthenticationToken;
    }
}
