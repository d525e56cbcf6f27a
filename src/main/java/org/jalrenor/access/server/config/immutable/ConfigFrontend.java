package org.jalrenor.access.server.config.immutable;

/**
 * Frontend section; it declares no getters, so no value can be read from it.
 */
public interface ConfigFrontend {
}
