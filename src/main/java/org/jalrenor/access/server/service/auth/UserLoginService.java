/*
 * Declares the user operations that external logins and settings need: finding or creating an
 * external realm's user, making a transient user, clearing a user's associated groups, reading and
 * switching the enabled realms, and the two API key switches.
 */
package org.jalrenor.access.server.service.auth;

import java.util.List;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.auth.model.LoginUser;

/**
 * Users of external realms (found or created on login, transient otherwise), the enabled realms and the API key switches.
 */
public interface UserLoginService {

    LoginUser findOrCreateExternalAuthUser(String userName, Realm realm, boolean autoCreateUser, boolean allowUserToAccessProfile, String email, Set<String> externalGroups);

    /**
     * Unlike the shorter overload, takes a separate realm for the groups and a flag for overriding
     * the user's groups.
     */
    LoginUser findOrCreateExternalAuthUser(String userName, Realm realm, Realm groupRealm, boolean autoCreateUser, boolean allowUserToAccessProfile, String email, Set<String> externalGroups, boolean overrideGroups);

    LoginUser createTransientUser(String username, Realm realm, Set<String> externalGroups);

    void removeUserAssociatedGroups(String username, Realm realm);

    LoginWebAuthenticationDetails getAuthenticationDetails();

    List<String> getEnabledRealms();

    List<String> enableRealm(String realm);

    List<String> disableRealm(String realm);

    boolean isEnabledRealm(Realm realm);

    void setDisableApiKeyCreation(boolean disableApiKeyCreation);

    boolean getDisableApiKeyCreation();

    void setDisableApiKeyAuthentication(boolean disableApiKeyAuthentication);

    boolean getDisableApiKeyAuthentication();
}
