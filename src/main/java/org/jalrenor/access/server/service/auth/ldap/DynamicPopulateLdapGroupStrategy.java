/*
 * Resolves a user's JPD group names for dynamic LDAP group mapping. getGroups can first re-search
 * the user so the group attribute is read from a fresh entry. It then takes the raw values from
 * the base class's getGroupsDns and resolves them through GroupCachingRepo in two ways: every
 * value is lowercased and looked up as a DN, and values without "=" are also looked up as plain
 * group names. The two result sets are concatenated. getMapping supplies the fixed memberOf-based
 * mapping.
 */
package org.jalrenor.access.server.service.auth.ldap;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.LdapGroupMappingStrategy;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.stereotype.Component;

/**
 * Strategy for dynamically populating groups.
 */
@Slf4j
@Component
public class DynamicPopulateLdapGroupStrategy extends DynamicBaseLdapGroupStrategy implements PopulateLdapGroupStrategy {
    /**
     * Read once at construction and passed on to each forced user search.
     */
    private final boolean isSaas;
    private final GroupCachingRepo groupCachingRepo;

    public DynamicPopulateLdapGroupStrategy(InternalConfigurationServicePool internalConfigurationServicePool, GroupCachingRepo groupCachingRepo) {
        super(internalConfigurationServicePool);
        this.isSaas = internalConfigurationServicePool.getSystemConfiguration().getIsSaas();
        this.groupCachingRepo = groupCachingRepo;
    }

    /**
     * Translates group DNs to group names that are present in the JPD.
     *
     * @param context authentication context of the searching user
     * @return list of JPD group names
     */
    @Override
    @Nonnull
    public List<String> getGroups(GroupLdapContext context) {
        // Must run before getGroupsDns so that a forced search's fresh entry is the one the
        // attribute is read from.
        GroupLdapContext activeContext = getUpdatedGroupLdapContext(context);
        String[] groupDns = getGroupsDns(activeContext);
        log.debug("User `{}` group dns: {}", activeContext.getUserDn(), groupDns);
        // Null means the entry has no value for the attribute, which gives no groups.
        if (groupDns == null) {
            return Collections.emptyList();
        }

        //Fetch group names by group DN
        Set<String> groupsByDn = groupCachingRepo.getGroupsNamesByGroupDns(Arrays.stream(groupDns)
                        .map(groupDn -> groupDn.toLowerCase(Locale.ROOT))   // To support cases where group DNs are not case sensitive
                        .toList())
                .stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        log.debug("User `{}` group names from dns: {}", activeContext.getUserDn(), groupsByDn);

        // Values that are not DNs are looked up directly as JPD group names.
        Set<String> groupNamesWithIds = groupCachingRepo.getGroupIdsByNames(Arrays.stream(groupDns)
                        .filter(groupDn -> !groupDn.contains("="))
                        .toList())
                .entrySet().stream()
                .filter(groupOptional -> groupOptional.getValue().isPresent())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        log.debug("User `{}` group names with ids: {}", activeContext.getUserDn(), groupNamesWithIds);

        // Nothing removes duplicates across the two sets. For values ["CN=Dev,DC=x", "ops"], both
        // lowercased strings go to the DN lookup, while "ops" also goes to the name lookup. If
        // both lookups resolve "ops", it appears twice.
        return Stream.concat(groupsByDn.stream(), groupNamesWithIds.stream())
                .filter(StringUtils::isNotBlank)
                .toList();
    }

    private GroupLdapContext getUpdatedGroupLdapContext(GroupLdapContext context) {
        // With the flag off, the caller's context and entry are used unchanged.
        if (!context.getGroupsSetting().isForceAttributeSearch()) {
            return context;
        }

        log.debug("Force attribute search is enabled");
        try {
            // Only the configured group member attribute is requested from the user search.
            AccessLdapUserSearch accessLdapUserSearch = new AccessLdapUserSearch(context.getLdapSetting(), context.getSecurityContext(), isSaas, new String[]{context.getGroupsSetting().getGroupMemberAttribute()});
            DirContextOperations newDirContextOperations = accessLdapUserSearch.searchForUser(context.getUsername());
            // The new context keeps the username, DN, settings and security context; only the
            // entry operations are replaced by the search result.
            return GroupLdapContext.builder()
                    .username(context.getUsername())
                    .userDn(context.getUserDn())
                    .ldapSetting(context.getLdapSetting())
                    .groupsSetting(context.getGroupsSetting())
                    .securityContext(context.getSecurityContext())
                    .contextOperations(newDirContextOperations)
                    .build();
        } catch (Exception e) {
            // Any failure, including construction errors, falls back to the original context, so
            // group resolution still proceeds.
            log.warn("Could not recreate user search for `{}`: {}. falling back to the original search",
                    context.getGroupsSetting().getName(), e.getMessage());
            return context;
        }
    }

    @Override
    public LdapGroupMappingStrategy getMapping() {
        // Fixed mapping: membership is read from memberOf, groups match objectClass=group, the
        // name comes from cn, and the description from description.
        return LdapGroupMappingStrategy.builder()
                .groupKeyMember("memberOf")
                .filter("(objectClass=group)")
                .groupNameAttribute("cn")
                .description("description")
                .build();
    }
}
