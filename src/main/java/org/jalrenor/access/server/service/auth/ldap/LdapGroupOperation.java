package org.jalrenor.access.server.service.auth.ldap;

/**
 * Which LDAP groups an import writes: new ones, changed ones, or both.
 */
public enum LdapGroupOperation {
    IMPORT,
    UPDATE,
    UPDATE_AND_IMPORT
}
