package org.jalrenor.access.user;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * User name normalization and the custom data properties the program gives a meaning to.
 */
public final class UsersUtil {

    /**
     * Custom data keys with a built-in meaning; the constant name is the key.
     */
    public enum BuiltInUserProperty {
        artifactory_admin,
        policy_manager,
        policy_viewer,
        watch_manager,
        reports_manager,
        updatable_profile,
        disabled_password,
        private_key,
        public_key
    }

    private static final Set<String> USER_PERMISSIONS = Set.of(
            BuiltInUserProperty.artifactory_admin.name(),
            BuiltInUserProperty.policy_manager.name(),
            BuiltInUserProperty.policy_viewer.name(),
            BuiltInUserProperty.watch_manager.name(),
            BuiltInUserProperty.reports_manager.name());

    private UsersUtil() {
    }

    /**
     * User names are kept trimmed and in lower case; null stays null.
     */
    public static String lowerTrimUsername(String username) {
        return username == null ? null : username.trim().toLowerCase(Locale.ROOT);
    }

    public static List<String> lowerTrimUsernames(Collection<String> usernames) {
        return usernames.stream().map(UsersUtil::lowerTrimUsername).toList();
    }

    /**
     * The custom data keys that grant a user a role.
     */
    public static Set<String> userPermissionsList() {
        return USER_PERMISSIONS;
    }
}
