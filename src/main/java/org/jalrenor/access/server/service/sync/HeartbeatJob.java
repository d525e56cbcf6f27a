/*
 * Periodically records this server's heartbeat in server storage, under the server name read from
 * the home directory, and announces recovery after a gap. The base scheduled-job class gets the
 * job name and an interval read from the task heartbeat configuration, and calls run on each tick.
 * Each successful run compares the time since the last success with the configured stale
 * threshold. When a success follows a gap at least that long, a RecoverFromStaleStatusEvent
 * carrying the earlier success time is published before that time is advanced.
 */
package org.jalrenor.access.server.service.sync;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.InternalConfigurationService;
import org.jalrenor.access.server.db.service.ServerStorageService;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.home.AccessProperties;
import org.jalrenor.access.server.service.spring.RefreshableScheduledJob;
import org.jalrenor.access.util.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class HeartbeatJob extends RefreshableScheduledJob {
    private final ServerStorageService serverStorageService;
    private final AccessHome accessHome;
    private final ApplicationEventPublisher publisher;
    /**
     * Epoch millis of the last heartbeat that storage reported as successful; it starts at
     * construction time, so the first run counts as a recovery only if it comes at least the stale
     * threshold after startup.
     */
    private long lastSuccessfulUpdate;
    private static final Logger log = LoggerFactory.getLogger(HeartbeatJob.class);
    /**
     * Loaded lazily by getServerName and cleared when no server name is found, so the next run
     * reads the home directory again.
     */
    private AccessProperties accessProperties;

    @Autowired
    public HeartbeatJob(ConfigurableApplicationContext applicationContext,
            InternalConfigurationService internalConfigurationService, TaskScheduler taskScheduler,
            ServerStorageService serverStorageService, AccessHome accessHome, ApplicationEventPublisher publisher) {
        super(applicationContext, internalConfigurationService,
                taskScheduler, "heartbeat", AccessConfigurationKey.taskHeartbeatIntervalSeconds, accessConfiguration ->
                        accessConfiguration.getTask().getHeartbeat().getIntervalSeconds());
        this.serverStorageService = serverStorageService;
        this.accessHome = accessHome;
        this.publisher = publisher;
        lastSuccessfulUpdate = ClockUtils.epochMillis();
    }

    private Optional<String> getServerName() {
        if (accessProperties == null) {
            accessProperties = new AccessProperties(accessHome);
        }
        return accessProperties.getServerName();
    }

    @Override
    protected void run() {
        Optional<String> serverName = getServerName();
        if (!serverName.isPresent()) {
            log.error("Server name wasn't found in access home directory. Skipping heartbeat update");
            accessProperties = null;
            return;
        }
        boolean success = serverStorageService.heartbeat(serverName.get());
        int considerStaleSeconds = internalConfigurationService.getAccessConfiguration()
                .getTask().getHeartbeat().getConsiderStaleSeconds();

        // Example: with considerStaleSeconds 30 the threshold is 30000 ms; a success at 1040000
        // after a last success at 1000000 differs by 40000, which is at least 30000, so the event
        // is sent carrying 1000000.
        if (success && ClockUtils.epochMillis() - lastSuccessfulUpdate >=
                TimeUnit.MILLISECONDS.convert(considerStaleSeconds, TimeUnit.SECONDS)) {
            // update was successful after failing to update for considerStaleSeconds
            log.info("Refreshing server state after it was considered as staled by peers [last previous successful " +
                    "update {}]", lastSuccessfulUpdate);
            publisher.publishEvent(new RecoverFromStaleStatusEvent(lastSuccessfulUpdate));
        }

        // Advanced only after the check above, so the event still sees the previous success time;
        // a failed heartbeat leaves it unchanged, letting the gap grow.
        if (success) {
            lastSuccessfulUpdate = ClockUtils.epochMillis();
        }
    }
}
