/*
 * An immutable value that nests the group search settings beside one boolean flag.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * LDAP group settings.
 */
@Value
@Builder
public class LdapGroupConfigSpec {
    LdapGroupSearchConfigSpec search;
    boolean cleanOnFail;
}
