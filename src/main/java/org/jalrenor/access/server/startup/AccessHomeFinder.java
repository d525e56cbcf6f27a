package org.jalrenor.access.server.startup;

import org.jalrenor.access.server.home.AccessHome;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Locates the Access home folder before the application context is refreshed.
 */
public interface AccessHomeFinder {

    AccessHome find(ConfigurableApplicationContext applicationContext);

    boolean isBundledInstallation(ConfigurableApplicationContext applicationContext);
}
