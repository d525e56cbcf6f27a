/*
 * Implements the Crowd client interface without any state or remote call: lookups, searches and
 * SSO calls return null, membership checks return false, webhook registration returns 0, and each
 * void method returns at once. None of the checked exceptions in the throws clauses is ever
 * raised. Because nothing is stored, a write such as addUser or addUserToGroup is never seen by a
 * later read, so the order of calls never changes a result. Code written against CrowdClient can
 * be given this object and run with no Crowd server, but it must then cope with null from each
 * method that returns an object.
 */
package org.jalrenor.access.server.security.authentication.crowd;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.event.EventTokenExpiredException;
import com.atlassian.crowd.event.Events;
import com.atlassian.crowd.event.IncrementalSynchronisationNotAvailableException;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.InvalidEmailAddressException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.InvalidUserException;
import com.atlassian.crowd.exception.MembershipAlreadyExistsException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UnsupportedCrowdApiException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.exception.WebhookNotFoundException;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.model.authentication.Session;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.group.Membership;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.service.client.CrowdClient;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A CrowdClient that does nothing: every call returns null, false or 0.
 */
public class NullCrowdClient implements CrowdClient {
    /**
     * Takes no configuration and sets no fields, so every instance behaves the same as any other.
     */
    public NullCrowdClient() {
    }

