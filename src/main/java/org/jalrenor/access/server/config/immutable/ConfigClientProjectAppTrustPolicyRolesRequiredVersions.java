package org.jalrenor.access.server.config.immutable;

/**
 * Required client versions per language, plus a flag that excludes every version.
 */
public interface ConfigClientProjectAppTrustPolicyRolesRequiredVersions {
    boolean getExcludeForAllVersions();
    String getGo();
    String getJava();
    String getNodejs();
}
