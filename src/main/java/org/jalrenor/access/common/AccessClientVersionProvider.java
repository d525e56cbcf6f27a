package org.jalrenor.access.common;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.util.VersionUtil;

import java.util.Map;

/**
 * Tells whether the client of the current request is recent enough for a feature.
 */
public interface AccessClientVersionProvider {

    /**
     * @param minVersions           the minimal version per client kind ("go", "java", "nodejs")
     * @param excludeForAllVersions true to answer false for every client
     * @return whether the calling client satisfies the minimal version of its kind
     */
    boolean isAccessVersionSatisfyMin(Map<String, Version> minVersions, boolean excludeForAllVersions);

    /**
     * Parses "major.minor.patch"; a null or unparseable value gives {@link Version#unknownVersion()}.
     */
    static Version parseVersionString(String version) {
        return VersionUtil.parseVersion(version, null, null);
    }
}
