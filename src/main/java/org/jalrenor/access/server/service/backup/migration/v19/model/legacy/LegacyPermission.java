/*
 * Immutable legacy permission, read from JSON or assembled with a builder. The Jackson creator and
 * the Lombok builder share one private constructor. It validates name, display name, resource
 * type, service id and timestamps before copying the actions into a new set. The private
 * no-argument constructor skips these checks and backs emptyPermission. The builder adds overloads
 * that read custom data from bytes or a stream as UTF-8, plus helpers that append user or group
 * actions.
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Value;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.jalrenor.access.server.model.Auditable;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.springframework.util.CollectionUtils;

@GenerateDiffFunction
@JsonIgnoreProperties(ignoreUnknown = true)
@Value
public class LegacyPermission {
    // A permission with no fields set.
    private LegacyPermission() {
        name = null;
        displayName = null;
        resourceType = null;
        serviceId = null;
        created = 0;
        modified = 0;
        customData = null;
        actions = null;
        implicit = false;
    }

    /**
     * Returns a new instance on each call without running validate, so name, display name,
     * resource type, service id and actions are null.
     */
    public static LegacyPermission emptyPermission() {
        return new LegacyPermission();
    }

    @Auditable(includeData = true)
    @NonNull
    String name;

    @Auditable(includeData = true)
    @NonNull
    String displayName;

    @Auditable(includeData = true)
    @NonNull
    ResourceType resourceType;

    @Auditable(includeData = true)
    @NonNull
    ServiceId serviceId;

    long created;
    long modified;

    @Auditable(includeData = true, customData = true)
    String customData;

    @Auditable(includeData = true)
    @NonNull
    Set<PermissionAction> actions;

    /**
     * Set when the permission was implicitly created
     */
    @JsonIgnore
    boolean implicit;

    /**
     * Both JSON deserialisation and Builder.build go through this constructor, so both get the
     * same checks.
     */
    @JsonCreator
    @lombok.Builder(builderClassName = "Builder", toBuilder = true)
    private LegacyPermission(String name, String displayName, ResourceType resourceType, ServiceId serviceId, long created, long modified,
                             String customData, Set<? extends PermissionAction> actions, boolean implicit) {
        // Validation runs before any field is assigned. A failing check, for example created = -1,
        // throws before an instance exists.
        validate(name, displayName, resourceType, serviceId, created, modified);

        this.name = name;
        this.displayName = displayName;
        this.resourceType = resourceType;
        this.serviceId = serviceId;
        this.created = created;
        this.modified = modified;
        this.customData = customData;
        // Actions are copied into a new set, so later changes to the caller's collection do not
        // reach this permission.
        this.actions = convertActions(actions);
        this.implicit = implicit;
    }

    private void validate(String name, String displayName, ResourceType resourceType, ServiceId serviceId, long created, long modified) {
        ArgUtils.requireNonBlank(name, "name is required");
        ArgUtils.requireNonBlank(displayName, "display name is required");
        ArgUtils.requireNonNull(resourceType, "resource type is required");
        ArgUtils.requireNonNull(serviceId, "service id is required");
        ArgUtils.requireNonNegative(created, "created must be non-negative");
        ArgUtils.requireNonNegative(modified, "modified must be non-negative");
    }

    /**
     * Null becomes an empty immutable set. Otherwise each element goes through BuilderUtils.castTo
     * and is collected with Collectors.toSet. That collapses equal entries and does not keep the
     * insertion order built up by addUserAction or addGroupAction.
     */
    private static Set<PermissionAction> convertActions(Collection<? extends PermissionAction> actions) {
        return actions == null ? ImmutableSet.of() : actions.stream()
                .map(userGroup -> BuilderUtils.castTo(userGroup, PermissionAction.class))
                .collect(Collectors.toSet());
    }

    /**
     * Returns a builder prefilled with every field of the given permission. Checks run again only
     * when build is called, so rebuilding an emptyPermission unchanged throws.
     */
    public static Builder buildFrom(@Nonnull LegacyPermission permission) {
        return BuilderUtils.castTo(permission, LegacyPermission.class).toBuilder();
    }

    public static class Builder {

        /**
         * Sets the custom data of the permission.
         *
         * @param stream custom data stream
         * @return this builder
         */
        public Builder customData(InputStream stream) {
            // Try-with-resources closes the caller's stream after reading, on success or failure.
            // A null stream stores null.
            try (InputStream input = stream) {
                this.customData = input == null ? null : IOUtils.toString(input, Charsets.UTF_8);
                return this;
            } catch (IOException e) {
                // The IOException is rethrown as an unchecked IllegalStateException, keeping the
                // cause.
                throw new IllegalStateException("Error while reading custom data: " + e.getMessage(), e);
            }
        }

        public Builder customData(byte[] customData) {
            // Bytes are decoded as UTF-8 through the stream overload, and null bytes store null.
            return customData(customData == null ? null : new ByteArrayInputStream(customData));
        }

        public Builder customData(String customData) {
            this.customData = customData;
            return this;
        }

        public Builder addUserAction(@Nonnull String username, Action action) {
            // A null or empty set is replaced by a new set that keeps insertion order. A non-empty
            // set is copied into a new set that keeps insertion order before the action is added.
            Set<PermissionAction> actions = CollectionUtils.isEmpty(this.actions) ? Sets.newLinkedHashSet() : Sets.newLinkedHashSet(this.actions);
            // An action equal to one already in the set is dropped, because the set keeps one
            // copy.
            actions.add(PermissionAction.builder().user(username).action(action).build());
            // Assigning a fresh set means a set shared with the source permission through
            // toBuilder is never modified in place.
            this.actions = actions;
            return this;
        }

        public Builder addGroupAction(@Nonnull String groupName, Action action) {
            // Same copy-then-add as addUserAction, but with a group as the principal.
            Set<PermissionAction> actions = CollectionUtils.isEmpty(this.actions) ? Sets.newLinkedHashSet() : Sets.newLinkedHashSet(this.actions);
            actions.add(PermissionAction.builder().group(groupName).action(action).build());
            this.actions = actions;
            return this;
        }
    }
}
