package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * How users are searched in an LDAP server, and the manager credentials used to search.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
public class LdapSearchPattern {
    String searchFilter;
    String searchBase;
    boolean searchSubTree;
    String managerDn;
    @ToString.Exclude
    String managerPassword;
}
