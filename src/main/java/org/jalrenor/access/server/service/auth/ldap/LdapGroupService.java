/*
 * Declares the LDAP group operations: storing group settings by key or name, searching groups with
 * a setting, getting or syncing a user's group names, refreshing and importing groups, and finding
 * a mapping strategy by name.
 */
package org.jalrenor.access.server.service.auth.ldap;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupMappingStrategy;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;

/**
 * LDAP group settings, group search and import, and the user's LDAP groups.
 */
public interface LdapGroupService {

    Collection<LdapGroupsSetting> list();

    Optional<LdapGroupsSetting> get(String key);

    void create(LdapGroupsSetting ldapGroupsSetting);

    void replace(LdapGroupsSetting ldapGroupsSetting);

    void delete(String name);

    /**
     * The username may be null, as the annotation allows.
     */
    List<LdapGroup> searchGroups(@Nullable String username, LdapGroupsSetting groupsSetting);

    List<String> getLdapGroupsNames(String username, String groupsSettingKey);

    /**
     * The LDAP login mapper fills this context with the user's name, DN, entry, LDAP setting and
     * context source, but no groups setting.
     */
    Set<String> syncPopulatedUserGroups(GroupLdapContext context);

    /**
     * The operation selects whether new groups, changed groups or both are written; the username
     * may be null here too.
     */
    int refresh(@Nullable String username, String groupsSettingName, LdapGroupOperation operation);

    int importLdapGroups(List<LdapGroup> groups, LdapGroupPopulatorStrategies strategy);

    LdapGroupMappingStrategy getLdapGroupMappingStrategy(String strategy);
}
