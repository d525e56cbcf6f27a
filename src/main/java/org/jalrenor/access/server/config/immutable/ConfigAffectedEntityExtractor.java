/*
 * Read-only section with one flag, reached through ConfigSecurity.getAffectedEntityExtractor.
 */
package org.jalrenor.access.server.config.immutable;

public interface ConfigAffectedEntityExtractor {
    boolean getInvalidateAllUserGroupsOnUserUpdate();
}
