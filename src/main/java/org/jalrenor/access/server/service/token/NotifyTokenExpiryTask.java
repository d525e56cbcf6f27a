/*
 * Runs a cron-scheduled job that emails each user whose tokens are about to expire. The
 * constructor loads the HTML email template, and init registers configuration listeners for the
 * schedule, the notice period and the enabled flag. Those listeners share the schedule,
 * notifyPeriodInMillis and enabled fields and start or stop the Spring TaskScheduler handle. Each
 * run first takes a distributed lock so one node does the work. It then builds the profile URL,
 * queries tokens grouped by username, resolves each user, renders one HTML message per user with
 * an email address, and sends it through the mail client. A failed stop leaves the old task in
 * place and blocks any new one, and an unexpected error in a run disables the task.
 */
package org.jalrenor.access.server.service.token;

import com.google.common.base.Strings;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.lock.DistributedLockService;
import org.jalrenor.access.server.service.lock.LockEntity;
import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionMetricsService;
import org.jalrenor.access.server.service.platform.ArtifactoryConfigurationClient;
import org.jalrenor.access.server.service.user.ArtifactoryMailClient;
import org.jalrenor.access.server.service.user.MailMessageRequest;
import org.jalrenor.access.server.service.user.UsersServiceImpl;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.ExecutionFailed;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.jalrenor.common.validator.UserValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * This class represents the task that notify users about their about-to-expire tokens.
 * <p>
 * The task is periodically run, based on a cron schedule taken from the system's configuration.
 * The default schedule is to run it daily.
 */
@Deprecated(forRemoval = true)
@Component
public class NotifyTokenExpiryTask {

    private static final Logger log = LoggerFactory.getLogger(NotifyTokenExpiryTask.class);

    /**
     * Stripped from the end of the base URL in getUserProfileUrl, so the profile path is resolved
     * against the host rather than beneath this context path.
     */
    private static final String URL_RT_SUFFIX = "/artifactory";
    /**
     * The leading slash makes this an absolute path, so URL resolution in getUserProfileUrl
     * discards any path left on the base URL; the query sorts tokens by expiry in ascending order.
     */
    protected static final String USER_PROFILE_PATH = "/ui/user_profile?sort_tokens_by=expiry&sort_tokens_desc=false";
    private static final String NOTIFY_EXPIRY_TITLE = "JFrog Platform Access Token Expiration Notification";
    /**
     * Six-field cron of seconds, minutes, hours, day of month, month and day of week, filled with
     * the minute and then the hour; for example "8:30" yields "0 30 8 * * ?", meaning daily at
     * 08:30:00.
     */
    private static final String NOTIFY_SCHEDULE_TEMPLATE = "0 %s %s * * ?";

    /**
     * The three placeholders are replaced verbatim, braces included, by String.replace in
     * createMailMessageRequest, so the template must contain exactly these strings.
     */
    private static final String PROFILE_LINK_PLACEHOLDER = "{PROFILE_LINK_PLACEHOLDER}";
    private static final String USERNAME_PLACEHOLDER = "{USERNAME_PLACEHOLDER}";
    private static final String TOKEN_DETAILS_PLACEHOLDER = "{TOKEN_DETAILS_PLACEHOLDER}";
    /**
     * Used only in the start log message, and it matches the one-day WINDOW_IN_MILLIS passed to
     * the token query.
     */
    private static final int WINDOW_IN_HOURS = 24;
    private static final long WINDOW_IN_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Renders each token's expiration time as year/month/day, 24-hour time and a numeric zone
     * offset in the notification lines.
     */
    private final SimpleDateFormat tokenExpiryFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");

    /**
     * Time after which an acquired lock is considered stale, so other nodes won't take over a notification
     * action that is in progress by the "lock-owner" node.
     */
    private static final long LOCK_STALE_DURATION = TimeUnit.MINUTES.toMillis(5);

    private final AccessInternalConfigurationService accessConfig;
    private final FeatureAdoptionMetricsService featureAdoptionMetricsService;
    private final ArtifactoryMailClient artifactoryMailClient;
    private final ArtifactoryConfigurationClient artifactoryConfigClient;
    private final TokenStorageService tokenStorageService;
    private final UserStorageService userStorageService;
    private final TaskScheduler taskScheduler;
    private final DistributedLockService lockService;
    private final AccessNodeIdProvider nodeIdProvider;
    private final MultiTenantService multiTenantService;

