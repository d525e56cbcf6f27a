// Stand-in for the Atlassian Crowd client library: a CrowdClient over Crowd's REST API
// (/rest/usermanagement/1: user, authentication, session, config/cookie, user/group/nested, search).
package com.atlassian.crowd.integration.rest.service;

import static com.atlassian.crowd.integration.rest.service.BasicAuthRestExecutor.MAPPER;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.rest.entity.GroupEntity;
import com.atlassian.crowd.integration.rest.entity.UserEntity;
import com.atlassian.crowd.integration.rest.service.BasicAuthRestExecutor.Response;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.service.client.CrowdClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Each call goes through the BasicAuthRestExecutor. The call builds a path with URL-encoded
 * parameters, maps chosen status or reason values to the declared exceptions, hands every other
 * failure to check, and reads the JSON body into entities with the shared MAPPER. searchGroups
 * accepts only a PropertyRestriction and sends its toQuery text as a GET parameter. Any other
 * SearchRestriction ends in a ClassCastException, whereas the library's client also handles
 * combined restrictions.
 */
public class RestCrowdClient implements CrowdClient {
    private final BasicAuthRestExecutor executor;

    public RestCrowdClient(BasicAuthRestExecutor executor) {
        this.executor = executor;
    }

    @Override
    public User getUser(String username)
            throws UserNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        Response response = executor.get("/user?username=" + encode(username));
        if (response.status() == 404) {
            throw new UserNotFoundException("User <" + username + "> does not exist");
        }
        check(response);
        return read(response.body(), UserEntity.class);
    }

    @Override
    public User authenticateUser(String username, String password)
            throws UserNotFoundException, InactiveAccountException, ExpiredCredentialException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException {
        Response response = executor.post("/authentication?username=" + encode(username), Map.of("value", password));
        switch (response.reason()) {
            case "USER_NOT_FOUND" -> throw new UserNotFoundException(response.message());
            case "INACTIVE_ACCOUNT" -> throw new InactiveAccountException(response.message());
            case "EXPIRED_CREDENTIAL" -> throw new ExpiredCredentialException(response.message());
            default -> check(response);
        }
        return read(response.body(), UserEntity.class);
    }

    @Override
    public String authenticateSSOUser(UserAuthenticationContext context)
            throws ApplicationAccessDeniedException, InactiveAccountException, ExpiredCredentialException, ApplicationPermissionException,
            InvalidAuthenticationException, OperationFailedException {
        Response response = executor.post("/session", Map.of(
                "username", context.getName(),
                "password", context.getCredential().getCredential(),
                "validation-factors", factors(Arrays.asList(context.getValidationFactors()))));
        switch (response.reason()) {
            case "APPLICATION_ACCESS_DENIED" -> throw new ApplicationAccessDeniedException(response.message());
            case "INACTIVE_ACCOUNT" -> throw new InactiveAccountException(response.message());
            case "EXPIRED_CREDENTIAL" -> throw new ExpiredCredentialException(response.message());
            default -> check(response);
        }
        return response.body().path("token").asText();
    }

    @Override
    public User findUserFromSSOToken(String ssoToken)
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, InvalidTokenException {
        Response response = executor.get("/session/" + encode(ssoToken) + "?expand=user");
        if (response.status() == 404) {
            throw new InvalidTokenException(response.message());
        }
        check(response);
        return read(response.body().path("user"), UserEntity.class);
    }

    @Override
    public void validateSSOAuthentication(String ssoToken, List<ValidationFactor> validationFactors)
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, InvalidTokenException {
        Response response = executor.post("/session/" + encode(ssoToken), factors(validationFactors));
        if (response.status() == 404 || "INVALID_SSO_TOKEN".equals(response.reason())) {
            throw new InvalidTokenException(response.message());
        }
        check(response);
    }

    @Override
    public void invalidateSSOToken(String ssoToken)
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        check(executor.delete("/session/" + encode(ssoToken)));
    }

    @Override
    public CookieConfiguration getCookieConfiguration()
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        Response response = executor.get("/config/cookie");
        check(response);
        return read(response.body(), CookieConfiguration.class);
    }

    public void testConnection() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        check(executor.get("/search?entity-type=user&max-results=1"));
    }

    public List<Group> getGroupsForNestedUser(String username, int startIndex, int maxResults)
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
        Response response = executor.get("/user/group/nested?username=" + encode(username) + page(startIndex, maxResults));
        if ("USER_NOT_FOUND".equals(response.reason())) {
            throw new UserNotFoundException(response.message());
        }
        check(response);
        return groups(response.body());
    }

    public List<Group> searchGroups(SearchRestriction searchRestriction, int startIndex, int maxResults)
            throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        String query = ((PropertyRestriction<?>) searchRestriction).toQuery();
        Response response = executor.get("/search?entity-type=group&restriction=" + encode(query) + page(startIndex, maxResults));
        check(response);
        return groups(response.body());
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    private static void check(Response response)
            throws InvalidAuthenticationException, ApplicationPermissionException, OperationFailedException {
        if (response.isSuccess()) {
            return;
        }
        if (response.status() == 401 || "INVALID_USER_AUTHENTICATION".equals(response.reason())) {
            throw new InvalidAuthenticationException(response.message());
        }
        if (response.status() == 403) {
            throw new ApplicationPermissionException(response.message());
        }
        throw new OperationFailedException("Crowd answered " + response.status() + ": " + response.message());
    }

    private static Map<String, Object> factors(List<ValidationFactor> validationFactors) {
        List<Map<String, String>> factors = new ArrayList<>();
        for (ValidationFactor factor : validationFactors) {
            factors.add(Map.of("name", factor.getName(), "value", factor.getValue()));
        }
        return Map.of("validationFactors", factors);
    }

    private static List<Group> groups(JsonNode body) throws OperationFailedException {
        List<Group> groups = new ArrayList<>();
        for (JsonNode group : body.path("groups")) {
            groups.add(read(group, GroupEntity.class));
        }
        return groups;
    }

    private static <T> T read(JsonNode node, Class<T> type) throws OperationFailedException {
        try {
            return MAPPER.treeToValue(node, type);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new OperationFailedException("Unexpected answer from Crowd: " + e.getMessage(), e);
        }
    }

    private static String page(int startIndex, int maxResults) {
        return "&start-index=" + startIndex + "&max-results=" + maxResults + "&expand=group";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
