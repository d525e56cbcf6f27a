/*
 * Immutable job payload whose only content is a tenant id.
 */
package org.jalrenor.access.server.jobs;

public record JobData(String tenantId) {
}
