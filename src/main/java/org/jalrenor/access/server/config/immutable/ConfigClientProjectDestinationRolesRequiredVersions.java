package org.jalrenor.access.server.config.immutable;

/**
 * Required client versions for Go, Java and Node.js, plus an exclude-all flag.
 */
public interface ConfigClientProjectDestinationRolesRequiredVersions {
    boolean getExcludeForAllVersions();
    String getGo();
    String getJava();
    String getNodejs();
}
