package org.jalrenor.access.server.service.token;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Generated;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigTokenExpiryWorkerNotification;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.jalrenor.access.server.service.lock.DistributedLockService;
import org.jalrenor.access.server.service.lock.LockEntity;
import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.jalrenor.access.server.service.worker.WorkerService;
import org.jalrenor.access.server.service.worker.handler.token.BeforeTokenExpiryPayload;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DistributedTokenExpiryWorkerNotifyTask {
    @Generated
    private static final Logger log = LoggerFactory.getLogger(DistributedTokenExpiryWorkerNotifyTask.class);
    public static final String JOB_NAME = "BeforeTokenExpiryWorkerNotifyTask";

    /**
     * Time after which an acquired lock is considered stale, so other nodes won't take over a notification
     * action that is in progress by the "lock-owner" node.
     */
    protected static final long LOCK_STALE_DURATION = TimeUnit.MINUTES.toMillis(5);
    /**
     * Expiry window covered by a single run
     */
    protected static final long WINDOW_IN_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final static String LOCK_NAME = "token-expiry-worker-notify-task";
    private final TokenStorageService tokenStorageService;
    private final WorkerService workerService;
    private final AccessNodeIdProvider nodeIdProvider;
    private final InternalConfigurationServicePool configurationService;
    private final DistributedLockService lockService;

    protected DistributedTokenExpiryWorkerNotifyTask(
            InternalConfigurationServicePool configurationService,
            JobScheduler jobScheduler,
            AccessNodeIdProvider nodeIdProvider,
            TokenStorageService tokenStorageService,
            WorkerService workerService,
            DistributedLockService lockService) {
        this.tokenStorageService = tokenStorageService;
        this.workerService = workerService;
        this.nodeIdProvider = nodeIdProvider;
        this.configurationService = configurationService;
        this.lockService = lockService;

        JobSchedulerConfig config = configurationService.getSystemConfiguration().getJobSchedulerConfig();
        if (config.isEnabled()) {
            jobScheduler.register(JOB_NAME, this::notifyUsersOnTokenExpiry);
            configurationService.registerAndExecute(AccessConfigurationKey.securityTokenExpiryWorkerNotification, diff -> {
                final String cron = getScheduleCron(diff.getNewConfiguration());
                log.info("Scheduling {} job with cron: {}", JOB_NAME, cron);
                jobScheduler.scheduleCron(JOB_NAME, cron);
            });
        }
    }

    public void notifyUsersOnTokenExpiry() {
        final Duration noticePeriod = getNoticePeriodDays();
        log.debug("current token expiry period for notifications is {} days",
                noticePeriod.toDays());

        if (!shouldThisNodeNotifyOnTokens()) {
            log.debug("Notify on token expiry task lock is already acquired, skipping the execution" +
                    " as another node is already handling it");
            return;
        }
        log.info("Running notify on token expiry task");

        final List<Token> expiredTokens = tokenStorageService.getTokensAboutToExpire(
                ClockUtils.epochMillis() + noticePeriod.toMillis(), WINDOW_IN_MILLIS);

        if (expiredTokens.isEmpty()) {
            log.debug("No expiring tokens found for calling BEFORE_TOKEN_EXPIRY workers");
            return;
        }
        log.info("found {} expiring tokens, calling BEFORE_TOKEN_EXPIRY workers", expiredTokens.size());

        try {
            workerService.runWorkers(new BeforeTokenExpiryPayload(expiredTokens));
        } catch (RuntimeException e) {
            log.warn("notifying expiring tokens workers failed with message: {}", e.getMessage());
            log.debug(e.getMessage(), e);
        }
    }

    private Duration getNoticePeriodDays() {
        int noticePeriod = configurationService.getInternalConfigurationService().getConfiguration().getSecurity().getTokenExpiryWorkerNotification().getNoticePeriodInDays();
        return Duration.ofDays(noticePeriod);
    }


    /**
     * Acquires the distributed lock so that only a single node runs the notification.
     *
     * @return a boolean indicating the current node should notify the workers.
     */
    private boolean shouldThisNodeNotifyOnTokens() {
        try {
            final LockEntity lock = LockEntity.builder()
                    .lockName(LOCK_NAME)
                    .owner(nodeIdProvider.getId())
                    .modified(ClockUtils.epochMillis())
                    .build();
            lockService.acquire(lock, LOCK_STALE_DURATION);
            return true;
        } catch (LockAlreadyAcquiredException | AccessStorageException e) {
            log.debug("Notify on token expiry task got exception on locking the distributed lock", e);
            return false;
        }
    }


    private static String getScheduleCron(AccessConfiguration accessConfiguration) {
        ConfigTokenExpiryWorkerNotification tokenExpiryWorkerNotification =
                accessConfiguration.getSecurity().getTokenExpiryWorkerNotification();
        boolean enabled = tokenExpiryWorkerNotification.getEnabled();
        if (enabled) {
            return tokenExpiryWorkerNotification.getCron();
        } else {
            log.info("Task for notifying before token expiry workers disabled");
        }
        // invalid value (can't be parsed by a cron expression).
        return "-";
    }
}
