package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * A group found in LDAP.
 */
@Value
@Builder(toBuilder = true)
public class LdapGroup {
    /**
     * Placeholder for an entry without a group name.
     */
    public static final LdapGroup EMPTY = LdapGroup.builder().build();

    String groupName;
    String description;
    String groupDn;
    LdapGroupStatus requiredUpdate;
}
