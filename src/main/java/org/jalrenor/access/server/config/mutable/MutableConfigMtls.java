/*
 * Adds a setter for each mTLS option. All of them take primitives except the header name and
 * extraction regex, so only those two can be set to null.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigMtls;

public interface MutableConfigMtls extends ConfigMtls {
    void setCacheExpirySecs(int cacheExpirySeconds);
    void setEnabled(boolean enabled);
    void setHeaderName(String headerName);
    void setExtractionRegex(String extractionRegex);
    void setNoAutoCreateUsers(boolean noAutoCreateUsers);
    void setAllowUserToAccessProfile(boolean allowUserToAccessProfile);
    void setSyncLdapGroups(boolean syncLdapGroups);
}
