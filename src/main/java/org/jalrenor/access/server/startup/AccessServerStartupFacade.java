package org.jalrenor.access.server.startup;

import org.jalrenor.access.server.home.AccessHome;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * What runs before the application context is refreshed: finding the home and preparing it.
 */
public abstract class AccessServerStartupFacade {

    public static AccessServerStartupFacade get() {
        return new AccessServerStartupFacadeImpl();
    }

    public AccessHomeFinder getAccessHomeFinder() {
        return new AccessHomeFinderImpl();
    }

    /**
     * Migrates the home to the current version and writes the default files it lacks.
     */
    public abstract void prepareEnvironment(AccessHome accessHome, ConfigurableApplicationContext applicationContext);
}
