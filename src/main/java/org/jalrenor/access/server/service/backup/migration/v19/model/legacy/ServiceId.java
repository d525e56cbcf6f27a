package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import jakarta.annotation.Nonnull;

import java.util.Objects;
import java.util.regex.Pattern;

import lombok.Value;

import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.security.util.ULID;

/**
 * Logical identification of a registered service, by {@link #serviceType} and {@link #instanceId}.
 */
@GenerateDiffFunction
@Value
public class ServiceId {

    /**
     * "@" is outside ELEMENT_PATTERN, so neither element can contain it. This keeps the split in
     * fromFormattedName unambiguous.
     */
    public static final String DELIMITER = "@";
    public static final String ANY_IDENTIFICATION = "*";
    public static final Pattern ELEMENT_PATTERN = Pattern.compile("[a-zA-Z0-9_\\-]+");
    /**
     * Expands to "[a-zA-Z0-9_\-]+@[a-zA-Z0-9_\-]+", with no anchors.
     */
    public static final String SERVICE_ID_REGEX = createServiceIdRegex(ELEMENT_PATTERN.pattern());
    /**
     * Instance part that is either a normal element or a literal "*". The backslash is needed
     * because "*" is a regex quantifier.
     */
    public static final String ANY_INSTANCE_ID_REGEX = "(" + ELEMENT_PATTERN + "|\\" + ANY_IDENTIFICATION + ")";
    public static final String ANY_SERVICE_ID_REGEX = createServiceIdRegex(ELEMENT_PATTERN.pattern(), ANY_INSTANCE_ID_REGEX);
    public static final Pattern ANY_SERVICE_ID_REGEX_PATTERN = Pattern.compile(ANY_SERVICE_ID_REGEX);
    /**
     * Two groups. For example, "abc/nodes/n1" gives "abc" and "n1".
     */
    public static final Pattern INSTANCE_ID_NODES_AND_RESOURCE_ID_PATTERN = Pattern.compile("^([a-zA-Z0-9_\\-]+)\\/nodes\\/([a-zA-Z0-9_\\-]+)$");

    String serviceType;
    String instanceId;

    public ServiceId(@Nonnull String serviceType, @Nonnull String instanceId) {
        this.serviceType = requireValidElement(Objects.requireNonNull(serviceType, "service type is required"));
        this.instanceId = requireValidElement(Objects.requireNonNull(instanceId, "instance ID is required"));
    }

    /**
     * Gets the string representation of this {@link ServiceId}.
     */
    @Nonnull
    public String getFormattedName() {
        return serviceType + DELIMITER + instanceId;
    }

    /**
     * Parses a {@link ServiceId} from its string representation, {@link #getFormattedName()}.
     */
    @Nonnull
    public static ServiceId fromFormattedName(@Nonnull String formattedName) {
        // Must yield exactly two parts. "a@b@c" gives three and "a@" gives one, since split drops
        // trailing empty strings. Both are rejected. "@b" splits into two parts, but the empty
        // first part fails requireValidElement.
        String[] parts = formattedName.split(DELIMITER);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid formatted name: " + formattedName);
        }
        return new ServiceId(requireValidElement(parts[0]), requireValidElement(parts[1]));
    }

    /**
     * @throws IllegalArgumentException if the element is not valid
     * @see #ELEMENT_PATTERN
     */
    public static String requireValidElement(String element) {
        return ArgUtils.requireMatches(element, ELEMENT_PATTERN, "Invalid service ID element: " + element);
    }

    /**
     * Generates a new unique ID, by a type.
     */
    @Nonnull
    public static ServiceId generateUniqueId(@Nonnull String serviceType) {
        // The random part is lowercased. The constructor still checks it against ELEMENT_PATTERN.
        return new ServiceId(serviceType, ULID.random().toLowerCase());
    }

    /**
     * Generates a regex for a {@link ServiceId}. Can be used to create a prefix regex for 'instances' or to match the
     * 'service type'.
     */
    public static String createServiceIdRegex(String serviceTypeRegex) {
        return createServiceIdRegex(serviceTypeRegex, ELEMENT_PATTERN.pattern());
    }

    /**
     * Generates a regex for a {@link ServiceId}. Can be used to create a regex for 'instances' or generic {@link ServiceId}.
     */
    public static String createServiceIdRegex(String serviceTypeRegex, String instanceIdRegex) {
        // Plain concatenation with no anchors. Callers needing a full-string match must use
        // matches() or add anchors.
        return serviceTypeRegex + DELIMITER + instanceIdRegex;
    }

    /**
     * @see #fromFormattedName(String)
     */
    public static ServiceId valueOf(String formattedName) {
        return fromFormattedName(formattedName);
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
