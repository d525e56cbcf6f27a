package org.jalrenor.access.server.model.mapping.event;

/**
 * Asks holders of the hybrid root certificate and key to reload them.
 */
public class InvalidateHybridKeyCache {
}