    /**
     * Stays null when the template resource is absent or cannot be read; every run then fails in
     * assertEmailTemplateNotMissing and the task is disabled.
     */
    private String notifyEmailContent;

    /**
     * Handle of the currently scheduled task; null before the first start and after a stop that
     * completes successfully.
     */
    private ScheduledFuture<?> task;

    /**
     * Starts false, so the first enabled-listener call with true counts as a change and schedules
     * the task.
     */
    private boolean enabled;
    /**
     * Notice period in milliseconds
     */
    @SuppressWarnings("java:S1450")
    private long notifyPeriodInMillis;
    /**
     * Used until the scheduled-time listener in init replaces it with a value built from
     * configuration.
     */
    private String schedule = "0 0 8 * * ?";    // Default notify period interval in cron format
    /**
     * The lock built by the most recent run; stopScheduledTask releases it by name and owner so
     * another node can take over.
     */
    private LockEntity lock;

    @SuppressWarnings("java:S107")
    @Autowired
    public NotifyTokenExpiryTask(TaskScheduler taskScheduler, AccessInternalConfigurationService accessConfig,
                                 TokenStorageService tokenStorageService,
                                 UserStorageService userStorageService,
                                 FeatureAdoptionMetricsService featureAdoptionMetricsService,
                                 DistributedLockService lockService, AccessNodeIdProvider nodeIdProvider,
                                 ArtifactoryMailClient artifactoryMailClient,
                                 ArtifactoryConfigurationClient artifactoryConfigClient,
                                 MultiTenantService multiTenantService) {
        this.taskScheduler = taskScheduler;
        this.accessConfig = accessConfig;
        this.tokenStorageService = tokenStorageService;
        this.userStorageService = userStorageService;
        this.featureAdoptionMetricsService = featureAdoptionMetricsService;
        this.lockService = lockService;
        this.nodeIdProvider = nodeIdProvider;
        this.artifactoryMailClient = artifactoryMailClient;
        this.artifactoryConfigClient = artifactoryConfigClient;
        this.multiTenantService = multiTenantService;

        try (InputStream resourceHtml = getClass().getClassLoader().getResourceAsStream("token/expiryNotification.html");) {
            if (resourceHtml != null) {
                // Decoded with the platform default charset, because no charset is passed.
                notifyEmailContent = new String(resourceHtml.readAllBytes());
            }
        } catch (Exception ex) {
            log.warn("Could not read invitation email template from resources", ex);
        }
    }

    /**
     * Registers the configuration listeners for the schedule, notice period and enabled state.
     * Skipped when the job scheduler is enabled.
     */
    @PostConstruct
    protected void init() {
        // With the job scheduler enabled, no listener is registered, enabled stays false and this
        // class never schedules anything.
        if (accessConfig.getSystemConfiguration().getJobSchedulerConfig().isEnabled()) {
            return;
        }
        accessConfig.registerAndExecute(AccessConfigurationKey.securityTokenExpiryNotificationScheduledTime, diff -> {
            // Multi-tenant mode forces 08:00. The value must have the form hour:minute, since
            // split[1] becomes the minute and split[0] the hour; a value without a colon throws
            // inside the listener.
            final String scheduledTime = multiTenantService.isEnabled()
                    ? "8:00"
                    : diff.getNewConfiguration().getSecurity().getTokenExpiryNotification().getScheduledTime();
            final String[] split = scheduledTime.split(":");
            schedule = NOTIFY_SCHEDULE_TEMPLATE.formatted(split[1], split[0]);
            log.info("New cron schedule expression for notifying user of expiring tokens - {}",
                    schedule);
            // While disabled, the new schedule is only stored, and the next restartScheduledTask
            // picks it up.
            if (enabled) {
                restartScheduledTask();
            }
        });

        accessConfig.registerAndExecute(AccessConfigurationKey.securityTokenExpiryNotificationNoticePeriodInDays, diff -> {
            // Multi-tenant mode fixes the notice period at one day. No restart is needed because
            // each run reads the field directly.
            int noticePeriod = multiTenantService.isEnabled()
                    ? 1
                    : diff.getNewConfiguration().getSecurity().getTokenExpiryNotification().getNoticePeriodInDays();
            this.notifyPeriodInMillis = TimeUnit.DAYS.toMillis(noticePeriod);

            log.debug("New token expiry period for notifications is {} days", noticePeriod);
        });

        /*
         * With multitenancy, the use of the token notification feature is disabled.
         */
        accessConfig.registerAndExecute(AccessConfigurationKey.securityTokenExpiryNotificationEnabled, diff -> {
                    // Multi-tenant mode always yields false, whatever the configured flag is.
                    boolean isEnabled = !multiTenantService.isEnabled() && diff.getNewConfiguration().getSecurity().getTokenExpiryNotification().getEnabled();
                    // if nothing changed don't update
                    if (enabled == isEnabled) {
                        return;
                    }
                    enabled = isEnabled;
                    // Called after enabled is updated, so the metric reports the new state.
                    collectFeatureAdaptionMetrics();
                    if (enabled) {
                        log.info("Task for notifying token expiry enabled");
                        restartScheduledTask();
                    } else {
                        log.info("Task for notifying token expiry disabled");
                        stopScheduledTask();
                    }
                }
        );
    }

