package org.jalrenor.access.server.startup;

import java.io.File;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.common.logging.BootstrapLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Locates and initialize the Jfrog Access home folder
 * (see {@link org.jalrenor.access.server.home.AccessHome}).
 *
 * Home lookup preference
 * <ol>
 *     <li>Application context environment property named `jfrog.access.home`</li>
 *     <li>System property named `jfrog.access.home`</li>
 *     <li>Environment variable named `JFROG_ACCESS_HOME`</li>
 *     <li>If `jfrog.access.bundled` app ctx env property (is "true") than
 *     Access home lookup should continue at Artifactory context and resolve
 *     either via `artifactory.home` system prop or `ARTIFACTORY_HOME` env var
 *     or finally `.artifactory` folder in current user's home directory.
 *     The actual location of the Access home will be the `access` sub folder
 *     under the resolved Artifactory home.
 *     </li>
 *     <li>`.jfrog-access` folder in current user's home directory</li>
 * </ol>
 *
 */
class AccessHomeFinderImpl implements AccessHomeFinder {

    /**
     * This is read as an application context environment property, not through System.getProperty.
     */
    public static final String ARTIFACTORY_HOME_SYSTEM_PROP = "artifactory.home";
    public static final String ARTIFACTORY_HOME_ENV_VAR = "ARTIFACTORY_HOME";

    /**
     * Locate the JFrog Access home folder and initialize.
     * @param applicationContext application context
     * @return {@link org.jalrenor.access.server.home.AccessHome} instance
     */
    @Nonnull
    public AccessHome find(ConfigurableApplicationContext applicationContext)  {
        // The home is created before the log line, so the path is logged only when creation
        // succeeds.
        HomeLookupResult accessHomeLookupResult = findAccessHome(applicationContext);
        AccessHome accessHome = createAccessHome(accessHomeLookupResult);
        logger().info("Using JFrog Access home at '{}' resolved from: {}",
                accessHomeLookupResult.getHome().getAbsolutePath(),
                accessHomeLookupResult.getHomeSource());
        return accessHome;
    }

    /**
     * The path and its source go to BootstrapLogger, then the same exception is rethrown unchanged
     * so startup still fails.
     */
    private AccessHome createAccessHome(HomeLookupResult homeLookupResult) {
        AccessHome accessHome;
        try {
            accessHome = new AccessHome(homeLookupResult.getHome());
        } catch(RuntimeException e) {
            BootstrapLogger.error("Failed to init access home (" +
                    homeLookupResult.getHome() +
                    ", resolved from: " +
                    homeLookupResult.getHomeSource() +
                    "): " +
                    e.getMessage());
            throw e;
        }
        return accessHome;
    }

    @Nonnull
    private HomeLookupResult findAccessHome(@Nonnull ConfigurableApplicationContext applicationContext) {
        // At every step a blank value counts as absent, so a value of only spaces falls through to
        // the next source.
        String home = applicationContext.getEnvironment().getProperty("jfrog.access.home");
        String homeSource = "Application context environment property";
        if (StringUtils.isBlank(home)) {
            home = System.getProperty("jfrog.access.home");
            homeSource = "System property";
            if (StringUtils.isBlank(home)) {
                home = System.getenv("JFROG_ACCESS_HOME");
                homeSource = "Environment variable";
                if (StringUtils.isBlank(home)) {
                    // The bundled flag is checked only after all three explicit Access sources are
                    // blank, so an explicit jfrog.access.home still wins in bundled mode.
                    if (isBundledInstallation(applicationContext)) {
                        return findAccessHomeInArtifactory(applicationContext);
                    }
                    // If user.home is unset, "." is used. For example, /home/u gives
                    // /home/u/.jfrog-access.
                    home = new File(System.getProperty("user.home", "."),
                            ".jfrog-access").getAbsolutePath();
                    homeSource = "Default (user home)";
                }
            }
        }

        // Backslashes are normalised, e.g. C:\jf\access becomes C:/jf/access, which java.io.File
        // accepts on Windows.
        home = home.replace('\\', '/');
        return new HomeLookupResult(new File(home), homeSource);
    }

    @Nonnull
    private HomeLookupResult findAccessHomeInArtifactory(
            @Nonnull ConfigurableApplicationContext applicationContext) {
        // Order here is artifactory.home from the context environment, then ARTIFACTORY_HOME, then
        // ~/.artifactory.
        String home = applicationContext.getEnvironment().getProperty(ARTIFACTORY_HOME_SYSTEM_PROP);
        String artHomeSource = "System property (Artifactory)";
        if (StringUtils.isBlank(home)) {
            home = System.getenv(ARTIFACTORY_HOME_ENV_VAR);
            artHomeSource = "Environment variable (Artifactory)";
            if (StringUtils.isBlank(home)) {
                home = new File(System.getProperty("user.home", "."),
                        ".artifactory").getAbsolutePath();
                artHomeSource = "Default (user home (Artifactory))";
            }
        }

        // For example, /opt/art resolves to /opt/art/access.
        home = home.replace('\\', '/');
        // If running in bundled mode we use a dedicated folder named access under the
        // Artifactory home folder.
        return new HomeLookupResult(new File(home, "access"), artHomeSource);
    }

    @Override
    public boolean isBundledInstallation(ConfigurableApplicationContext applicationContext) {
        String isBundled = applicationContext.getEnvironment().getProperty("jfrog.access.bundled");
        // Only "true", in any case, gives true. A null or any other text gives false.
        return Boolean.valueOf(isBundled);
    }

    private Logger logger() {
        return LoggerFactory.getLogger(AccessHomeFinderImpl.class);
    }

    /**
     * Both fields are required non-null by the constructor. homeSource only feeds log and error
     * messages.
     */
    private static class HomeLookupResult {

        private final File home;
        private final String homeSource;

        HomeLookupResult(@Nonnull File home, @Nonnull String homeSource) {
            this.home = Objects.requireNonNull(home, "home is required");
            this.homeSource = Objects.requireNonNull(homeSource, "home source is required");
        }

        public File getHome() {
            return home;
        }

        public String getHomeSource() {
            return homeSource;
        }
    }
}
