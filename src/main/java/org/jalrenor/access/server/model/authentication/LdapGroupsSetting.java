package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * How the groups of an LDAP setting are found and mapped.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class LdapGroupsSetting {
    String name;
    String ldapSettingKey;
    String groupBaseDn;
    String groupNameAttribute;
    String groupMemberAttribute;
    String descriptionAttribute;
    String filter;
    boolean subTree;
    boolean forceAttributeSearch;
    LdapGroupPopulatorStrategies strategy;
}
