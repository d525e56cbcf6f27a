package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.access.server.service.mapper.Validatable;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.springframework.util.CollectionUtils;

@Data
@NoArgsConstructor
@GenerateDiffFunction
public class PermissionImpl implements Permission, Validatable {
    @NonNull
    @Auditable(includeData = true)
    private String name;
    @NonNull
    @Auditable(includeData = true)
    private String displayName;
    @NonNull
    @Auditable(includeData = true)
    private ResourceType resourceType;
    @NonNull
    @Auditable(includeData = true)
    private ServiceId serviceId;
    private long created;
    private long modified;
    @Auditable(includeData = true, customData = true)
    private String customData;
    @NonNull
    @Auditable(includeData = true)
    private Set<PermissionActionImpl> actions;
    private boolean implicit;

    /**
     * The builder and JSON both create instances through this constructor. Every field is set by
     * validate, so an instance never holds a blank name, display name or resource type, a null
     * service id, or negative timestamps.
     */
    @lombok.Builder(toBuilder = true, builderClassName = "Builder")
    @JsonCreator
    public PermissionImpl(String name, String displayName, ResourceType resourceType, ServiceId serviceId, long created,
                          long modified, String customData, Set<? extends PermissionAction> actions, boolean implicit) {
        validate(name, displayName, resourceType, serviceId, created, modified, customData, actions, implicit);
    }

    /**
     * Re-runs the same checks on the current field values, for example after setters were used. It
     * also replaces the actions with a freshly converted set.
     */
    public void validate() {
        validate(name, displayName, resourceType, serviceId, created, modified, customData, actions, implicit);
    }

    private void validate(String name, String displayName, ResourceType resourceType, ServiceId serviceId, long created,
                          long modified, String customData, Set<? extends PermissionAction> actions, boolean implicit) {
        this.name = ArgUtils.requireNonBlank(name, "name is required");
        this.displayName = ArgUtils.requireNonBlank(displayName, "display name is required");
        this.resourceType = ArgUtils.requireNonNull(resourceType, "resource type is required");
        this.serviceId = ArgUtils.requireNonNull(serviceId, "service id is required");
        // Zero is accepted for both timestamps; only values below zero are rejected.
        this.created = ArgUtils.requireNonNegative(created, "created must be non-negative");
        this.modified = ArgUtils.requireNonNegative(modified, "modified must be non-negative");
        // Custom data is optional and stored as given, including null.
        this.customData = customData;
        this.actions = convertActions(actions);
        this.implicit = implicit;
    }

    /**
     * Null becomes an empty immutable set rather than null. Otherwise each element is cast to
     * PermissionActionImpl and collected into a new set, so duplicates collapse by equality.
     */
    private static Set<PermissionActionImpl> convertActions(Collection<? extends PermissionAction> actions) {
        return actions == null ? ImmutableSet.of() :
                actions.stream()
                        .map(action -> BuilderUtils.castTo(action, PermissionActionImpl.class))
                        .collect(Collectors.toSet());
    }

    /**
     * The permission must be castable to PermissionImpl. The returned builder starts from all of
     * its current field values.
     */
    public static Builder buildFrom(@Nonnull Permission permission) {
        return BuilderUtils.castTo(permission, PermissionImpl.class).toBuilder();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A permission with no field set: the missing side of a creation or deletion change.
     */
    public static PermissionImpl emptyPermission() {
        return new PermissionImpl();
    }

    public static class Builder {
        /**
         * The builder keeps its own copy of the given actions, so adding actions never changes the set of the
         * permission it was built from.
         */
        public Builder actions(Set<? extends PermissionAction> actions) {
            this.actions = actions == null ? null : Sets.newLinkedHashSet(actions);
            return this;
        }

        /**
         * Fill the custom data using string data retrieved from the stream.
         *
         * @param stream Input stream containing the custom data
         * @return Builder instance
         */
        public Builder customData(InputStream stream) {
            // Try-with-resources closes the caller's stream on success and on failure. A null
            // stream skips reading, and custom data is cleared to null.
            try (InputStream input = stream) {
                this.customData = input == null ? null : IOUtils.toString(input, Charsets.UTF_8);
                return this;
            } catch (IOException e) {
                // The checked IOException is rethrown unchecked so builder chains need no try
                // blocks.
                throw new RuntimeException("Error while reading custom data: " + e.getMessage(), e);
            }
        }

        /**
         * Fill the custom data using string bytes retrieved from the provided byte array.
         *
         * @param customData Byte array containing the custom data
         * @return Builder instance
         */
        public Builder customData(byte[] customData) {
            // Bytes are read as UTF-8 text through the stream overload. A null array clears custom
            // data.
            return customData(customData == null ? null : new ByteArrayInputStream(customData));
        }

        /**
         *
         * Fill the custom data using string directly.
         *
         * @param customData Custom data string value
         *
         * @return Builder instance
         */
        public Builder customData(String customData) {
            this.customData = customData;
            return this;
        }

        /**
         * Add permission action details to the builder.
         *
         * @param username Principal username
         * @param action   the principal action
         *
         * @return Builder instance
         */
        public Builder addUserAction(@Nonnull String username, Action action) {
            // A null or empty action set is replaced by a new insertion-ordered set. A non-empty
            // set already held by the builder is its own copy and is extended in place.
            Set<PermissionActionImpl> actions = CollectionUtils.isEmpty(this.actions) ? Sets.newLinkedHashSet() :
                    (Set<PermissionActionImpl>) this.actions;
            // An identical user/action pair already present is not added twice.
            actions.add(PermissionActionImpl.builder().user(username).action(action).build());
            this.actions = actions;
            return this;
        }

        /**
         * Add permission action details to the builder.
         *
         * @param groupName Principal group name
         * @param action    the principal action
         *
         * @return Builder instance
         */
        public Builder addGroupAction(@Nonnull String groupName, Action action) {
            Set<PermissionActionImpl> actions = CollectionUtils.isEmpty(this.actions) ? Sets.newLinkedHashSet() :
                    (Set<PermissionActionImpl>) this.actions;
            actions.add(PermissionActionImpl.builder().group(groupName).action(action).build());
            this.actions = actions;
            return this;
        }
    }
}
