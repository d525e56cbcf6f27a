package org.jalrenor.access.common;

import jakarta.annotation.Nonnull;

import java.util.Objects;
import java.util.regex.Pattern;

import lombok.Value;

import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.security.util.ULID;

/**
 * Logical identification of a registered service, by {@link #serviceType} and {@link #instanceId}, formatted as
 * "type@instance" (e.g. "jfac@01h..."). "type@*" stands for any instance of a type.
 */
@GenerateDiffFunction
@Value
public class ServiceId {

    public static final String DELIMITER = "@";
    public static final String ANY_IDENTIFICATION = "*";
    public static final Pattern ELEMENT_PATTERN = Pattern.compile("[a-zA-Z0-9_\\-]+");
    /**
     * Instance part that is either a normal element or a literal "*".
     */
    public static final String ANY_INSTANCE_ID_REGEX = "(" + ELEMENT_PATTERN + "|\\" + ANY_IDENTIFICATION + ")";
    public static final String ANY_SERVICE_ID_REGEX = ELEMENT_PATTERN.pattern() + DELIMITER + ANY_INSTANCE_ID_REGEX;
    /**
     * Instance part of a service node subject, e.g. "abc/nodes/n1".
     */
    private static final Pattern INSTANCE_ID_NODES_AND_RESOURCE_ID_PATTERN =
            Pattern.compile("^([a-zA-Z0-9_\\-]+)/nodes/([a-zA-Z0-9_\\-]+)$");

    String serviceType;
    String instanceId;

    public ServiceId(@Nonnull String serviceType, @Nonnull String instanceId) {
        this.serviceType = requireValidElement(Objects.requireNonNull(serviceType, "service type is required"));
        this.instanceId = requireValidElement(Objects.requireNonNull(instanceId, "instance ID is required"));
    }

    @Nonnull
    public String getFormattedName() {
        return serviceType + DELIMITER + instanceId;
    }

    /**
     * Parses "type@instance".
     *
     * @throws IllegalArgumentException if the name is not a valid service id
     */
    @Nonnull
    public static ServiceId fromFormattedName(@Nonnull String formattedName) {
        String[] parts = formattedName.split(DELIMITER);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid formatted name: " + formattedName);
        }
        return new ServiceId(parts[0], parts[1]);
    }

    /**
     * The common name of a certificate issued for a service holds its formatted name.
     */
    @Nonnull
    public static ServiceId fromCnName(@Nonnull String cnName) {
        return fromFormattedName(cnName.trim());
    }

    /**
     * @see #fromFormattedName(String)
     */
    public static ServiceId valueOf(String formattedName) {
        return fromFormattedName(formattedName);
    }

    public static boolean isServiceId(String name) {
        if (name == null) {
            return false;
        }
        String[] parts = name.split(DELIMITER);
        return parts.length == 2 && isValidElement(parts[0]) && isValidElement(parts[1]);
    }

    /**
     * True for a service node subject, "type@instance/nodes/nodeId".
     */
    public static boolean isServiceIdWithNodesAndResourceId(String name) {
        if (name == null) {
            return false;
        }
        String[] parts = name.split(DELIMITER);
        return parts.length == 2 && isValidElement(parts[0])
                && INSTANCE_ID_NODES_AND_RESOURCE_ID_PATTERN.matcher(parts[1]).matches();
    }

    /**
     * Generates a new unique id of a type; the instance part is a lower-cased ULID.
     */
    @Nonnull
    public static ServiceId generateUniqueId(@Nonnull String serviceType) {
        return new ServiceId(serviceType, ULID.random().toLowerCase());
    }

    /**
     * "type@*", the id of any instance of a type.
     */
    public static String createAnyServiceId(@Nonnull String serviceType) {
        return requireValidElement(serviceType) + DELIMITER + ANY_IDENTIFICATION;
    }

    /**
     * "type@instance" (or "type@instance/...") to "type@*".
     */
    public static String toWildcard(@Nonnull String serviceId) {
        int delimiter = serviceId.indexOf(DELIMITER);
        if (delimiter <= 0) {
            throw new IllegalArgumentException("Invalid formatted name: " + serviceId);
        }
        return createAnyServiceId(serviceId.substring(0, delimiter));
    }

    /**
     * Like {@link #toWildcard(String)}, but gives the value unchanged when it is not a service id.
     */
    public static String serviceIdToAnyServiceId(String serviceId) {
        if (serviceId == null || serviceId.indexOf(DELIMITER) <= 0) {
            return serviceId;
        }
        return toWildcard(serviceId);
    }

    public static String requireValidElement(String element) {
        return ArgUtils.requireMatches(element, ELEMENT_PATTERN, "Invalid service ID element: " + element);
    }

    private static boolean isValidElement(String element) {
        return ELEMENT_PATTERN.matcher(element).matches();
    }

    @Override
    public String toString() {
        return getFormattedName();
    }
}
