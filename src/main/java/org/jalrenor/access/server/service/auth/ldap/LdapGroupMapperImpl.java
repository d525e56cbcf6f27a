/*
 * Implements LdapGroupMapper by hand. It copies the name and description only when they are
 * non-null and fixes the realm to LDAP. It fills realm attributes and custom data from the
 * interface's default methods.
 */
package org.jalrenor.access.server.service.auth.ldap;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.springframework.stereotype.Component;

@Component
public class LdapGroupMapperImpl implements LdapGroupMapper {

    @Override
    public GroupSpec toGroupSpec(LdapGroup ldapGroup, LdapGroupPopulatorStrategies strategy) {
        // A null group maps to a null spec, and the default methods below are never reached.
        if (ldapGroup == null) {
            return null;
        }
        GroupSpec.Builder groupSpec;
        groupSpec = GroupSpec.builder();
        if (ldapGroup.getGroupName() != null) {
            groupSpec.name(ldapGroup.getGroupName());
        }
        // Description has no explicit mapping in the interface and is copied because the source
        // and target property names match.
        if (ldapGroup.getDescription() != null) {
            groupSpec.description(ldapGroup.getDescription());
        }
        groupSpec.realm(Realm.LDAP);
        groupSpec.realmAttributes(generateRealmAttributes(ldapGroup, strategy));
        // generateGroupDnCustomData dereferences the DN, so a group without a DN fails here even
        // though the name and description were null-checked.
        groupSpec.customData(generateGroupDnCustomData(ldapGroup));
        return groupSpec.build();
    }
}
