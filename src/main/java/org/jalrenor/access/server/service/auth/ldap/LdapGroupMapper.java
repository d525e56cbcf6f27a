/*
 * Converts an LDAP group found by a search into a GroupSpec in the LDAP realm, for creating or
 * updating a local group. MapStruct generates the implementation as a Spring component. Null
 * sources are checked before each property is set, and target properties with no mapping are
 * ignored. The default methods build the realm attribute string, which records the strategy and
 * DN, and the custom data map, which holds the DN in lowercase.
 */
package org.jalrenor.access.server.service.auth.ldap;

import java.util.Locale;
import java.util.Map;

import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupPopulatorStrategies;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring"
)

public interface LdapGroupMapper {

    @Mappings({
            @Mapping(target = "name", source = "groupName"),
            @Mapping(target = "realm", expression = "java(org.jalrenor.access.model.Realm.LDAP)"),
            @Mapping(target = "realmAttributes", expression = "java(generateRealmAttributes(ldapGroup, strategy))"),
            @Mapping(target = "customData", expression = "java(generateGroupDnCustomData(ldapGroup))")
    })
    GroupSpec toGroupSpec(LdapGroup ldapGroup, @Context LdapGroupPopulatorStrategies strategy);

    /**
     * Joins key=value pairs with semicolons, e.g. group "devs", strategy STATIC and DN
     * "cn=devs,ou=groups" give
     * "ldapGroupName=devs;groupsStrategy=STATIC;groupDn=cn=devs,ou=groups". The DN keeps its
     * original case here, and a null part is written as the text "null".
     */
    default String generateRealmAttributes(LdapGroup ldapGroup, LdapGroupPopulatorStrategies strategy) {
        return "ldapGroupName=" + ldapGroup.getGroupName() + ";groupsStrategy=" + strategy + ";groupDn="
                + ldapGroup.getGroupDn();
    }

    // The group DN is stored in lowercase.
    default Map<String, String> generateGroupDnCustomData(LdapGroup ldapGroup) {
        // A null group DN throws here. toLowerCase uses the root locale, and the returned map
        // is immutable.
        return Map.of("groupDn", ldapGroup.getGroupDn().toLowerCase(Locale.ROOT));
    }
}
