package org.jalrenor.access.server.service.security;

/**
 * Application event asking the listeners to remove stored security change events that are
 * outdated.
 */
public class OutdatedSecurityChangeRemoval {
}
