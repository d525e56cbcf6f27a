/*
 * Holds the shared state that startup handlers need: the Access home, the Spring application
 * context, and an Artifactory home adapter that exists only when the installation is bundled.
 * Subclasses read these protected fields directly and must check artHome for null before using it.
 */
package org.jalrenor.access.server.startup;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.ArtifactoryHomeAdapter;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Base class for startup handlers, that contains some common things.
 *
 */
class StartupHandlerBase {
    protected final AccessHome accessHome;
    protected final ConfigurableApplicationContext applicationContext;
    /**
     * Set once in the constructor from the bundled check; null means Access runs on its own.
     */
    protected final ArtifactoryHomeAdapter artHome;

    protected StartupHandlerBase(@Nonnull AccessHome accessHome, @Nonnull ConfigurableApplicationContext applicationContext) {
        this.accessHome = Objects.requireNonNull(accessHome, "access home is required");
        this.applicationContext = Objects.requireNonNull(applicationContext, "application context is required");
        artHome = initArtifactoryHomeIfBundled(accessHome, applicationContext);
    }

    @Nullable
    private ArtifactoryHomeAdapter initArtifactoryHomeIfBundled(@Nonnull AccessHome accessHome, @Nonnull ConfigurableApplicationContext applicationContext) {
        // Requires AccessServerStartupFacade to be available whenever any subclass is constructed.
        AccessHomeFinder accessHomeFinder = AccessServerStartupFacade.get().getAccessHomeFinder();
        boolean bundledInstallation = accessHomeFinder.isBundledInstallation(applicationContext);
        return bundledInstallation ? new ArtifactoryHomeAdapter(accessHome) : null;
    }
}
