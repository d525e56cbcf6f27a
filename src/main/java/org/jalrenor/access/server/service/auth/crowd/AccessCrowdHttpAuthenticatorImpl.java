/*
 * Authenticates users against a Crowd server through the supplier's client and converts the Crowd
 * user into a LoginUser with CrowdUserService.refreshUser. There are three login paths. One is a
 * plain username and password check. Another is a password login that also opens a Crowd SSO
 * session and returns its token. The third looks up the user behind an existing SSO token, after
 * validating request factors when the configuration enables that. Failed password logins may
 * remove the user's stored groups through UserLoginService, depending on the error type. The token
 * lookup path publishes login success and failure events, and invalidateSsoToken ends a session.
 */
package org.jalrenor.access.server.service.auth.crowd;

import static java.lang.String.format;
import static org.jalrenor.access.model.Realm.CROWD;
import static org.jalrenor.access.model.Realm.JIRA;
import static org.jalrenor.access.server.utils.AuthenticationRestUtils.getLoginTimestamp;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.user.User;

import io.vavr.control.Try;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetails;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.http.HttpService;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AccessCrowdHttpAuthenticatorImpl implements AccessCrowdHttpAuthenticator {
    private final AccessCrowdClientSupplier clientSupplier;
    private final UserLoginService loginService;
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final CrowdUserService crowdUserService;
    private final UserDetailsChecker userDetailsChecker;
    private final ApplicationEventPublisher publisher;
    private final HttpService httpService;

    public AccessCrowdHttpAuthenticatorImpl(
            AccessCrowdClientSupplier clientSupplier,
            UserLoginService loginService,
            InternalConfigurationServicePool internalConfigurationServicePool,
            CrowdUserService crowdUserService,
            UserDetailsChecker userDetailsChecker,
            ApplicationEventPublisher publisher,
            HttpService httpService) {
        this.clientSupplier = clientSupplier;
        this.loginService = loginService;
        this.crowdUserService = crowdUserService;
        this.userDetailsChecker = userDetailsChecker;
        this.publisher = publisher;
        this.httpService = httpService;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
    }

    /**
     * Read from the live configuration on every call, so a configuration change applies to the
     * next token validation.
     */
    private boolean isValidationFactorsEnabled() {
        return internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getAuthentication().getCrowd().getValidationFactorsEnabled();
    }

    @Override
    public LoginUser authenticateUser(String username, String credentials) {
        // The first onFailure only logs Exception subclasses. The second runs for any throwable
        // and may clear the user's groups in the JIRA realm. In every failure case the caller gets
        // AuthenticationServiceException with the username in its message.
        User user = Try.of(() -> clientSupplier.getClient().authenticateUser(username, credentials))
                .onFailure(Exception.class, e -> logAuthenticationFailure(e, username))
                .onFailure(e -> cleanupUserRelatedGroups(e, username, JIRA))
                .getOrElseThrow(() -> new AuthenticationServiceException(format("Unable to authenticate with Atlassian crowd: %s", username)));
        // Reached only when Crowd accepted the credentials; converts the Crowd user into a
        // LoginUser.
        return crowdUserService.refreshUser(user);

    }

    @Override
    public Pair<LoginUser, String> authenticateSsoUser(String username, String credentials, String applicationName, LoginWebAuthenticationDetails authenticationDetails) {
        // The context carries the password, the application name and any address factors taken
        // from the given details.
        UserAuthenticationContext userAuthenticationContext = getUserAuthenticationContext(username, credentials, applicationName, authenticationDetails);
        // Same failure handling as authenticateUser, except that groups are cleared in the CROWD
        // realm.
        String ssoToken = Try.of(() -> clientSupplier.getClient().authenticateSSOUser(userAuthenticationContext))
                .onFailure(Exception.class, e -> logAuthenticationFailure(e, username))
                .onFailure(e -> cleanupUserRelatedGroups(e, username, CROWD))
                .getOrElseThrow(() -> new AuthenticationServiceException(format("Unable to authenticate with Atlassian crowd: %s", username)));
        // After the SSO token is issued, the user is fetched again by name, and a failed fetch
        // still throws.
        return Pair.of(crowdUserService.refreshUser(getUser(username)), ssoToken);
    }

    /**
     * Resolves the user behind an SSO token, checks account status with the UserDetailsChecker,
     * and publishes a success event with the caller address and login timestamp. Token or
     * authentication errors publish a failure event and become UnauthorizedException. Any other
     * error becomes IllegalArgumentException and publishes no event, and that includes the other
     * checked exceptions of validateToken.
     */
    public LoginUser authenticateSsoUser(String ssoToken, HttpServletRequest request) {
        try {
            // Must run before the user lookup; it returns at once when validation factors are
            // disabled.
            validateToken(ssoToken);
            User user = clientSupplier.getClient().findUserFromSSOToken(ssoToken);
            LoginUser loginUser = crowdUserService.refreshUser(user);
            userDetailsChecker.check(loginUser);
            // handleSuccessEvent in the user authentication service returns early for this event
            // type, so no metric is added there.
            publisher.publishEvent(new LoginAuthSuccessEvent(
                    new CrowdAuthenticationToken(loginUser, loginUser.getPassword(), loginUser.getAuthorities(), null),
                    httpService.getRemoteAddress(request),
                    getLoginTimestamp(request)));
            return loginUser;
        } catch (InvalidTokenException | AuthenticationException e) {
            log.debug("Can't validate user with Crowd SSO token", e);
            publishLoginFailure(ssoToken, request, e);
            throw new UnauthorizedException("Unable to authenticate with Atlassian crowd");
        } catch (Exception e) {
            log.error("Something went wrong while trying to lookup SSO user {} : {}", e.getClass(), e.getMessage());
            log.debug("Something went wrong while trying to lookup SSO user", e);
            throw new IllegalArgumentException("Something went wrong while trying to lookup SSO user");
        }
    }

    private void publishLoginFailure(String ssoToken, HttpServletRequest request, Exception e) {
        // An AuthenticationServiceException is reused as is, and any other cause, such as
        // InvalidTokenException, is wrapped. The event therefore always holds an
        // AuthenticationServiceException.
        AuthenticationServiceException exception = e instanceof AuthenticationServiceException authEx
                ? authEx
                : new AuthenticationServiceException("Can't validate user with Crowd SSO token", e);

        // The failure token has a null principal and the SSO token as its credentials.
        publisher.publishEvent(new LoginAuthFailureEvent(
                new CrowdAuthenticationToken(null, ssoToken, null),
                exception,
                httpService.getRemoteAddress(request),
                getLoginTimestamp(request)));
    }

    /**
     * Any failure is logged by type and rethrown as the JAX-RS BadRequestException, whose message
     * includes the cause's message.
     */
    public void invalidateSsoToken(String ssoToken) {
        Try.run(() -> clientSupplier.getClient().invalidateSSOToken(ssoToken))
                .onFailure(Exception.class, this::logInvalidationFailure)
                .getOrElseThrow(e -> new BadRequestException("Error while logging out crowd user: '%s'".formatted(e.getMessage()), e));
    }

    /**
     * Only CrowdException and ApplicationPermissionException are logged here; other exception
     * types are rethrown by the caller without a log line.
     */
    private void logInvalidationFailure(Exception e) {
        if (e instanceof CrowdException) {
            log.error("Error while logging out crowd user: '{}'", e.getMessage());
            log.debug("Error while logging out crowd user: '{}'", e.getMessage(), e);
        } else if (e instanceof ApplicationPermissionException) {
            log.warn("Application permission error while logging out crowd user: '{}'", e.getMessage());
            log.trace("", e);
        }
    }

    /**
     * The factors come from the login service's current authentication details rather than from a
     * request argument. Validation errors surface as the declared checked exceptions.
     */
    private void validateToken(String ssoToken) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, InvalidTokenException {
        if (!isValidationFactorsEnabled()){
            //don't perform validation
            return;
        }
        clientSupplier.getClient().validateSSOAuthentication(ssoToken, getValidationFactors(loginService.getAuthenticationDetails()));
    }

    /**
     * A fetch failure is logged and rethrown as AuthenticationServiceException with the username.
     */
    private User getUser(String username) {
        try {
            return clientSupplier.getClient().getUser(username);
        } catch (Exception e) {
            // The user details could not be retrieved from Crowd. Set an unauthenticated token and throw an exception.
            SecurityContextHolder.getContext().setAuthentication(new CrowdAuthenticationToken(username, "", null));
            logAuthenticationFailure(e, username);
            throw new AuthenticationServiceException(format("Unable to authenticate user with Atlassian crowd: %s", username));
        }
    }

    /**
     * Removes the user's groups for the given realm unless shouldRemoveRelatedGroups excludes the
     * error type.
     */
    private void cleanupUserRelatedGroups(Throwable e, String username, Realm realm) {
        if (!shouldRemoveRelatedGroups(e)) {
            return;
        }
        log.debug("Removing associated crowd groups for user {}", username);
        loginService.removeUserAssociatedGroups(username, realm);
    }

    /**
     * Operation failures and application access or permission errors keep the groups. Any other
     * error, such as InvalidAuthenticationException, leads to removal.
     */
    private boolean shouldRemoveRelatedGroups(Throwable e) {
        return !(e instanceof OperationFailedException) &&
                !(e instanceof ApplicationAccessDeniedException) &&
                !(e instanceof ApplicationPermissionException);
    }

    private UserAuthenticationContext getUserAuthenticationContext(String name, String credentials, String applicationName, LoginWebAuthenticationDetails authenticationDetails) {
        PasswordCredential passwordCredentials = new PasswordCredential(credentials);
        List<ValidationFactor> validationFactors = getValidationFactors(authenticationDetails);
        // The factor list is copied into an array because the context constructor takes one; an
        // empty list gives an empty array.
        return new UserAuthenticationContext(name, passwordCredentials,
                validationFactors.toArray(new ValidationFactor[0]), applicationName);
    }

    /**
     * Null details give no factors. Otherwise each factor is added only when its value is
     * non-blank. For example, a remote address with no forwarded header yields a single
     * remote_address factor.
     */
    private List<ValidationFactor> getValidationFactors(LoginWebAuthenticationDetails authenticationDetails) {
        if (authenticationDetails == null) {
            log.debug("Authentication details are empty.");
            return Collections.emptyList();
        }
        List<ValidationFactor> validationFactors = new ArrayList<>();
        if (StringUtils.isNotBlank(authenticationDetails.getRemoteAddress())) {
            validationFactors.add(new ValidationFactor("remote_address", authenticationDetails.getRemoteAddress()));
        }
        if (StringUtils.isNotBlank(authenticationDetails.getForwardedForHeader())) {
            validationFactors.add(new ValidationFactor("X-Forwarded-For", authenticationDetails.getForwardedForHeader()));
        }
        return validationFactors;
    }

    /**
     * Operation failures log at info and application access or permission errors at error level.
     * Everything else is logged only at debug, together with the username.
     */
    private void logAuthenticationFailure(Exception e, String username) {
        if (e instanceof OperationFailedException) {
            log.info("Crowd client failed. If you use Jira User Server change your Crowd configuration");
            log.debug("Crowd client failed", e);
        } else if (e instanceof ApplicationAccessDeniedException || e instanceof ApplicationPermissionException) {
            log.error("Could not authenticate against crowd. Check your configuration: {}", e.getMessage());
            log.debug("Unable to authenticate with Atlassian crowd", e);
        } else {
            log.debug("Unable to authenticate user: '{}' with Atlassian crowd", username, e);
        }
    }
}
