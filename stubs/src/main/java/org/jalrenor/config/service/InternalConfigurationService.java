// Stand-in for the platform's configuration library (org.jalrenor.config.service.InternalConfigurationService),
// which is not published. Written from the program's callers: a service holding one configuration document, with
// listeners on the changes of its keys.
package org.jalrenor.config.service;

import java.util.function.Consumer;

/**
 * @param <T> the configuration type
 * @param <M> its mutable form
 */
public interface InternalConfigurationService<T, M extends T> {

    /**
     * Loads the stored configuration, storing the default one when none is stored yet.
     */
    void initializeConfiguration();

    T getConfiguration();

    void updateConfiguration(T configuration);

    /**
     * Reads the stored configuration again (another node may have changed it).
     */
    void reloadFromDb();

    /**
     * Calls the listener each time a change touches the key.
     */
    void register(ConfigurationKey key, Consumer<ConfigurationDiffResult<T>> listener);

    /**
     * Like {@link #register}, and calls the listener once now with the current configuration as both old and new.
     */
    void registerAndExecute(ConfigurationKey key, Consumer<ConfigurationDiffResult<T>> listener);

    /**
     * The configuration before and after a change.
     */
    interface ConfigurationDiffResult<T> {
        T getOldConfiguration();

        T getNewConfiguration();
    }
}
