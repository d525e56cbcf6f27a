package org.jalrenor.access.server.config.immutable;

/**
 * Restricted token scope settings holding one enabled flag.
 */
public interface ConfigTokenRestrictedScope {
    boolean getEnabled();
}
