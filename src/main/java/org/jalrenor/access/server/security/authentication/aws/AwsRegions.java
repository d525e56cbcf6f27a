package org.jalrenor.access.server.security.authentication.aws;

import com.amazonaws.regions.Regions;

import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.regions.RegionScope;

/**
 * Centralised validation for AWS region identifiers.
 *
 * <p>Guards against unexpected characters, hands off to the AWS SDK for real validation
 * and explicitly allows the special {@code aws-global} region.
 */
@Slf4j
public final class AwsRegions {

    private AwsRegions() {
    }

    /**
     * Region identifiers are characters [a-zA-Z0-9-]. Anything with dots, slashes or whitespace is rejected;
     * accepted values are lowercased before resolving.
     */
    private static final Pattern SAFE_REGION = Pattern.compile("^[a-zA-Z0-9-]+$");

    /**
     * Returns {@code true} when the supplied region string is a known AWS region.
     * The special {@link RegionScope#GLOBAL} placeholder ({@code aws-global}) is
     * accepted as well.
     *
     * @param region the configured region string — may be {@code null}, empty
     * @return whether the region is considered valid.
     */
    public static boolean isValidRegion(String region) {
        // Null, empty and whitespace-only input all return false.
        if (StringUtils.isBlank(region)) {
            return false;
        }
        String candidate = region.trim();
        // This is an exact, case-sensitive match after trimming, and it runs before the pattern
        // and SDK checks.
        if (RegionScope.GLOBAL.id().equals(candidate)) {
            return true;
        }
        if (!SAFE_REGION.matcher(candidate).matches()) {
            log.debug("Rejecting region `{}`; contains disallowed characters", candidate);
            return false;
        }
        try {
            // Only whether fromName throws matters; the resolved enum is thrown away. Lowercasing
            // lets input such as US-EAST-1 resolve.
            Regions.fromName(candidate.toLowerCase());
            return true;
        } catch (Exception e) {
            log.debug("Could not resolve region `{}`", candidate);
            return false;
        }
    }
}
