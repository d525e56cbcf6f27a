// Stand-in for the platform's support-bundle library: what a requested bundle contains.
package org.jalrenor.support.rest.model;

import java.time.LocalDate;

import lombok.Data;

@Data
public class SupportBundleParameters {
    private Logs logs = new Logs();
    private ThreadDump threadDump = new ThreadDump();
    private boolean system;
    private boolean configuration;

    @Data
    public static class Logs {
        private boolean include;
        private LocalDate startDate;
        private LocalDate endDate;
        private boolean scrubIPs;
        private boolean scrubUserNames;
    }

    /**
     * count dumps, interval milliseconds apart.
     */
    @Data
    public static class ThreadDump {
        private int count;
        private long interval;
    }
}
