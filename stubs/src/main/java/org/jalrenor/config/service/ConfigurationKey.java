// Stand-in for the platform's configuration library (org.jalrenor.config.service.ConfigurationKey), which is not
// published: names one value or section of a configuration document, so listeners can follow its changes.
package org.jalrenor.config.service;

public interface ConfigurationKey {

    /**
     * @return the path of the value in the configuration document, its YAML keys joined with '.'
     *         (e.g. "security.user-lock-policy")
     */
    String getKey();
}
