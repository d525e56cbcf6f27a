/*
 * Ties each built-in boolean user property to a role constant whose authority string is the
 * property name itself. fromName turns a property name back into its constant.
 * getUserGrantedAuthoritiesFromCustomData reads a user's custom data and grants each role whose
 * property holds a value that parses as true.
 */
package org.jalrenor.access.server.security.authentication;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.access.util.EnumUtils;
import org.springframework.security.core.GrantedAuthority;

/**
 * JFrog Access external {@link GrantedAuthority} roles.
 */
public enum GrantedAuthorityRole implements AccessGrantedAuthority {
    ROLE_ADMIN("artifactory_admin"),
    REPORTS_MANAGER("reports_manager"),
    WATCH_MANAGER("watch_manager"),
    POLICY_MANAGER("policy_manager"),
    POLICY_VIEWER("policy_viewer"),
    UPDATABLE_PROFILE("updatable_profile");

    /**
     * These are the properties read from custom data. Their names must equal the constants'
     * property names, or fromName cannot resolve them.
     */
    private static final Set<UsersUtil.BuiltInUserProperty> USER_PROPERTIES =
            Set.of(UsersUtil.BuiltInUserProperty.updatable_profile, UsersUtil.BuiltInUserProperty.reports_manager,
                    UsersUtil.BuiltInUserProperty.watch_manager, UsersUtil.BuiltInUserProperty.policy_manager,
                    UsersUtil.BuiltInUserProperty.policy_viewer, UsersUtil.BuiltInUserProperty.artifactory_admin);
    private final String propertyName;

    GrantedAuthorityRole(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * @return The property name, which is the actual authority represented by this enumeration.
     */
    @Override
    public String getAuthority() {
        // The authority string is the property name, not the constant name: ROLE_ADMIN reports
        // "artifactory_admin".
        return getPropertyName();
    }

    /**
     * @return Maps the given property name to the matching enum
     */
    public static GrantedAuthorityRole fromName(String name) {
        // Compares the given name with each constant's property name, so "watch_manager" selects
        // WATCH_MANAGER.
        return EnumUtils.fromValue(values(), name, GrantedAuthorityRole::getPropertyName);
    }

    public static Set<GrantedAuthority> getUserGrantedAuthoritiesFromCustomData(CustomData customData) {
        return USER_PROPERTIES.stream()
                .filter(property -> getBooleanCustomData(customData, property.name()))
                .map(property -> GrantedAuthorityRole.fromName(property.name()))
                .collect(Collectors.toSet());
    }

    private static boolean getBooleanCustomData(CustomData customData, String propKey) {
        // A missing entry or a null value counts as false. Boolean.parseBoolean ignores case, so
        // "TRUE" grants the role and "yes" does not.
        return Optional.ofNullable(customData.get(propKey)).map(CustomDatum::getValue).map(Boolean::parseBoolean).orElse(false);
    }

    @Override
    public GrantedAuthorityType getType() {
        // Always ACCESS_ROLE, which lets callers tell roles apart from GrantedAuthorityScope
        // entries.
        return GrantedAuthorityType.ACCESS_ROLE;
    }
}
