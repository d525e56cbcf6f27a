/*
 * Startup helpers that resolve the Access server name from access.properties. On first use they
 * generate a random UUID and persist it, so later startups reuse the same value. getServerName
 * passes the property getter, setter and generator to getOrCreateProperty, which writes and saves
 * only when the value is missing.
 */
package org.jalrenor.access.server.startup;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.AccessProperties;
import org.jalrenor.access.server.home.AccessPropertiesBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AccessStartupUtil {
    private static final Logger log = LoggerFactory.getLogger(AccessStartupUtil.class);

    /**
     * Get the unique Access server name. Get it from access.properties file if exists.
     * Otherwise generate unique value and save in access.properties
     */
    @Nonnull
    public static String getServerName(@Nonnull AccessHome accessHome) {
        // A new AccessProperties is created on each call, and the getter, the setter and save all
        // act on this one instance.
        AccessProperties props = new AccessProperties(accessHome);
        return getOrCreateProperty(props, "Server name",
                props::getServerName, props::setServerName,
                () -> UUID.randomUUID().toString());
    }

    /**
     * Returns the existing property when it is present. Otherwise it generates a value, sets it,
     * saves the properties, then reads it back through the getter, so the result is what the
     * properties hold after saving.
     */
    private static String getOrCreateProperty(AccessPropertiesBase props,
                                              String propertyName,
                                              Supplier<Optional<String>> propertyGetter, Consumer<String> propertySetter,
                                              Supplier<String> generate) {
        Optional<String> prop = propertyGetter.get();
        if (!prop.isPresent()) {
            String name = generate.get();
            log.info("[ACCESS BOOTSTRAP] {} not found in access properties. Setting value to {}",
                    propertyName, name);
            propertySetter.accept(name);
            props.save();
            prop = propertyGetter.get();
        }
        // If the getter still yields empty after setting and saving, Optional.get throws
        // NoSuchElementException.
        return prop.get();
    }
}
