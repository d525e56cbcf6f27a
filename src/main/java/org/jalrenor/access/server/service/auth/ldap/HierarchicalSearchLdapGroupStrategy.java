/*
 * Builds the LDAP search filter for hierarchical group mapping. Each group name taken from the
 * user DN's RDNs becomes an AND of the configured filter and an equality test on the group member
 * attribute, and all of these are ORed together.
 */
package org.jalrenor.access.server.service.auth.ldap;

import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.springframework.ldap.filter.AbstractFilter;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.BinaryLogicalFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.stereotype.Component;

/**
 * Hierarchical Strategy allows JPD Groups to mirror the LDAP hierarchical structure of Groups.
 * Unlike {@link PopulateLdapGroupStrategy} a search filter is generated from the groups of the user DN.
 */
@Component
public class HierarchicalSearchLdapGroupStrategy extends HierarchicalBaseLdapGroupStrategy implements SearchLdapGroupStrategy {
    @Override
    public AbstractFilter getFilter(GroupLdapContext context) {
        // The reduce appends into the single OrFilter identity, and an empty name list returns
        // that OrFilter with no children. With user DN "cn=joe,ou=dev,ou=eng,dc=x", filter F and
        // member attribute "ou", it gives (|(&F(ou=eng))(&F(ou=dev))). The order is eng first
        // because LdapName lists RDNs from the rightmost.
        return getGroupsNamesFromUserDn(context).stream()
                .map(groupName -> createGroupFilter(groupName, context.getGroupsSetting()))
                .reduce(new OrFilter(), BinaryLogicalFilter::append);
    }

    private BinaryLogicalFilter createGroupFilter(String groupName, LdapGroupsSetting groupsSetting) {
        BinaryLogicalFilter fullFilter = new AndFilter();
        fullFilter.append(new HardcodedFilter(groupsSetting.getFilter()));
        // Matches on the group member attribute, the same attribute used to pick RDNs from the
        // user DN, not on the group name attribute.
        EqualsFilter idFilter = new EqualsFilter(groupsSetting.getGroupMemberAttribute(), groupName);
        fullFilter.append(idFilter);
        return fullFilter;
    }
}
