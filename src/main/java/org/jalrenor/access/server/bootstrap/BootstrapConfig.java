package org.jalrenor.access.server.bootstrap;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Settings an installer hands to the first start (the bootstrap config file, or {@code jfrog.access.<key>} system
 * properties).
 */
public interface BootstrapConfig {

    /**
     * Removes the bootstrap config file once its settings are taken in.
     */
    void discard();

    @Nullable
    String getProperty(@Nonnull String key);

    /**
     * @return the values of the key split at the separator (a regular expression), or null when it is not set
     */
    @Nullable
    List<String> getPropertyJoinedList(@Nonnull String key, @Nonnull String separator);
}
