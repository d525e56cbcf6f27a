/*
 * Emails users about access tokens that will expire soon. The constructor loads an HTML template
 * from the classpath, registers the job and schedules it with a daily cron built from the
 * configured hour and minute. Each run reads the notice period and frequency, then takes a
 * distributed lock so that only the node holding it continues. It then builds the profile link
 * once, fetches expiring tokens grouped by username and resolves each user. Users that are not
 * found or have a blank email are dropped; each remaining user gets one message listing all of
 * their tokens, and a failed send is logged without stopping the others.
 */
package org.jalrenor.access.server.service.token;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigTokenExpiryNotification;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.jalrenor.access.server.service.db.UserStorageService;
import org.jalrenor.access.server.service.lock.DistributedLockService;
import org.jalrenor.access.server.service.lock.LockEntity;
import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.jalrenor.access.server.service.platform.ArtifactoryConfigurationClient;
import org.jalrenor.access.server.service.user.ArtifactoryMailClient;
import org.jalrenor.access.server.service.user.MailMessageRequest;
import org.jalrenor.access.server.service.user.UsersServiceImpl;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.validator.UserValidator;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DistributedNotifyTokenExpiryTask {
    public static final String JOB_NAME = "NotifyTokenExpiryTask";
    /**
     * Five minutes, that is 300,000 ms, passed to the lock service together with each acquire
     * attempt.
     */
    private static final long LOCK_STALE_DURATION = TimeUnit.MINUTES.toMillis(5);

    private static final String URL_RT_SUFFIX = "/artifactory";
    protected static final String USER_PROFILE_PATH = "/ui/user_profile?sort_tokens_by=expiry&sort_tokens_desc=false";
    private static final String NOTIFY_EXPIRY_TITLE = "JFrog Platform Access Token Expiration Notification";
    private static final String PROFILE_LINK_PLACEHOLDER = "{PROFILE_LINK_PLACEHOLDER}";
    private static final String USERNAME_PLACEHOLDER = "{USERNAME_PLACEHOLDER}";
    private static final String TOKEN_DETAILS_PLACEHOLDER = "{TOKEN_DETAILS_PLACEHOLDER}";
    /**
     * Cron fields are seconds, minute and hour, then every day, month and weekday. A time of 14:30
     * gives "0 30 14 * * ?".
     */
    private static final String NOTIFY_SCHEDULE_TEMPLATE = "0 %s %s * * ?";

    /**
     * Pattern is year/month/day hour:minute:second followed by a numeric zone offset, shared by
     * every token line that createMailMessageRequest formats.
     */
    private final SimpleDateFormat tokenExpiryFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
    private static final long WINDOW_OF_ONE_DAY_IN_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final String notifyEmailContent;
    private final InternalConfigurationServicePool configurationServicePool;
    private final DistributedLockService lockService;
    private final AccessNodeIdProvider nodeIdProvider;
    private final ArtifactoryMailClient artifactoryMailClient;
    private final ArtifactoryConfigurationClient artifactoryConfigClient;
    private final TokenStorageService tokenStorageService;
    private final UserStorageService userStorageService;

    public DistributedNotifyTokenExpiryTask(InternalConfigurationServicePool configurationService,
                                            JobScheduler jobScheduler, DistributedLockService lockService,
                                            AccessNodeIdProvider nodeIdProvider, ArtifactoryMailClient artifactoryMailClient,
                                            ArtifactoryConfigurationClient artifactoryConfigClient,
                                            TokenStorageService tokenStorageService, UserStorageService userStorageService) {
        this.configurationServicePool = configurationService;
        this.lockService = lockService;
        this.nodeIdProvider = nodeIdProvider;
        this.artifactoryMailClient = artifactoryMailClient;
        this.artifactoryConfigClient = artifactoryConfigClient;
        this.tokenStorageService = tokenStorageService;
        this.userStorageService = userStorageService;
        // The template is read once per bean. It is null if the resource is missing or unreadable,
        // which makes every later run fail in assertEmailTemplateNotMissing.
        this.notifyEmailContent = readEmailContent();
        JobSchedulerConfig config = configurationService.getSystemConfiguration().getJobSchedulerConfig();
        if (config.isEnabled()) {
            jobScheduler.register(JOB_NAME, this::notifyUsersOnTokenExpiry);
            configurationService.registerAndExecute(
                    AccessConfigurationKey.securityTokenExpiryNotification,
                    diff -> jobScheduler.scheduleCron(JOB_NAME, getScheduleCron(diff.getNewConfiguration()))
            );
        }
    }

    public void notifyUsersOnTokenExpiry() {
        // Throws InternalError before any lock, query or email if the template is blank.
        assertEmailTemplateNotMissing();
        int noticePeriod = configurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getTokenExpiryNotification().getNoticePeriodInDays();
        TokenExpiryNotificationFrequency tokenExpiryNotificationFrequency = TokenExpiryNotificationFrequency.fromString(configurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getTokenExpiryNotification().getTokenExpiryNotificationFrequency());
        long notifyPeriodInMillis = TimeUnit.DAYS.toMillis(noticePeriod);
        log.debug("current token expiry period for notifications is {} days", noticePeriod);
        // daily notifications cover every token expiring from now until the end of the notice period
        long tokenExpirationWindow = WINDOW_OF_ONE_DAY_IN_MILLIS;
        long tokenExpiryThreshold = notifyPeriodInMillis;
        // Worked example with a notice period of 7 days. Otherwise the query starts at now plus 7
        // days with a 1-day window; with DAILY it starts at now with an 8-day window.
        if (Objects.equals(tokenExpiryNotificationFrequency, TokenExpiryNotificationFrequency.DAILY)) {
            tokenExpirationWindow += notifyPeriodInMillis;
            tokenExpiryThreshold = 0;
        }
        // The lock is attempted only after the period values are computed. Failing to get it ends
        // this node's run quietly.
        if (!shouldThisNodeNotifyOnTokens()) {
            log.debug("Notify on token expiry task lock is already acquired, skipping the execution as another node is already handling it");
            return;
        }
        log.info("Running notify on token expiry task");
        // Built once and reused for every email. If it throws IllegalArgumentException, the whole
        // run stops before any token query.
        String userProfileURLCache = getUserProfileUrl();
        // The first argument is an absolute epoch time, current time plus the threshold; the
        // second is the window length in milliseconds.
        Map<String, List<Token>> usersWithExpiringTokens = tokenStorageService.getUserTokensAboutToExpire(ClockUtils.epochMillis() + tokenExpiryThreshold, tokenExpirationWindow);
        if (usersWithExpiringTokens.isEmpty()) {
            log.info("Notify on token expiry task has nothing to do, exiting");
            return;
        }
        log.info("found {} users with expiring tokens, sending email notifications", usersWithExpiringTokens.size());

        // Lookups happen one user at a time. Missing users and blank emails are skipped without a
        // log line, and safeSendEmail keeps one bad send from stopping the rest.
        usersWithExpiringTokens.entrySet().stream()
                .map(entry -> {
                    Optional<User> user = userStorageService.findUserByUsername(entry.getKey());
                    return Map.entry(user, entry.getValue());
                })
                .filter(userWithToken -> userWithToken.getKey().isPresent() && !StringUtils.isBlank(userWithToken.getKey().get().getEmail()))
                .map(entry -> createMailMessageRequest(userProfileURLCache, entry.getKey().get(), entry.getValue()))
                .forEach(this::safeSendEmail);
    }

    private void assertEmailTemplateNotMissing() {
        if (StringUtils.isBlank(this.notifyEmailContent)) {
            throw new InternalError("Failed to load email template");
        }
    }

    private boolean shouldThisNodeNotifyOnTokens() {
        try {
            // Every node uses the same lock name with its own id as owner, so the lock service
            // decides a single winner per run.
            LockEntity lock = LockEntity.builder().lockName("token-expiry-task").owner(nodeIdProvider.getId()).modified(ClockUtils.epochMillis()).build();
            lockService.acquire(lock, LOCK_STALE_DURATION);
            return true;
        } catch (LockAlreadyAcquiredException | AccessStorageException e) {
            log.debug("Notify on token expiry task got exception on locking the distributed lock", e);
            return false;
        }
    }

    protected String getUserProfileUrl() {
        Optional<String> optionalURL = artifactoryConfigClient.getMailUrlOrCustomBaseUrl();
        // Both an absent value and an empty string are rejected.
        if (optionalURL.isEmpty() || Strings.isNullOrEmpty(optionalURL.get())) {
            throw new IllegalArgumentException("got an empty Artifactory base URL");
        }
        String rtUrl = optionalURL.get();
        // Check for any potential vulnerabilities in the URL string, thrown if detected.
        UserValidator.validateXSS(rtUrl, "Artifactory URL");
        // lastIndexOf removes only a trailing /artifactory, so a base ending in /artifactory loses
        // exactly that suffix.
        if (rtUrl.endsWith(URL_RT_SUFFIX)) {
            rtUrl = rtUrl.substring(0, rtUrl.lastIndexOf(URL_RT_SUFFIX));
        }
        log.debug("Got Artifactory base URL: {}", rtUrl);
        String mergedUserProfileURL;
        try {
            // USER_PROFILE_PATH starts with a slash, so URL resolution replaces any path left on
            // the base and keeps only its scheme, host and port.
            mergedUserProfileURL = new URL(new URL(rtUrl), USER_PROFILE_PATH).toString();
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("could not create user profile URL", ex);
        }
        if (Strings.isNullOrEmpty(mergedUserProfileURL)) {
            throw new IllegalArgumentException("got empty Artifactory user profile URL");
        }
        log.debug("Current Artifactory user profile URL: {}", mergedUserProfileURL);
        return mergedUserProfileURL;
    }

    protected MailMessageRequest createMailMessageRequest(String userProfileURL, User user, List<Token> tokens) {
        log.debug("user {} has {} tokens about to expire, user profile URL {}", user.getUsername(), tokens.size(), userProfileURL);

        String username;
        try {
            // Try using the user's actual username
            username = user.getUsername().toLowerCase();
            UsersServiceImpl.assertValidUsername(username);
        } catch (IllegalArgumentException ex) {
            // Use a generic name on failure
            username = "JFrog Platform user";
        }
        String tokenDetails = tokens.stream()
                .map(t -> {
                    // A null description becomes empty, and any text is HTML-escaped before being
                    // placed into the markup.
                    String description = Objects.requireNonNullElse(StringEscapeUtils.escapeHtml4(Objects.requireNonNullElse(t.getDescription(), "")), "");
                    // When the description is empty, the variant without the quoted description
                    // part is used.
                    String formatString = description.isEmpty() ?
                            "<p style=\"color: #414857; font-size: 14px; font-weight: 400; font-family: 'Open Sans', sans-serif; margin-left: 8px\">- Token {1} expires on {0}.</p>" :
                            "<p style=\"color: #414857; font-size: 14px; font-weight: 400; font-family: 'Open Sans', sans-serif; margin-left: 8px\">- Token {1} (\"{2}\") expires on {0}.</p>";
                    // The MessageFormat arguments are {0} for the formatted expiry time, {1} for
                    // the token id and {2} for the escaped description.
                    return MessageFormat.format(formatString, tokenExpiryFormat.format(t.getExpirationTime()), t.getId(), description);
                })
                .reduce((a, b) -> a + " " + b)
                .orElse("");

        // Each replace substitutes every occurrence of that literal placeholder in the template.
        String message = notifyEmailContent.replace(PROFILE_LINK_PLACEHOLDER, userProfileURL)
                .replace(USERNAME_PLACEHOLDER, username)
                .replace(TOKEN_DETAILS_PLACEHOLDER, tokenDetails);
        return new MailMessageRequest(user.getEmail(), NOTIFY_EXPIRY_TITLE, message);
    }

    private void safeSendEmail(MailMessageRequest mailMsgReq) {
        boolean success;
        // Any exception from the mail client is logged and swallowed, so the stream goes on to the
        // next user; a false return is logged as well.
        try {
            success = artifactoryMailClient.sendEmail(mailMsgReq);
        } catch (Exception ex) {
            log.warn("Notify on token expiry task could not send email notification to {}", mailMsgReq.getRecipient(), ex);
            return;
        }

        if (!success) {
            log.warn("Notify on token expiry task could not send email notification to {}, please check 'artifactory-service.log' for further details", mailMsgReq.getRecipient());
        }
    }

    private String readEmailContent() {
        try (InputStream resourceHtml = getClass().getClassLoader().getResourceAsStream("token/expiryNotification.html")) {
            if (resourceHtml != null) {
                // The bytes are decoded with the platform default charset.
                return new String(resourceHtml.readAllBytes());
            }
        } catch (Exception ex) {
            log.warn("Could not read invitation email template from resources", ex);
        }
        // Reached when the resource is absent or reading it threw.
        return null;
    }

    private String getScheduleCron(AccessConfiguration accessConfiguration) {
        ConfigTokenExpiryNotification tokenExpiryNotification = accessConfiguration.getSecurity().getTokenExpiryNotification();
        if (tokenExpiryNotification.getEnabled()) {
            log.info("Task for notifying token expiry enabled");
            // The scheduled time is split on a colon, with hour first and minute second, so
            // "14:30" gives "0 30 14 * * ?". A value without a colon throws
            // ArrayIndexOutOfBoundsException here.
            String[] split = tokenExpiryNotification.getScheduledTime().split(":");
            String schedule = NOTIFY_SCHEDULE_TEMPLATE.formatted(split[1], split[0]);
            log.info("New cron schedule expression for notifying user of expiring tokens - {}", schedule);
            return schedule;
        }
        log.info("Task for notifying token expiry disabled");
        // The scheduler decides what "-" means, since it is passed straight to scheduleCron.
        return "-";
    }
}
