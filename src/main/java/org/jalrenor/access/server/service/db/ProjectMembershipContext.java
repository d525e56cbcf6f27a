/*
 * Immutable record pairing a project key with a name, with builder.
 */
package org.jalrenor.access.server.service.db;

import lombok.Builder;

@Builder(toBuilder = true)
public record ProjectMembershipContext(String projectKey, String name) {
}
