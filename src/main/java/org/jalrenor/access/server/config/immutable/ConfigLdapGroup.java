package org.jalrenor.access.server.config.immutable;

/**
 * LDAP group settings: the search subsection, and the clean-on-fail flag that a key reads.
 */
public interface ConfigLdapGroup {
    ConfigLdapGroupSearch getSearch();
    boolean getCleanOnFail();
}
