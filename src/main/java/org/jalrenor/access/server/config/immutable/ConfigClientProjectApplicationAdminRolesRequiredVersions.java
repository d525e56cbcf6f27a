package org.jalrenor.access.server.config.immutable;

/**
 * Same shape as the other required-version sections: three language versions and an exclude flag.
 */
public interface ConfigClientProjectApplicationAdminRolesRequiredVersions {
    boolean getExcludeForAllVersions();
    String getGo();
    String getJava();
    String getNodejs();
}
