package org.jalrenor.access.server.service.auth.ldap;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.authentication.LdapGroupMappingStrategy;
import org.jalrenor.access.server.model.mapping.cache.GroupCachingRepo;
import org.springframework.stereotype.Component;

/**
 * Strategy for hierarchical populating groups.
 * <p>
 * <b>Hierarchical mode</b> - access treats the folder structure of the LDAP tree as the group mapping
 */
@Slf4j
@Component
public class HierarchicalPopulateLdapGroupStrategy extends HierarchicalBaseLdapGroupStrategy implements PopulateLdapGroupStrategy {

    private final GroupCachingRepo groupCachingRepo;

    public HierarchicalPopulateLdapGroupStrategy(GroupCachingRepo groupCachingRepo) {
        this.groupCachingRepo = groupCachingRepo;
    }

    /**
     * <b>Hierarchical mode</b> - access treats the folder structure of the LDAP tree as the group mapping.
     * Returns the names of the JPD groups that match the group RDNs of the user DN.
     *
     * @param context authentication context of the searching user
     * @return list of JPD group names
     */
    @Override
    @Nonnull
    public List<String> getGroups(GroupLdapContext context) {
        List<String> groupsNames = getGroupsNamesFromUserDn(context);
        log.debug("User `{}` group dns: {}", context.getUserDn(), groupsNames);

        // Only RDN values that resolve to an existing group id are returned. Unknown names are
        // dropped silently.
        List<String> existingGroupNames = groupCachingRepo.getGroupIdsByNamesWithLowercaseFallback(groupsNames)
                .entrySet()
                .stream()
                .filter(groupOptional -> groupOptional.getValue().isPresent())
                .map(Map.Entry::getKey)
                .toList();

        log.debug("User `{}` db group dns: {}", context.getUserDn(), existingGroupNames);

        return existingGroupNames;
    }

    @Override
    public LdapGroupMappingStrategy getMapping() {
        // Default hierarchical mapping: groups are organizationalUnit entries keyed by ou with
        // their name in cn, and no description attribute.
        return LdapGroupMappingStrategy.builder()
                .groupKeyMember("ou")
                .filter("(objectClass=organizationalUnit)")
                .groupNameAttribute("cn")
                .build();
    }
}
