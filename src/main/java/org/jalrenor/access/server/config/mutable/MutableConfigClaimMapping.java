/*
 * Adds setters for the email, username and groups claim names on top of the read-only view.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigClaimMapping;

public interface MutableConfigClaimMapping extends ConfigClaimMapping {
    void setEmail(String email);
    void setUsername(String username);
    void setGroups(String groups);
}
