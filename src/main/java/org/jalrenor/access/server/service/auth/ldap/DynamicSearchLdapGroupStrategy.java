package org.jalrenor.access.server.service.auth.ldap;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.ldap.filter.AbsoluteFalseFilter;
import org.springframework.ldap.filter.AbstractFilter;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.BinaryLogicalFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.stereotype.Component;

/**
 * Strategy for dynamically getting groups from LDAP in SEARCH mode.
 */
@Slf4j
@Component
public class DynamicSearchLdapGroupStrategy extends DynamicBaseLdapGroupStrategy implements SearchLdapGroupStrategy {

    public DynamicSearchLdapGroupStrategy(InternalConfigurationServicePool internalConfigurationServicePool) {
        super(internalConfigurationServicePool);
    }

    @Override
    public AbstractFilter getFilter(final GroupLdapContext context) {
        String[] groupsDns = getGroupsDns(context);
        //Filter that matches nothing
        if (groupsDns == null) {
            // Null member values give a filter that matches nothing.
            return new AbsoluteFalseFilter();
        }

        // ORs one clause per group DN. For example, 'cn=Dev,ou=G' and 'cn=Ops,ou=G' with filter
        // "(objectClass=group)" and name attribute cn give
        // (|(&(objectClass=group)(cn=Dev))(&(objectClass=group)(cn=Ops))).
        return Arrays.stream(groupsDns)
                .map(groupDn -> createGroupFilter(context.getGroupsSetting(), groupDn))
                .reduce(new OrFilter(), BinaryLogicalFilter::append);
    }

    private BinaryLogicalFilter createGroupFilter(LdapGroupsSetting groupsSetting, String groupDn) {
        String groupName = extractGroupNameFromDn(groupDn);
        String filter = groupsSetting.getFilter();
        BinaryLogicalFilter fullFilter = new AndFilter();
        // The configured filter is inserted verbatim, so it must already be a complete
        // parenthesised filter. The name value is escaped by EqualsFilter.
        fullFilter.append(new HardcodedFilter(filter));
        fullFilter.append(new EqualsFilter(groupsSetting.getGroupNameAttribute(), groupName));
        return fullFilter;
    }

    /**
     * Extracts group name attribute from a group DN, for example:
     * 'cn=MyGroup,dc=example,dc=com' => 'MyGroup'
     *
     * @param groupDn group distinguished name
     * @return Extracted group name from the DN, returns the DN as is if the DN is not a valid group DN.
     */
    private String extractGroupNameFromDn(String groupDn) {
        // Takes the text between the first '=' and the first ','. For example, 'cn=Dev,ou=G,dc=ex'
        // gives 'Dev'. A value without both characters, such as 'Dev' or 'cn=Dev', is returned
        // unchanged.
        int nameStartIndex = groupDn.indexOf('=');
        int nameEndIndex = groupDn.indexOf(',');
        if (nameStartIndex == -1 || nameEndIndex == -1) {
            log.warn("Group DN is not a full of DN!");
            return groupDn;
        }
        return groupDn.substring(nameStartIndex + 1, nameEndIndex);
    }
}
