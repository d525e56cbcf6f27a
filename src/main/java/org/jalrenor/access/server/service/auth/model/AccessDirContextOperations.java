package org.jalrenor.access.server.service.auth.model;

import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * An LDAP entry found with a setting, together with the context source it was read through.
 */
public record AccessDirContextOperations(DirContextOperations dirContextOperations, LdapContextSource securityContext,
                                         LdapSetting ldapSetting) {
}
