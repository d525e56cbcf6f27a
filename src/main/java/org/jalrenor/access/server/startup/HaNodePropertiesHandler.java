/*
 * Copies the node's context URL from Artifactory's HA node properties into Access's own HA node
 * properties, rewriting it to point at Access. It relies on StartupHandlerBase having set artHome
 * only for bundled installations. It does nothing when unbundled, when no HA node properties
 * exist, or when they lack context.url.
 */
package org.jalrenor.access.server.startup;

import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.home.AccessHaNodeProperties;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.common.logging.BootstrapLogger;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Handler for copying the context url from Artifactory's ha-node.properties file during Access' startup.
 *
 */
class HaNodePropertiesHandler extends StartupHandlerBase {
    public static final String ARTIFACTORY_SUFFIX = "/artifactory";
    public static final String ACCESS_SUFFIX = "/access";

    HaNodePropertiesHandler(@Nonnull AccessHome accessHome, @Nonnull ConfigurableApplicationContext applicationContext) {
        super(accessHome, applicationContext);
    }

    void copyIfRequired() {
        AccessHaNodeProperties accessHaNodeProperties = new AccessHaNodeProperties(accessHome);
        if (artHome == null) {
            // running independently - not bundled
            return;
        }
        BootstrapLogger.info("Copying from Artifactory's ha-node.properties 'context.url' value.");
        Optional<Properties> haNodeProperties = artHome.getHaNodeProperties();
        if (haNodeProperties.isPresent()) {
            String contextUrl = haNodeProperties.get().getProperty("context.url");
            // modify the context url to point to access instead of artifactory
            if (contextUrl != null) {
                String modifiedContextUrl = contextUrl;
                int lastIndex = contextUrl.lastIndexOf(ARTIFACTORY_SUFFIX);
                if (lastIndex >= 0) {
                    modifiedContextUrl = contextUrl.substring(0, lastIndex) + ACCESS_SUFFIX + contextUrl.substring(lastIndex + ARTIFACTORY_SUFFIX.length(), contextUrl.length());
                }
                BootstrapLogger.info("Saving the following context-url: " + modifiedContextUrl);
                accessHaNodeProperties.setContextUrl(modifiedContextUrl);
                // Persists the value; this is reached only when a context.url was found.
                accessHaNodeProperties.save();
            }
        }

    }

}
