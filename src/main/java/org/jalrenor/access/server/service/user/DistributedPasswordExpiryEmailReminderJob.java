/*
 * Emails users whose password is close to expiring, running at most once per calendar day. The
 * constructor registers run with the job scheduler and reschedules it whenever the password-expiry
 * notification configuration changes. run passes several guards in order, then asks UsersService
 * for users inside the notification window. It sends one HTML message per user with a non-blank
 * email through ArtifactoryMailClient. The once-per-day guard is a timestamp stored in platform
 * configuration, shared by every process that runs this job.
 * PasswordExpiryEmailReminderScheduledJob also calls run.
 */
package org.jalrenor.access.server.service.user;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.jobs.JobScheduler;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.configuration.JobSchedulerConfig;
import org.jalrenor.access.server.service.platform.ArtifactoryConfigurationClient;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.client.util.PathUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class DistributedPasswordExpiryEmailReminderJob {
    public static final String JOB_NAME = "PasswordExpiryEmailReminderJob";
    private final InternalConfigurationServicePool configurationService;
    private final ArtifactoryMailClient artifactoryMailClient;
    private final UsersService userService;
    private final ArtifactoryConfigurationClient artifactoryConfigClient;
    private final PlatformConfigService platformConfigService;
    private static final String MAIL_SUBJECT = "Your Artifactory password is about to expire";
    private static final String EMAIL_DATE_PATTERN = "MMMMM dd, yyyy";
    private static final String CONFIG_KEY = "notifications.passwordExpiry.lastSent";
    private final ArtifactoryConfigurationClient artifactoryConfigurationClient;

    public DistributedPasswordExpiryEmailReminderJob(JobScheduler jobScheduler,
                                                     InternalConfigurationServicePool configurationService,
                                                     ArtifactoryMailClient artifactoryMailClient,
                                                     UsersService userService, ArtifactoryConfigurationClient artifactoryConfigClient,
                                                     PlatformConfigService platformConfigService,
                                                     ArtifactoryConfigurationClient artifactoryConfigurationClient) {
        this.configurationService = configurationService;
        this.artifactoryMailClient = artifactoryMailClient;
        this.userService = userService;
        this.artifactoryConfigClient = artifactoryConfigClient;
        this.platformConfigService = platformConfigService;
        this.artifactoryConfigurationClient = artifactoryConfigurationClient;

        JobSchedulerConfig config = configurationService.getSystemConfiguration().getJobSchedulerConfig();
        if (config.isEnabled()) {
            // Registration and scheduling happen only when the job scheduler is enabled; otherwise
            // run is reached only through PasswordExpiryEmailReminderScheduledJob.
            jobScheduler.register(JOB_NAME, this::run);
            configurationService.registerAndExecute(AccessConfigurationKey.notificationsPasswordExpiry, result -> {
                int interval = getIntervalSecs(result.getNewConfiguration());
                log.info("Scheduling {} job with interval secs: {}", JOB_NAME, interval);
                jobScheduler.scheduleFixed(JOB_NAME, interval);
            });

        }
    }

    public void run() {
        log.debug("Start password expiry email reminder scheduled job.");

        // The guards go from cheapest to the one touching shared state: Artifactory ownership,
        // expiry policy, and notification toggle come first. The daily marker goes last, so a run
        // skipped for another reason does not go through the marker update.
        if (!checkIfArtifactoryMigrateConfig()) {
            log.info("Tried to start password expiry email reminder job, but looks like artifactory still own this operation");
            return;
        }
        // A password expiry of 0 days means no expiry policy, so there is nothing to warn about.
        if (getPasswordExpiryDays() == 0) {
            log.debug("ExpirationPolicy is disabled");
            return;
        }
        if (!configurationService.getInternalConfigurationService().getConfiguration().getNotifications().getPasswordExpiry().getEnabled()) {
            log.debug("Email notification is disabled, not notifying users about expiring passwords ...");
            return;
        }
        // This check goes through an atomic update of the shared marker, so concurrent runs on
        // different nodes see one consistent answer for the day.
        if (isEmailNotificationSentToday()) {
            log.debug("Email notification already sent today");
            return;
        }

        // The window is daysBefore converted to milliseconds; for example, 7 days gives
        // 604,800,000 ms.
        long millisToNotifyPriorToExpiration = TimeUnit.DAYS.toMillis(configurationService.getInternalConfigurationService().getConfiguration().getNotifications().getPasswordExpiry().getDaysBefore());

        Set<PasswordExpiryUser> usersWhichPasswordIsAboutToExpire = userService
                .getUsersWhichPasswordIsAboutToExpire(millisToNotifyPriorToExpiration);

        // Send notification to all users which password is about to expire
        usersWhichPasswordIsAboutToExpire.stream()
                .filter(user -> StringUtils.isNotBlank(user.getEmail()))
                .map(user -> new MailMessageRequest(
                        user.getEmail(),
                        MAIL_SUBJECT,
                        getMailBody(user.getUsername(), user.getPasswordCreated())))
                .forEach(artifactoryMailClient::sendEmail);

        log.debug("Password expire notification job is finished");
    }

    private boolean checkIfArtifactoryMigrateConfig() {
        // An HTTP 404 from Artifactory's password-settings status is read as Artifactory no longer
        // handling this notification; any other status makes run stop.
        return artifactoryConfigurationClient.getPasswordSettingsStatus() == 404;
    }

    /**
     * The first function supplies today's midnight epoch second as the new value. The check
     * records in the flag whether the stored value already equals it, and returns true only when
     * it differs. A stored value that is not a number makes Long.parseLong throw.
     */
    private boolean isEmailNotificationSentToday() {
        long today = getTodayInEpochSec();
        AtomicBoolean alreadyDoneToday = new AtomicBoolean(false);
        platformConfigService.atomicUpdateConfigurationAnonymous(CONFIG_KEY, current -> Long.toString(today), current -> {
            boolean sameAsToday = (current != null && Long.parseLong(current) == today);
            alreadyDoneToday.set(sameAsToday);
            return !sameAsToday;
        });
        return alreadyDoneToday.get();
    }

    /**
     * Local midnight of today, in epoch seconds at the current offset, so every run on the same
     * day gets the same value to compare.
     */
    private static long getTodayInEpochSec() {
        return LocalDate.now().toEpochSecond(LocalTime.MIN, OffsetDateTime.now().getOffset());
    }

    private String getMailBody(String userName, Long passwordCreated) {
        DateTime created = new DateTime(passwordCreated);
        int expiresIn = getPasswordExpiryDays();
        // Days left is found by day-of-year arithmetic. If the expiry falls on day 100 and today
        // is day 95, subtracting 95 days lands on day 5 of the same year, so daysLeft is 5.
        DateTime now = DateTime.now();

        //Calculating the distance in days between today and the expiration day
        int daysLeft = created.plusDays(expiresIn).minusDays(now.getDayOfYear()).getDayOfYear();

        //A wrap to the last day of the previous year means the password expires today
        if ((daysLeft == 365 || daysLeft == 366) && created.plusDays(expiresIn).dayOfYear().get() != daysLeft) {
            // When expiry is today, for example day 100 minus 100 days, the date rolls to December
            // 31 of the prior year (365 or 366), and daysLeft is reset to 0.
            daysLeft = 0;
        }

        // The date shown in the mail is counted forward from now, not from the creation timestamp.
        DateTime dueDate = now.plusDays(daysLeft);
        // Expiry today gets separate wording with no day count.
        if (daysLeft == 0) {
            return String.format("<!DOCTYPE html><html><body><p>Dear %s,<br><br>Your Artifactory password is about to expire today (%s).<br>Please change your password before it expires, Once expired you will not be able to  access the<br>Artifactory UI or REST API using that password until it will be changed.<br><br>Password can be changed in <a href=\"%s\">your profile page</a> or by your system administrator.<br><br></p></body></html>",
                    userName.toUpperCase(), dueDate.toString(EMAIL_DATE_PATTERN), getProfilePageUrl());
        }
        // The unit reads "day" only for exactly 1, and "days" otherwise.
        return String.format("<!DOCTYPE html><html><body><p>Dear %s,<br><br>Your Artifactory password is about to expire in %d %s (%s).<br>Please change your password before it expires, Once expired you will not be able to  access the<br>Artifactory UI or REST API using that password until it will be changed.<br><br>Password can be changed in <a href=\"%s\">your profile page</a> or by your system administrator.<br><br></p></body></html>",
                userName.toUpperCase(), daysLeft,
                daysLeft == 1 ? "day" : "days",
                dueDate.toString(EMAIL_DATE_PATTERN), getProfilePageUrl());
    }

    private int getPasswordExpiryDays() {
        return configurationService.getInternalConfigurationService().getConfiguration().getSecurity().getUserLockPolicy().getPasswordExpiryDays();
    }

    /**
     * With no mail or custom base URL, the link falls back to an empty base and a warning is
     * logged; either way the profile route is appended after a trailing slash.
     */
    private String getProfilePageUrl() {
        Optional<String> baseUrl = artifactoryConfigClient.getMailUrlOrCustomBaseUrl();

        String profilePageUrl = "";
        if (baseUrl.isPresent()) {
            profilePageUrl = baseUrl.get();
        } else {
            log.warn("No URL found for reset password");
        }

        return PathUtils.addTrailingSlash(profilePageUrl) + "ui#/profile";
    }

    /**
     * Enabled notifications run once per day (86,400 seconds); disabled ones get 0.
     */
    private int getIntervalSecs(AccessConfiguration configuration) {
        return configuration.getNotifications().getPasswordExpiry().getEnabled()?
                (int) TimeUnit.DAYS.toSeconds(1) : 0;
    }
}
