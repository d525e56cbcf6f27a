package org.jalrenor.access.server.service.token;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.config.mapping.ConfigTaskImpl;

@Slf4j
final class ExpiredTokenCronUtils {

    private static final int SECONDS_PER_HOUR = 3600;
    private static final int SECONDS_PER_MINUTE = 60;

    private ExpiredTokenCronUtils() {
    }

    /**
     * When the cron expression is the default value, replaces the seconds and minutes fields with a random second and minute within an hour.
     * If the expression is custom, the expression is left unchanged.
     */
    static String randomizeCronExpressionIfNeeded(String cronExp) {
        if (!isDefaultCron(cronExp)) {
            return cronExp;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int randomSeconds = random.nextInt(0, SECONDS_PER_MINUTE);
        // The minute bound reuses SECONDS_PER_MINUTE because an hour also has 60 minutes, so
        // minutes fall in 0..59.
        int randomMinutes = random.nextInt(0, SECONDS_PER_MINUTE);
        return withSecondsAndMinutes(cronExp, randomSeconds, randomMinutes);
    }

    /**
     * Deterministic counterpart of {@link #randomizeCronExpressionIfNeeded(String)}: when the cron expression is the default value, the seconds
     * and minutes are derived from {@code seed} instead of a new random value, so the same seed always yields the same schedule.
     * Like the randomized variant, only the seconds and minutes fields are overridden, so custom expressions are left unchanged.
     */
    static String jitterCronExpressionIfNeeded(String cronExp, String seed) {
        if (!isDefaultCron(cronExp)) {
            return cronExp;
        }
        // floorMod keeps the offset in 0..3599 even when the hash is negative, and a null seed
        // hashes to 0, giving 0m 0s. For example, an offset of 125 becomes 5 seconds past minute
        // 2.
        int offsetSeconds = Math.floorMod(Objects.hashCode(seed), SECONDS_PER_HOUR);
        return withSecondsAndMinutes(cronExp, offsetSeconds % SECONDS_PER_MINUTE, offsetSeconds / SECONDS_PER_MINUTE);
    }

    private static boolean isDefaultCron(String cronExp) {
        // A null expression counts as custom and is returned unchanged.
        return cronExp != null && cronExp.equals(new ConfigTaskImpl().getRevokeExpiredTokensCron());
    }

    private static String withSecondsAndMinutes(String cronExp, int seconds, int minutes) {
        log.debug("Revoke expired tokens cron is at its default value; spreading it to {}m {}s past the hour", minutes, seconds);
        // Field 0 is taken as seconds and field 1 as minutes.
        String[] fields = cronExp.split(" ");
        fields[0] = String.valueOf(seconds);
        fields[1] = String.valueOf(minutes);
        return String.join(" ", fields);
    }
}
