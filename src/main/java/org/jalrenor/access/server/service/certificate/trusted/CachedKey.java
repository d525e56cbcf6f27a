package org.jalrenor.access.server.service.certificate.trusted;

/**
 * Key of a per-tenant cache entry.
 */
record CachedKey(String key, String tenantId) {
}
