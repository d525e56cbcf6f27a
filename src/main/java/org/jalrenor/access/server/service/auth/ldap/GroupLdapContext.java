package org.jalrenor.access.server.service.auth.ldap;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * What a group search works with: the LDAP and group settings, the context source, and, when the
 * groups of a user are searched, the user's name, DN and entry.
 */
@Value
@Builder(toBuilder = true)
public class GroupLdapContext {
    String username;
    String userDn;
    LdapSetting ldapSetting;
    LdapGroupsSetting groupsSetting;
    LdapContextSource securityContext;
    DirContextOperations contextOperations;
}
