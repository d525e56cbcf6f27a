// Stand-in for the platform's support-bundle library: configuration files always go into a bundle.
package org.jalrenor.support.common.config;

import org.jalrenor.support.common.CollectConfiguration;

public class ConfigFilesConfiguration extends CollectConfiguration {
    public ConfigFilesConfiguration() {
        super(true);
    }
}