    protected void notifyUsersOnTokenExpiry() {
        try {
            // Checked before the lock is taken; the InternalError it throws falls through to the
            // last catch and disables the task.
            assertEmailTemplateNotMissing();
            if (!shouldThisNodeNotifyOnTokens()) {
                log.debug("Notify on token expiry task lock is already acquired, skipping the execution" +
                        " as another node is already handling it");
                return;
            }
            log.info("Running notify on token expiry task");

            // Computed once per run; an empty, unsafe or malformed base URL throws
            // IllegalArgumentException, which ends this run but keeps the task scheduled.
            String userProfileURLCache = getUserProfileUrl();

            // The threshold is now plus the notice period, and the window is one day; with a 3-day
            // notice period the threshold is now plus 259,200,000 ms.
            Map<String, List<Token>> usersWithExpiringTokens = tokenStorageService
                    .getUserTokensAboutToExpire(ClockUtils.epochMillis() + notifyPeriodInMillis, WINDOW_IN_MILLIS);
            if (usersWithExpiringTokens.size() == 0) {
                log.info("Notify on token expiry task has nothing to do, exiting");
                return;
            }
            log.info("found {} users with expiring tokens, sending email notifications", usersWithExpiringTokens.size());

            // Usernames that resolve to no user, or to a user with a blank email, are dropped
            // without a log entry; each remaining user gets a separate message.
            usersWithExpiringTokens.entrySet().stream()
                    .map(entry -> {
                        Optional<User> user = userStorageService.findUserByUsername(entry.getKey());
                        return Map.<Optional<User>, List<Token>>entry(user, entry.getValue());
                    })
                    .filter(userWithToken -> userWithToken.getKey().isPresent() &&
                            !StringUtils.isBlank(userWithToken.getKey().get().getEmail()))
                    .map(entry -> createMailMessageRequest(userProfileURLCache, entry.getKey().get(), entry.getValue()))
                    .forEach(this::safeSendEmail);

        } catch (IllegalArgumentException ex) {
            // Ends only the current run; the scheduled task remains active.
            log.info("Notify on token expiry task stopped due to an error - {}", ex.getMessage());
        } catch (AccessStorageException ex) {
            // Storage failures also end only the current run.
            log.info("Notify on token expiry task stopped due to a DB error", ex);
        } catch (InternalError | Exception ex) {
            //catching generic ex to make sure the task will stop
            enabled = false;
            // Every other exception or error clears enabled and cancels the schedule, so the task
            // runs again only after the enabled setting changes back to true.
            stopScheduledTask();
            log.info("Notify on token expiry task was stopped due to an unexpected error", ex);
        }
    }

