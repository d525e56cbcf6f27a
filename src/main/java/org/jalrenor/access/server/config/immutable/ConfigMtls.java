package org.jalrenor.access.server.config.immutable;

/**
 * mTLS settings under authentication: a header name, an extraction regex, a cache expiry and
 * several flags about handling users.
 */
public interface ConfigMtls {
    int getCacheExpirySecs();
    boolean getEnabled();
    String getHeaderName();
    String getExtractionRegex();
    boolean getNoAutoCreateUsers();
    boolean getAllowUserToAccessProfile();
    boolean getSyncLdapGroups();
}
