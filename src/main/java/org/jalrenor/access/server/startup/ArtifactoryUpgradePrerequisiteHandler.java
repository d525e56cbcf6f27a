/*
 * Blocks startup of an Artifactory HA node bundled with Access when the installed Artifactory
 * version is older than 5.4.6, unless an override flag permits it. The constructor resolves an
 * Artifactory home only for bundled installations. preventStartupIfNeeded then treats the presence
 * of HA node properties as the sign of an HA setup, reads the source version from
 * artifactory.properties (or the old properties file) and compares it with versionOk. When that
 * check fails, isAllowAnyUpgrade consults a system property and then the system properties file.
 * If neither grants the override, the error is logged and an IllegalStateException aborts startup.
 */
package org.jalrenor.access.server.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.ArtifactoryHomeAdapter;
import org.jalrenor.common.logging.BootstrapLogger;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Handler class for the Artifactory upgrade pre-requisites check - makes sure that when upgrading from pre 5.4.6 version, the user has
 * already upgraded to 5.4.6 first (in case of HA installation).
 *
 */
class ArtifactoryUpgradePrerequisiteHandler {
    /**
     * Its value is itself a version: it grants the override only when versionOk accepts it against
     * MINIMAL_VERSION, so 5.4.6 or a snapshot build enables it but 5.3.0 does not.
     */
    private static final String ALLOW_ANY_UPGRADE_FLAG = "artifactory.upgrade.allowAnyUpgrade.forVersion";
    private static final String ARTIFACTORY_VERSION_KEY = "artifactory.version";
    private static final String MINIMAL_VERSION = "5.4.6";

    private static final String ERR_MSG = "For an Artifactory HA installation, before upgrading to this version, you first need to upgrade your " +
            "cluster to Artifactory 5.4.6 to accommodate a database schema change implemented in that version to support SHA256 checksums.";
    /**
     * Null when the installation is not bundled; preventStartupIfNeeded returns early in that
     * case, which keeps the two file-reading helpers from dereferencing it.
     */
    private final ArtifactoryHomeAdapter artHome;

    ArtifactoryUpgradePrerequisiteHandler(@Nonnull AccessHome accessHome, @Nonnull ConfigurableApplicationContext context) {
        Objects.requireNonNull(accessHome, "access home is required");
        artHome = initArtifactoryHomeIfBundled(accessHome, context);
    }

    @Nullable
    private ArtifactoryHomeAdapter initArtifactoryHomeIfBundled(@Nonnull AccessHome accessHome, @Nonnull ConfigurableApplicationContext applicationContext) {
        // Depends on AccessServerStartupFacade.get() already providing a home finder when the
        // handler is constructed, since the bundled decision is made once here and fixed in the
        // final field.
        AccessHomeFinder accessHomeFinder = AccessServerStartupFacade.get().getAccessHomeFinder();
        boolean bundledInstallation = accessHomeFinder.isBundledInstallation(applicationContext);
        return bundledInstallation ? new ArtifactoryHomeAdapter(accessHome) : null;
    }

    void preventStartupIfNeeded() {
        //Only for a bundled Artifactory HA installation
        if (artHome == null || !artHome.getHaNodeProperties().isPresent()) {
            return;
        }
        // A null version (file missing or unparsable) lets startup continue rather than blocking
        // it.
        String sourceVersion = getSourceArtifactoryVersion();
        if (sourceVersion != null) {
            boolean versionOk = versionOk(sourceVersion, MINIMAL_VERSION);
            if (!versionOk) {
                boolean allowAnyUpgrade = isAllowAnyUpgrade();
                if (allowAnyUpgrade) {
                    return;
                } else {
                    BootstrapLogger.error(ERR_MSG);
                    // Throwing here is what aborts startup; the same message goes to the bootstrap
                    // log first.
                    throw new IllegalStateException(ERR_MSG);
                }
            }
        }
    }