    /**
     * Gives null instead of throwing UserNotFoundException, so a caller cannot tell an unknown
     * username from a known one; "alice", an empty name and null all yield null.
     */
    @Override
    public User getUser(String username) throws UserNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        return null;
    }

    /**
     * No attribute map comes back, so code that reads attributes from the result must test it for
     * null before the first call on it.
     */
    public UserWithAttributes getUserWithAttributes(String username) throws UserNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        return null;
    }

    /**
     * The key is neither looked up nor checked; each key, null included, gives null.
     */
    public User getUserByKey(String key) throws UserNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        return null;
    }

    /**
     * Neither the username nor the password is read, and no exception is thrown, so a caller
     * learns that no user was authenticated only by testing the result for null.
     */
    @Override
    public User authenticateUser(String username, String password) throws UserNotFoundException, InactiveAccountException, ExpiredCredentialException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    /**
     * Null for any name, like authenticateUser, so both entry points report "no user" in the same
     * way.
     */
    public User userAuthenticated(String username) throws ApplicationPermissionException, OperationFailedException, InvalidAuthenticationException, UnsupportedCrowdApiException, UserNotFoundException, InactiveAccountException {
        return null;
    }

    @Nullable
    public UserWithAttributes addUser(UserWithAttributes user, PasswordCredential credential) throws InvalidUserException, InvalidCredentialException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    /**
     * Same result as the UserWithAttributes overload, so it makes no difference which overload the
     * static argument type selects.
     */
    @Nullable
    public UserWithAttributes addUser(User user, PasswordCredential credential) throws InvalidUserException, InvalidCredentialException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    /**
     * Returns at once with no effect, since there is no stored user to change.
     */
    public void updateUser(User user) throws InvalidUserException, UserNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
    }

    /**
     * Null comes back rather than the renamed user; neither name is read, so renaming "bob" to
     * "rob" leaves getUser returning null for both names.
     */
    public User renameUser(String oldName, String newName) throws InvalidUserException, UserNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        return null;
    }

    /**
     * A null credential, which the annotation permits, is handled like any other value: it is
     * ignored.
     */
    public void updateUserCredential(String username, @Nullable String credential) throws UserNotFoundException, InvalidCredentialException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
    }

    /**
     * The map is neither read nor kept, so an empty map, a null map and a full one all have the
     * same effect, which is none.
     */
    public void storeUserAttributes(String username, Map<String, Set<String>> attributes) throws UserNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
    }

    public void removeUserAttributes(String username, String attributeName) throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
    }

    /**
     * Removing a user that was never added raises no UserNotFoundException; the call just returns.
     */
    public void removeUser(String username) throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
    }

    /**
     * No message is sent and no address is checked, so InvalidEmailAddressException never comes
     * from here.
     */
    public void requestPasswordReset(String username) throws UserNotFoundException, InvalidEmailAddressException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
    }

    public void requestUsernames(String email) throws InvalidEmailAddressException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
    }

    /**
     * Null for each group name, which agrees with the membership checks and listings below that
     * act as if no groups exist.
     */
    public Group getGroup(String groupName) throws GroupNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    public GroupWithAttributes getGroupWithAttributes(String groupName) throws GroupNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    /**
     * The group is discarded, so a following getGroup with its name still returns null.
     */
    public void addGroup(Group group) throws InvalidGroupException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
    }

    public void updateGroup(Group group) throws InvalidGroupException, GroupNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
    }

    public void storeGroupAttributes(String groupName, Map<String, Set<String>> attributes) throws GroupNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
    }

    public void removeGroupAttributes(String groupName, String attributeName) throws GroupNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
    }

    public void removeGroup(String groupName) throws GroupNotFoundException, OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
    }

    /**
     * False for each pair of names, so any permission check built on group membership denies it;
     * the nested and group-in-group checks below give the same answer.
     */
    public boolean isUserDirectGroupMember(String username, String groupName) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        return false;
    }

    public boolean isUserNestedGroupMember(String username, String groupName) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        return false;
    }

    public boolean isGroupDirectGroupMember(String childGroupName, String parentGroupName) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return false;
    }

    /**
     * Adding the same membership twice raises no MembershipAlreadyExistsException, and
     * isUserDirectGroupMember for that pair stays false afterwards.
     */
    public void addUserToGroup(String username, String groupName) throws GroupNotFoundException, UserNotFoundException, OperationFailedException, MembershipAlreadyExistsException, InvalidAuthenticationException, ApplicationPermissionException {
    }

    public void addGroupToGroup(String childGroupName, String parentGroupName) throws GroupNotFoundException, UserNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, MembershipAlreadyExistsException {
    }

    /**
     * Removing a membership that does not exist returns normally instead of raising
     * MembershipNotFoundException.
     */
    public void removeUserFromGroup(String username, String groupName) throws MembershipNotFoundException, GroupNotFoundException, UserNotFoundException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
    }

    public void removeGroupFromGroup(String childGroupName, String parentGroupName) throws MembershipNotFoundException, GroupNotFoundException, OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
    }

    /**
     * Returns without error, so a health check built on this call reports success although no
     * server is contacted.
     */
    public void testConnection() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
    }

    /**
     * startIndex and maxResults are ignored, negative or zero values included; the result is null,
     * not an empty list, so a loop over it needs a null check first.
     */
    public List<User> searchUsers(SearchRestriction searchRestriction, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    public List<UserWithAttributes> searchUsersWithAttributes(SearchRestriction searchRestriction, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    public List<String> searchUserNames(SearchRestriction searchRestriction, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    public List<Group> searchGroups(SearchRestriction searchRestriction, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    public List<GroupWithAttributes> searchGroupsWithAttributes(SearchRestriction searchRestriction, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    /**
     * Like the other searches, the restriction is not read and null is returned for any page.
     */
    public List<String> searchGroupNames(SearchRestriction searchRestriction, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    /**
     * Null for any group, including one passed earlier to addGroup; the direct listings of users,
     * child groups and parent groups that follow behave the same.
     */
    public List<User> getUsersOfGroup(String groupName, int startIndex, int maxResults) throws GroupNotFoundException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    public List<String> getNamesOfUsersOfGroup(String groupName, int startIndex, int maxResults) throws GroupNotFoundException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    public List<Group> getChildGroupsOfGroup(String groupName, int startIndex, int maxResults) throws GroupNotFoundException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    public List<String> getNamesOfChildGroupsOfGroup(String groupName, int startIndex, int maxResults) throws OperationFailedException, GroupNotFoundException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    public List<Group> getGroupsForUser(String username, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
        return null;
    }

    public List<GroupWithAttributes> getGroupsWithAttributesForUser(String username, int startIndex, int maxResults) throws UserNotFoundException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    public List<String> getNamesOfGroupsForUser(String username, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
        return null;
    }

    public List<Group> getParentGroupsForGroup(String groupName, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException {
        return null;
    }

    public List<String> getNamesOfParentGroupsForGroup(String groupName, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException {
        return null;
    }

    /**
     * No group hierarchy is walked; the nested listings return null just as the direct ones do.
     */
    public List<User> getNestedUsersOfGroup(String groupName, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException {
        return null;
    }

    public List<String> getNamesOfNestedUsersOfGroup(String groupName, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException {
        return null;
    }

    public List<Group> getNestedChildGroupsOfGroup(String groupName, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException {
        return null;
    }

    public List<String> getNamesOfNestedChildGroupsOfGroup(String groupName, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException {
        return null;
    }

    public List<Group> getGroupsForNestedUser(String username, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
        return null;
    }

    public List<String> getNamesOfGroupsForNestedUser(String username, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, UserNotFoundException {
        return null;
    }

    public List<Group> getParentGroupsForNestedGroup(String groupName, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException {
        return null;
    }

    public List<String> getNamesOfParentGroupsForNestedGroup(String groupName, int startIndex, int maxResults) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, GroupNotFoundException {
        return null;
    }

    /**
     * Null rather than an empty Iterable, so a for-each over the result must be guarded by a null
     * check.
     */
    public Iterable<Membership> getMemberships() throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException, UnsupportedCrowdApiException {
        return null;
    }

    /**
     * Any token yields null and no InvalidTokenException, so the absence of an exception does not
     * mean a user was found.
     */
    @Override
    public User findUserFromSSOToken(String ssoToken) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, InvalidTokenException {
        return null;
    }

    /**
     * Null instead of a token string, so there is no token to place in a cookie or to pass to
     * validateSSOAuthentication.
     */
    @Override
    public String authenticateSSOUser(UserAuthenticationContext userAuthenticationContext) throws ApplicationAccessDeniedException, InactiveAccountException, ExpiredCredentialException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    /**
     * The timeout is not used; the result matches the single-argument overload.
     */
    public String authenticateSSOUser(UserAuthenticationContext userAuthenticationContext, long timeout) throws ApplicationAccessDeniedException, InactiveAccountException, ExpiredCredentialException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    /**
     * Gives null as well, so skipping password validation changes nothing here.
     */
    public String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext userAuthenticationContext) throws ApplicationPermissionException, InactiveAccountException, ApplicationAccessDeniedException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    /**
     * Returns normally for any token and factor list, null included, since nothing is validated.
     */
    @Override
    public void validateSSOAuthentication(String ssoToken, List<ValidationFactor> validationFactors) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException, InvalidTokenException {
    }

    /**
     * The session is null for each token, so code that reads session details must check the result
     * before use.
     */
    public Session validateSSOAuthenticationAndGetSession(String ssoToken, List<ValidationFactor> validationFactors) throws InvalidTokenException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    /**
     * No token is held, so there is nothing to remove; the per-user overloads below also return at
     * once.
     */
    @Override
    public void invalidateSSOToken(String ssoToken) throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
    }

    public void invalidateSSOTokensForUser(String username) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
    }

    public void invalidateSSOTokensForUser(String username, String applicationName) throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
    }

    /**
     * Null, so a caller that builds the SSO cookie from this configuration has no values to read.
     */
    @Override
    public CookieConfiguration getCookieConfiguration() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException {
        return null;
    }

    /**
     * There is nothing to release, so calling it any number of times, or before any other call,
     * has no effect.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Null comes back without IncrementalSynchronisationNotAvailableException, so incremental sync
     * code gets no token to pass to getNewEvents.
     */
    public String getCurrentEventToken() throws ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException, IncrementalSynchronisationNotAvailableException {
        return null;
    }

    /**
     * Null for each token, so no event batch is returned and EventTokenExpiredException is never
     * raised.
     */
    public Events getNewEvents(String token) throws EventTokenExpiredException, ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {
        return null;
    }

    /**
     * Null for any id, including 0, which is the id registerWebhook hands out.
     */
    public String getWebhook(long webhookId) throws InvalidAuthenticationException, ApplicationPermissionException, OperationFailedException, WebhookNotFoundException {
        return null;
    }

    /**
     * Returns 0 for each endpoint and token, so two registrations get the same id, and the
     * endpoint is never called.
     */
    public long registerWebhook(String endpointUrl, @Nullable String token) throws InvalidAuthenticationException, ApplicationPermissionException, OperationFailedException {
        return 0;
    }

    /**
     * Unknown ids, 0 included, return normally without WebhookNotFoundException.
     */
    public void unregisterWebhook(long webhookId) throws ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException, WebhookNotFoundException {

    }

    /**
     * Has no effect; with no stored users there are no passwords to expire.
     */
    public void expireAllPasswords() throws ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException {

    }
}
