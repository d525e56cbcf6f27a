// Stand-in for the platform's support-bundle library: which log files go into a bundle (last
// modified between startDate and endDate) and what is scrubbed from them.
package org.jalrenor.support.common.config;

import java.util.Date;

import lombok.Getter;

import org.jalrenor.support.common.CollectConfiguration;

@Getter
public class SystemLogsConfiguration extends CollectConfiguration {
    private final Date startDate;
    private final Date endDate;
    private final boolean scrubIps;
    private final boolean scrubUserNames;

    public SystemLogsConfiguration(boolean enabled, Date startDate, Date endDate, boolean scrubIps, boolean scrubUserNames) {
        super(enabled);
        this.startDate = startDate;
        this.endDate = endDate;
        this.scrubIps = scrubIps;
        this.scrubUserNames = scrubUserNames;
    }
}
