// Stand-in for the platform's metrics library: the logback appender that the home migrations
// write into logback.xml for the metrics logs; besides its policies it rolls the file over once
// every intervalMs.
package org.jalrenor.metrics;

import ch.qos.logback.core.rolling.RollingFileAppender;

public class MetricTimeBasedRollingFileAppender<E> extends RollingFileAppender<E> {
    private long intervalMs;
    private long nextRollover;

    public void setIntervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    @Override
    protected void subAppend(E event) {
        long now = System.currentTimeMillis();
        if (intervalMs > 0) {
            synchronized (this) {
                if (nextRollover == 0) {
                    nextRollover = now + intervalMs;
                } else if (now >= nextRollover) {
                    nextRollover = now + intervalMs;
                    rollover();
                }
            }
        }
        super.subAppend(event);
    }
}