    /**
     * Failures are logged rather than thrown, so one recipient's failure does not stop the stream
     * from sending to the others.
     */
    private void safeSendEmail(MailMessageRequest mailMsgReq) {
        boolean success;
        try {
            success = artifactoryMailClient.sendEmail(mailMsgReq);
        } catch (Exception ex) {
            log.warn("Notify on token expiry task could not send email notification to {}",
                    mailMsgReq.getRecipient(), ex);
            return;
        }
        // A false result means the client reported a failure without throwing.
        if (!success) {
            log.warn("Notify on token expiry task could not send email notification to {}," +
                            " please check 'artifactory-service.log' for further details",
                    mailMsgReq.getRecipient());
        }
    }

    /**
     * Records the feature state under the email_token_expiry key, using the current value of
     * enabled.
     */
    private void collectFeatureAdaptionMetrics() {
        featureAdoptionMetricsService.trackMetricIncreaseWithFeatureAdoption(
                "email_token_expiry", enabled ? "enabled" : "disabled",
                true, Map.of());
    }

    /**
     * Checks whether the task is done or cancelled, throwing a {@link RetryException} otherwise so that
     * stopping the task is retried up to the configured limit.
     */
    private Boolean testTaskIsDoneOrCancelled() throws RetryException {
        // Used as the retryable check: throwing RetryException makes executeWithRetries poll again
        // until the cancellation takes effect.
        if (task.isCancelled() || task.isDone()) {
            return true;
        }
        throw new RetryException("Task not done or cancelled");
    }

    /**
     * Allows up to 10 retries with backoff capped at 1000 ms; the returned future completes with
     * true, or completes exceptionally once the retries are used up.
     */
    private CompletableFuture<Boolean> executeWithRetries(Retryable<Boolean> retryableFunc) {
        ExecutionUtils.RetryOptions retryOptions =
                ExecutionUtils.RetryOptions.builder()
                        .numberOfRetries(10)
                        .backoffMaxDelay(1000)
                        .retryLog("Token expiry notice task retry ${RETRY}: Cancel execution failed, retrying. ${ERROR}")
                        .failedLog("Token expiry notice task: Cancelling failed; ${ERROR}")
                        .logLevel(Level.DEBUG)
                        .build();
        return ExecutionUtils.retry(retryableFunc, retryOptions);
    }

    protected void restartScheduledTask() {
        // The old task must be confirmed stopped before a new one is scheduled, so two schedules
        // never run side by side; the new task then uses the current schedule field.
        if (!this.stopScheduledTask()) {
            log.info("Could not stop previous task, not starting a new task.");
            return;
        }
        // CronTrigger(String) evaluates the expression in the JVM default time zone.
        final CronTrigger trigger = new CronTrigger(this.schedule);
        log.debug("Notify users of expiring tokens task started, threshold is {} hours and window is {} hours",
                TimeUnit.HOURS.convert(this.notifyPeriodInMillis, TimeUnit.MILLISECONDS),
                WINDOW_IN_HOURS);
        // Only the handle is stored here; the lock is taken later inside each run.
        task = taskScheduler.schedule(this::notifyUsersOnTokenExpiry, trigger);
    }

