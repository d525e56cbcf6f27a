// Stand-in for the platform's support-bundle library: base of the per-collector settings.
package org.jalrenor.support.common;

import lombok.Getter;

@Getter
public class CollectConfiguration {
    private final boolean enabled;

    public CollectConfiguration(boolean enabled) {
        this.enabled = enabled;
    }
}
