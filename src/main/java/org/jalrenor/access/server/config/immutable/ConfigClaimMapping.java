/*
 * Claim mapping under the OAuth section: email, username and groups strings.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigClaimMapping {
    String getEmail();
    String getUsername();
    String getGroups_2();
}
