package org.jalrenor.access.server.audit.request.out;

/**
 * Method names logged for outbound LDAP calls, which have no HTTP method of their own.
 */
public enum RequestOutLdapMethods {
    SEARCH_LDAP_GROUPS,
    SEARCH_LDAP_GROUPS_PAGED,
    LDAP_TRANSITIVE_GROUPS_SEARCH,
    LDAP_GET_LOCKOUT_DURATION_VALUE
}
