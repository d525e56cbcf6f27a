package org.jalrenor.access.common;

import jakarta.annotation.Nonnull;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;

/**
 * A token subject: a service id, optionally followed by a path, e.g. "jfac@01h.../users/admin" for a user of that
 * service.
 */
@Value
public class SubjectFQN {
    private static final String PATH_DELIMITER = "/";
    /**
     * Optional "service@instance/" prefix, then "users/", any middle segments, and the user name as the last segment.
     */
    private static final Pattern USER_SUBJECT_PATTERN =
            Pattern.compile("^(" + ServiceId.ANY_SERVICE_ID_REGEX + "/)?users/(.+/)*(.*[^/])$");

    ServiceId serviceId;
    String path;

    public SubjectFQN(@Nonnull ServiceId serviceId, @Nonnull String subjectType, @Nonnull String name) {
        this(serviceId, subjectType + PATH_DELIMITER + name);
    }

    public SubjectFQN(@Nonnull ServiceId serviceId, @Nonnull String[] path) {
        this(serviceId, String.join(PATH_DELIMITER, path));
    }

    private SubjectFQN(@Nonnull ServiceId serviceId, String path) {
        this.serviceId = serviceId;
        this.path = path;
    }

    @Nonnull
    public String getFormattedName() {
        return StringUtils.isEmpty(path) ? serviceId.getFormattedName() : serviceId.getFormattedName() + PATH_DELIMITER + path;
    }

    /**
     * Parses "type@instance" or "type@instance/path".
     *
     * @throws IllegalArgumentException if the name does not start with a valid service id
     */
    @Nonnull
    public static SubjectFQN fromFullyQualifiedName(@Nonnull String fullyQualifiedName) {
        int pathStart = fullyQualifiedName.indexOf(PATH_DELIMITER);
        if (pathStart < 0) {
            return new SubjectFQN(ServiceId.fromFormattedName(fullyQualifiedName), (String) null);
        }
        return new SubjectFQN(ServiceId.fromFormattedName(fullyQualifiedName.substring(0, pathStart)),
                fullyQualifiedName.substring(pathStart + 1));
    }

    public static boolean isUserTokenSubject(String subject) {
        return subject != null && USER_SUBJECT_PATTERN.matcher(subject).matches();
    }

    public static Optional<String> tryExtractUsername(String subject) {
        if (subject == null) {
            return Optional.empty();
        }
        Matcher matcher = USER_SUBJECT_PATTERN.matcher(subject);
        return matcher.matches() ? Optional.of(matcher.group(4)) : Optional.empty();
    }

    /**
     * @throws IllegalArgumentException if the subject is not a user subject
     */
    @Nonnull
    public static String extractUsername(String subject) {
        return tryExtractUsername(subject)
                .orElseThrow(() -> new IllegalArgumentException("Not a user token subject: " + subject));
    }

    /**
     * The trimmed, lower-cased name; empty for a null or blank one.
     */
    public static Optional<String> trimAndLowerUsername(String username) {
        return Optional.ofNullable(username)
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .map(name -> name.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
