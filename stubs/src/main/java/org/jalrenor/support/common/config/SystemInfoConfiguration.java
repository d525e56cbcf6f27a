// Stand-in for the platform's support-bundle library: whether system information goes into a bundle.
package org.jalrenor.support.common.config;

import org.jalrenor.support.common.CollectConfiguration;

public class SystemInfoConfiguration extends CollectConfiguration {
    public SystemInfoConfiguration(boolean enabled) {
        super(enabled);
    }
}
