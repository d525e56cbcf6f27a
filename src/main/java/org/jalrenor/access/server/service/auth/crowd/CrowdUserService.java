/*
 * Looks up users in Crowd through the supplied client and turns them into local login users.
 * Refreshing by name fetches the Crowd user first. It then reads the settings held by the
 * supplier's client, syncs the user's groups through CrowdService, and hands everything to
 * UserLoginService to find or create the local user. Lookup errors yield null, so exist reports
 * false instead of throwing.
 */
package org.jalrenor.access.server.service.auth.crowd;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.model.user.User;

import java.util.Collections;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.auth.ExternalUserSearch;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CrowdUserService implements ExternalUserSearch {

    private final AccessCrowdClientSupplier clientSupplier;
    private final CrowdService crowdService;
    private final UserLoginService loginService;

    public CrowdUserService(AccessCrowdClientSupplier clientSupplier, CrowdService crowdService, UserLoginService loginService) {
        this.clientSupplier = clientSupplier;
        this.crowdService = crowdService;
        this.loginService = loginService;
    }

    /**
     * Throws UsernameNotFoundException both when Crowd has no such user and when the lookup
     * failed, since getUser returns null in either case.
     */
    public LoginUser refreshUser(LoginUser user) {
        User crowdUser = getUser(user.getUsername());
        if (crowdUser == null) {
            throw new UsernameNotFoundException("Could not find crowd user `%s`".formatted(user.getUsername()));
        }
        return refreshUser(crowdUser);
    }

    /**
     * The first realm passed is JIRA when direct authentication is on and CROWD otherwise; the
     * second realm argument is always CROWD.
     */
    public LoginUser refreshUser(User user) {
        CrowdSetting crowdSetting = ((AccessCrowdClient) clientSupplier.getClient()).getCrowdSetting();

        Set<String> crowdGroups = getUserGroups(user.getName(), crowdSetting);
        log.debug("Synced {} user `{}` crowd groups", crowdGroups.size(), user.getName());

        return loginService.findOrCreateExternalAuthUser(user.getName(),
                crowdSetting.isDirectAuthentication() ? Realm.JIRA : Realm.CROWD,
                Realm.CROWD, crowdSetting.isAutoUserCreation(),
                crowdSetting.isAllowUserToAccessProfile(),
                user.getEmailAddress(),
                crowdGroups, crowdSetting.isOverrideAllGroupsUponLogin());
    }

    /**
     * Any exception from the group sync, including a license rejection, is logged and treated as
     * no groups, so login goes on with an empty set.
     */
    private Set<String> getUserGroups(String username, CrowdSetting crowdSetting) {
        try {
            log.debug("Loading CROWD groups");
            return crowdService.syncPopulatedUserGroups(username, crowdSetting);
        } catch (Exception e) {
            log.warn("Could not sync crowd groups for user `{}`", username, e);
        }
        return Collections.emptySet();
    }

    public boolean exist(String username) {
        return getUser(username) != null;
    }

    /**
     * Only Crowd lookup exceptions are caught. The cause goes to the debug log, while the error
     * log shows just the username.
     */
    private User getUser(String username) {
        try {
            return clientSupplier.getClient().getUser(username);
        } catch (ApplicationPermissionException | CrowdException e) {
            log.debug("Unable to find Crowd user: '{}'", username, e);
            log.error("Unable to find Crowd user: '{}'", username);
            return null;
        }
    }

    /**
     * Matches the realms refreshUser can assign: JIRA with direct authentication, CROWD otherwise.
     */
    public Set<Realm> getRealm() {
        return Set.of(Realm.CROWD, Realm.JIRA);
    }
}
