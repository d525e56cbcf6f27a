package org.jalrenor.access.server.config.immutable;

/**
 * Required versions per language, plus a flag that excludes every version.
 */
public interface ConfigClientProjectMlRoleActionsRequiredVersions {
    boolean getExcludeForAllVersions();
    String getGo();
    String getJava();
    String getNodejs();
}
