// Stand-in for the platform's support-bundle library: how many thread dumps go into a bundle and
// how far apart (milliseconds) they are taken.
package org.jalrenor.support.common.config;

import lombok.Getter;

import org.jalrenor.support.common.CollectConfiguration;

@Getter
public class ThreadDumpConfiguration extends CollectConfiguration {
    private final int count;
    private final long intervalMillis;

    public ThreadDumpConfiguration(boolean enabled, int count, long intervalMillis) {
        super(enabled);
        this.count = count;
        this.intervalMillis = intervalMillis;
    }
}
