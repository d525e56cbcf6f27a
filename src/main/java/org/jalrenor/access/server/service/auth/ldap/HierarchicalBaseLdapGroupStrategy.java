package org.jalrenor.access.server.service.auth.ldap;

import java.util.List;

import javax.naming.ldap.LdapName;

import lombok.SneakyThrows;

import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;

/**
 * Encapsulates all the operation required to complete the search for the HIERARCHICAL ldap group strategy.
 */
public abstract class HierarchicalBaseLdapGroupStrategy {

    /**
     * An InvalidNameException from parsing the user DN is rethrown unchecked.
     */
    @SneakyThrows
    protected List<String> getGroupsNamesFromUserDn(GroupLdapContext context) {
        // Parse the user distinguished name (DN) and extract groups from it.
        LdapName userDn = new LdapName(context.getUserDn());
        LdapGroupsSetting groupsSetting = context.getGroupsSetting();
        // keep the RDNs of the userDn whose attribute matches the configured group member attribute
        return userDn.getRdns().stream()
                .filter(rdn -> rdn.toAttributes().get(groupsSetting.getGroupMemberAttribute()) != null)
                .map(rdn -> rdn.getValue().toString())
                .toList();
    }

    public LdapGroupPopulatorStrategies getStrategyType() {
        return LdapGroupPopulatorStrategies.HIERARCHICAL;
    }
}
