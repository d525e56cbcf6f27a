package org.jalrenor.access.server.config.immutable;

/**
 * Paging values; the key security.authentication.ldap.paging.max-page-size reads getMaxPageSize.
 */
public interface ConfigLdapPaging {
    int getMaxPageSize();
    int getBlacklistExpireAfterWriteMinutes();
}
