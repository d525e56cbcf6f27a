package org.jalrenor.access.server.service.scim;

import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.validator.NameValidator;

/**
 * The SCIM filters and patch paths this server understands, and the user name rule.
 */
public final class ScimConstants {

    /**
     * userName eq "alice"; the name is the group "value".
     */
    public static final Pattern SCIM_FILTER_PATTERN =
            Pattern.compile("userName\\s+eq\\s+\"(?<value>[^\"]*)\"", Pattern.CASE_INSENSITIVE);
    /**
     * displayName eq "devs" or externalId eq "123"; groups "key" and "value".
     */
    public static final Pattern SCIM_GROUP_FILTER_PATTERN =
            Pattern.compile("(?<key>\\w+)\\s+eq\\s+\"(?<value>[^\"]*)\"", Pattern.CASE_INSENSITIVE);
    /**
     * members[value eq "alice"]; the match itself is the member name.
     */
    public static final Pattern SCIM_MEMBERS_PATH_PATTERN =
            Pattern.compile("(?<=members\\[value eq \")[^\"]+(?=\"])", Pattern.CASE_INSENSITIVE);
    /**
     * emails, emails.value, or emails[type eq "work"].value.
     */
    public static final Pattern SCIM_EMAIL_PATH_PATTERN =
            Pattern.compile("^emails(\\[[^]]*])?(\\.value)?$", Pattern.CASE_INSENSITIVE);

    private ScimConstants() {
    }

    /**
     * @return the reason the name is not a valid user name, or empty when it is valid
     */
    public static Optional<String> validateUsername(String username) {
        if (StringUtils.isBlank(username)) {
            return Optional.of("Username cannot be empty");
        }
        return NameValidator.validate(username);
    }
}
