package org.jalrenor.access.server.config.immutable;

/**
 * Environment limits under the environments section, one global and one per project.
 */
public interface ConfigEnvironment {
    int getGlobalLimit();
    int getProjectLimit();
}
