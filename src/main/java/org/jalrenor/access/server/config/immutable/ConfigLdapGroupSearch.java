package org.jalrenor.access.server.config.immutable;

/**
 * Group search values, each read by its own key under security.authentication.ldap.group.search.
 */
public interface ConfigLdapGroupSearch {
    boolean getDisableAttributesLimitation();
    int getFilterThreshold();
}
