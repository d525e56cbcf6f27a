// Stand-in for the platform's configuration library (org.jalrenor.config.service.ConfigurationStorageService),
// which is not published: where a configuration document is persisted.
package org.jalrenor.config.service;

import java.util.Optional;

public interface ConfigurationStorageService<T> {

    Optional<T> findConfig();

    boolean saveConfig(T data);
}