    private String getSourceArtifactoryVersion() {
        File artProps = artHome.getArtifactoryPropertiesFile();
        // Falls back to the old properties file location when the current one is absent.
        if (artProps == null || !artProps.exists()) {
            artProps = artHome.getArtifactoryOldPropertiesFile();
        }
        if (artProps == null || !artProps.exists()) {
            BootstrapLogger.warn("Cannot locate artifactory.properties file, unable to determine source Artifactory version.");
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(artProps))) {
            String line;
            // StringUtils.strip returns null for the null that readLine gives at end of file,
            // which ends the loop. Matching uses contains, so the first line that mentions the key
            // anywhere is used, including one starting with '#'.
            while ((line = StringUtils.strip(reader.readLine())) != null) {
                if (line.contains(ARTIFACTORY_VERSION_KEY)) {
                    String[] keyVal = line.split("=");
                    // A value that itself contains '=' splits into more than two parts, so that
                    // line is skipped and the search continues.
                    if (keyVal.length == 2) {
                        return StringUtils.strip(keyVal[1]);
                    }
                }
            }
        } catch (Exception e) {
            BootstrapLogger.warn("Cannot open artifactory.system.properties file for read: " + e.getMessage());
            return null;
        }
        BootstrapLogger.warn("Cannot parse artifactory.properties file for source version information.");
        return null;
    }

    private boolean isAllowAnyUpgrade() {
        String allowAnyUpgradeSysProp = System.getProperty(ALLOW_ANY_UPGRADE_FLAG);
        if (StringUtils.isNotBlank(allowAnyUpgradeSysProp)) {
            return versionOk(allowAnyUpgradeSysProp, MINIMAL_VERSION);
        }
        File systemProperties = artHome.getSystemProperties();
        if (systemProperties != null && systemProperties.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(systemProperties))) {
                String line;
                // Same line-matching rules as in getSourceArtifactoryVersion; a read error is
                // logged and falls through to false.
                while ((line = StringUtils.strip(reader.readLine())) != null) {
                    if (line.contains(ALLOW_ANY_UPGRADE_FLAG)) {
                        String[] split = line.split("=");
                        if (split.length == 2) {
                            return versionOk(StringUtils.strip(split[1]), MINIMAL_VERSION);
                        }
                    }
                }
            } catch (Exception e) {
                BootstrapLogger.warn("Cannot open file artifactory.system.properties for read: " + e.getMessage());
            }
        }
        return false;
    }

    //Returns true for development versions
    static boolean versionOk(@Nonnull String version, @Nonnull String minimalVersion) {
        // Compares dotted major.minor.patch numerically, stopping at the first differing part.
        // Development builds (containing '.x.' or '-snapshot', case-insensitive) pass outright,
        // and so does any version not made of exactly three dot-separated tokens, e.g. 5.4 or
        // 5.4.6.1.
        if (version.toLowerCase().contains(".x.")) {
            return true;
        }
        if (version.toLowerCase().contains("-snapshot")) {
            return true;
        }
        String[] versionTokens = version.split("\\.");
        String[] minimalVersionTokens = minimalVersion.split("\\.");
        if (versionTokens.length != 3 || minimalVersionTokens.length != 3) {
            return true;
        }
        // Example: 5.3.9 against 5.4.6 ties on major 5 and fails on minor 3 < 4, while 6.0.0
        // passes on the major alone.
        int major = Integer.parseInt(versionTokens[0]);
        int minimalMajor = Integer.parseInt(minimalVersionTokens[0]);
        if (major < minimalMajor) {
            return false;
        }
        if (major > minimalMajor) {
            return true;
        }
        int minor = Integer.parseInt(versionTokens[1]);
        int minimalMinor = Integer.parseInt(minimalVersionTokens[1]);
        if (minor < minimalMinor) {
            return false;
        }
        if (minor > minimalMinor) {
            return true;
        }
        // Anything after the first '-' in the patch is dropped, so 5.4.6-m001 compares as patch 6
        // and passes; an unparsable patch such as 5.4.rc1 is refused.
        String patchString = versionTokens[2];
        if (patchString.contains("-")) {
            patchString = patchString.substring(0, patchString.indexOf("-"));
        }
        try {
            int patch = Integer.parseInt(patchString);
            int minimalPatch = Integer.parseInt(minimalVersionTokens[2]);
            if (patch < minimalPatch) {
                return false;
            }
        } catch (NumberFormatException nfe) {
            BootstrapLogger.warn("Can't parse version '" + version + "'. Preventing upgrade.");
            return false;
        }
        // Equal patch numbers count as meeting the minimum.
        return true;
    }
}
