/*
 * Looks for an archive named bootstrap.bundle.tar.gz at startup and, when one exists, unpacks it
 * into a home directory. The constructor asks the startup facade whether the installation is
 * bundled. That single answer, kept in artHome, decides both where the archive is sought and where
 * it is deployed. deployIfExists runs the flow in order: find the file, load it, refuse if any
 * bundled file clashes with an existing one, deploy, then delete the archive only when it came
 * from a local etc dir.
 */
package org.jalrenor.access.server.startup;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.ArtifactoryHomeAdapter;
import org.jalrenor.access.util.filebundle.FileBundle;
import org.jalrenor.access.util.filebundle.FileBundleHandle;
import org.jalrenor.common.logging.BootstrapLogger;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Holds the bootstrap bundle file deployment logic and related detection
 */
class BootstrapBundleHandler {

    private final AccessHome accessHome;
    private final ConfigurableApplicationContext applicationContext;
    private final ArtifactoryHomeAdapter artHome;

    public BootstrapBundleHandler(@Nonnull AccessHome accessHome, @Nonnull ConfigurableApplicationContext applicationContext) {
        this.accessHome = Objects.requireNonNull(accessHome, "access home is required");
        this.applicationContext = Objects.requireNonNull(applicationContext, "application context is required");
        // artHome stays null for a standalone installation, so every later null check on it means
        // "not bundled".
        artHome = initArtifactoryHomeIfBundled(accessHome, applicationContext);
    }

    @Nullable
    private ArtifactoryHomeAdapter initArtifactoryHomeIfBundled(@Nonnull AccessHome accessHome, @Nonnull ConfigurableApplicationContext applicationContext) {
        AccessHomeFinder accessHomeFinder = AccessServerStartupFacade.get().getAccessHomeFinder();
        boolean bundledInstallation = accessHomeFinder.isBundledInstallation(applicationContext);
        return bundledInstallation ? new ArtifactoryHomeAdapter(accessHome) : null;
    }

    public void deployIfExists() {
        findBootstrapBundleFile().ifPresent(bootstrapBundle -> {
            BootstrapLogger.info("Found bootstrap bundle file: " + bootstrapBundle.file.getAbsolutePath());
            FileBundleHandle bundleHandle = FileBundle.loadBundle(bootstrapBundle.file);

            File rootDir = getDeploymentRootDir();
            BootstrapLogger.info("Deploying bootstrap bundle file to: " + rootDir.getAbsolutePath());

            // Runs before deploy, so a conflict throws IllegalStateException and deploy is never
            // called.
            assertNoConflicts(bundleHandle, rootDir);
            bundleHandle.deploy(rootDir);

            // Reached only after deploy returns normally, so a failed deployment leaves the
            // archive in place.
            deleteBootstrapBundleIfLocal(bootstrapBundle);
        });
    }

    private void deleteBootstrapBundleIfLocal(BootstrapBundleFileLookupResult bootstrapBundle) {
        // An archive found in the cluster etc dir is never deleted here; only local ones are.
        if (bootstrapBundle.local) {
            if (FileUtils.deleteQuietly(bootstrapBundle.file)) {
                BootstrapLogger.info("Bootstrap file deleted successfully: " + bootstrapBundle.file.getAbsolutePath());
            } else {
                BootstrapLogger.warn("*** Could not delete local bootstrap bundle file. It MUST be deleted manually: " + bootstrapBundle.file.getAbsolutePath());
            }
        }
    }

    private void assertNoConflicts(FileBundleHandle bundleHandle, File rootDir) {
        List<File> conflicts = bundleHandle.findConflictingFiles(rootDir);
        if (!conflicts.isEmpty()) {
            List<String> conflictPaths = conflicts.stream().map(File::getAbsolutePath).collect(Collectors.toList());
            // Paths are absolute and joined with ", ", so two clashes give one message such as
            // "...: /h/a, /h/b".
            String err = "Found conflicting files in the bootstrap bundle: " + String.join(", ", conflictPaths);
            BootstrapLogger.error(err);
            throw new IllegalStateException(err);
        }
    }

    @Nonnull
    private File getDeploymentRootDir() {
        // Bundled installations deploy into the Artifactory home, and standalone ones deploy into
        // the Access home.
        return (artHome != null) ? artHome.getHomeDir() : accessHome.getHomeDir();
    }

    /**
     * Finds the bootstrap bundle file for standalone or Artifactory
     * 1. First the local etc dir is checked
     *  in the bundled case (with Artifactory) this is the Artifactory etc dir and otherwise the Access etc dir
     * 2. If not found and bundled with Artifactory then the cluster etc dir is checked
     * @return Optional lookup result of the existing bundle file
     */
    @Nonnull
    private Optional<BootstrapBundleFileLookupResult> findBootstrapBundleFile() {
        File bundleFile;
        Boolean local;
        if (artHome != null) {
            bundleFile = new File(artHome.getEtcDir(), "bootstrap.bundle.tar.gz");
            // In the bundled case the local etc dir wins, and the cluster etc dir is checked only
            // when no local archive exists.
            if (bundleFile.exists()) {
                local = true;
            } else {
                local = false;
                // With no cluster etc dir the file becomes null, which the check below turns into
                // an empty result.
                bundleFile = artHome.getClusterEtcDir(false).map(dir -> new File(dir, "bootstrap.bundle.tar.gz")).orElse(null);
            }
        } else {
            local = true;
            bundleFile = new File(accessHome.getEtcDir(), "bootstrap.bundle.tar.gz");
        }
        if (bundleFile != null && bundleFile.exists()) {
            return Optional.of(new BootstrapBundleFileLookupResult(bundleFile, local));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Pairs the found archive with where it was found, which decides whether it is deleted after
     * deployment.
     */
    private static class BootstrapBundleFileLookupResult {
        // ctor properties
        private final File file;
        /**
         * True for the Access or Artifactory etc dir, false for the cluster etc dir.
         */
        private final boolean local;

        private BootstrapBundleFileLookupResult(@Nonnull File file, boolean local) {
            this.file = Objects.requireNonNull(file, "file is required");
            this.local = local;
        }
    }

}
