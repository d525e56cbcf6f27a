package org.jalrenor.access.server.model.authentication;

/**
 * How an LDAP group compares to the group of the same name here.
 */
public enum LdapGroupStatus {
    DOES_NOT_EXIST,
    REQUIRES_UPDATE,
    IN_ARTIFACTORY
}
