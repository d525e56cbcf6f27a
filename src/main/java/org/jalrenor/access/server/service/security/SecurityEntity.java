package org.jalrenor.access.server.service.security;

/**
 * An entity whose changes are published as {@link SecurityChange}s (audit, federation, caches).
 */
public interface SecurityEntity {
}