    protected boolean stopScheduledTask() {
        boolean success = true;
        if (task != null) {
            // cancel(true) also interrupts a run in progress; the retry loop then waits for the
            // future to report cancelled or done.
            task.cancel(true);
            try {
                // get() blocks the calling thread, which may be a configuration listener, until
                // the retries finish.
                success = executeWithRetries(this::testTaskIsDoneOrCancelled).get();
                if (success) {
                    task = null;
                }
            } catch (ExecutionException | ExecutionFailed e) {
                log.warn("Failed to stop token expiry notification task execution. Will not run until feature is fixed or restarted", e);
                // but do not throw the error to not affect the calling code
                success = false;
            } catch (InterruptedException | CancellationException e) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.debug("Notify on token expiry task was interrupted, trying again");
            }
        }
        // The lock is released only after a successful stop, and only if a run has built one.
        if (success && lock != null) {
            lockService.release(lock.getLockName(), lock.getOwner());
        }
        log.debug("Did notify on token expiry task was successfully stopped? {}", success);
        return success;
    }

    /**
     * Acquires the distributed lock so that only a single node sends the notifications.
     *
     * @return a boolean indicating the current node should notify the users.
     */
    private boolean shouldThisNodeNotifyOnTokens() {
        try {
            // Kept in a field so stopScheduledTask can release it later. Acquisition fails while
            // another owner holds a lock younger than LOCK_STALE_DURATION, which is 300,000 ms.
            lock = LockEntity.builder()
                    .lockName("token-expiry-task")
                    .owner(nodeIdProvider.getId())
                    .modified(ClockUtils.epochMillis())
                    .build();
            lockService.acquire(lock, LOCK_STALE_DURATION);
            return true;
        } catch (LockAlreadyAcquiredException | AccessStorageException e) {
            // Storage errors are treated like a held lock, so the run is skipped rather than
            // failed.
            log.debug("Notify on token expiry task got exception on locking the distributed lock", e);
            return false;
        }
    }

    private void assertEmailTemplateNotMissing() {
        // isBlank also covers null, the state left when template loading failed.
        if (StringUtils.isBlank(notifyEmailContent)) {
            throw new InternalError("Failed to load email template");
        }
    }

    protected String getUserProfileUrl() {
        Optional<String> optionalURL = artifactoryConfigClient.getMailUrlOrCustomBaseUrl();
        // Rejects both an empty Optional and an empty string.
        if (optionalURL.isEmpty() || Strings.isNullOrEmpty(optionalURL.get())) {
            throw new IllegalArgumentException("got an empty Artifactory base URL");
        }
        String rtUrl = optionalURL.get();
        UserValidator.validateXSS(rtUrl, "Artifactory URL");
        // lastIndexOf removes only the final occurrence, so a base ending in the suffix loses just
        // that last segment.
        if (rtUrl.endsWith(URL_RT_SUFFIX)) {
            rtUrl = rtUrl.substring(0, rtUrl.lastIndexOf(URL_RT_SUFFIX));
        }

        log.debug("Got Artifactory base URL: {}", rtUrl);
        String mergedUserProfileURL;
        try {
            // Because the relative path is absolute, the result keeps only the scheme and
            // authority of the base URL followed by USER_PROFILE_PATH.
            mergedUserProfileURL = new URL(new URL(rtUrl), USER_PROFILE_PATH).toString();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("could not create user profile URL", e);
        }

        if (Strings.isNullOrEmpty(mergedUserProfileURL)) {
            throw new IllegalArgumentException("got empty Artifactory user profile URL");
        }
        log.debug("Current Artifactory user profile URL: {}", mergedUserProfileURL);
        return mergedUserProfileURL;
    }

    private MailMessageRequest createMailMessageRequest(String userProfileURL, User user, List<Token> tokens) {
        log.debug("user {} has {} tokens about to expire, user profile URL {}",
                user.getUsername(), tokens.size(), userProfileURL);
        String username;
        try {
            // The username is lowercased before validation; a null or invalid name throws, and the
            // generic greeting is used instead.
            username = user.getUsername().toLowerCase();
            UsersServiceImpl.assertValidUsername(username);
        } catch (IllegalArgumentException ex) {
            // in case the username is not valid, use a generic username
            username = "JFrog Platform user";
        }
        // Each token becomes one paragraph with its id, its HTML-escaped description (empty when
        // null) and its formatted expiry; paragraphs are joined with a single space, and an empty
        // list gives an empty string.
        String tokenDetails = tokens.stream()
                .map(t -> MessageFormat.format(
                        "<p style=\"color: #414857; font-size: 14px; font-weight: 400; font-family: 'Open Sans', sans-serif; margin-left: 8px\">- " +
                                "Token {2} (\"{0}\") expires on {1}.</p>",
                        Objects.requireNonNullElse(StringEscapeUtils.escapeHtml4(Objects.requireNonNullElse(t.getDescription(), "")), ""),
                        tokenExpiryFormat.format(t.getExpirationTime()),
                        t.getId()
                ))
                .reduce((a, b) -> a + " " + b)
                .orElse("");
        // Each placeholder is replaced at every occurrence in the template.
        String message = notifyEmailContent
                .replace(PROFILE_LINK_PLACEHOLDER, userProfileURL)
                .replace(USERNAME_PLACEHOLDER, username)
                .replace(TOKEN_DETAILS_PLACEHOLDER, tokenDetails);

        // The recipient is never blank, because the stream filter in notifyUsersOnTokenExpiry
        // drops users without an email.
        return new MailMessageRequest(user.getEmail(), NOTIFY_EXPIRY_TITLE, message);
    }
}
