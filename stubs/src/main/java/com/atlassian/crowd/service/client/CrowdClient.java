// Stand-in for the Atlassian Crowd client library: the Crowd client calls the program makes.
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.user.User;

import java.util.List;

public interface CrowdClient {
    User getUser(String username)
            throws UserNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException;

    User authenticateUser(String username, String password)
            throws UserNotFoundException, InactiveAccountException, ExpiredCredentialException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException;

    String authenticateSSOUser(UserAuthenticationContext userAuthenticationContext)
            throws ApplicationAccessDeniedException, InactiveAccountException, ExpiredCredentialException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException;

    User findUserFromSSOToken(String ssoToken)
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, InvalidTokenException;

    void validateSSOAuthentication(String ssoToken, List<ValidationFactor> validationFactors)
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, InvalidTokenException;

    void invalidateSSOToken(String ssoToken)
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    CookieConfiguration getCookieConfiguration()
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

    void shutdown();
}
