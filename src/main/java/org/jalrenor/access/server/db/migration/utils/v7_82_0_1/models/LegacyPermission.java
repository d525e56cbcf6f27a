/*
 * Holds one legacy permission as an immutable value built through a Lombok builder. Both
 * constructors keep the four string fields and the action set non-null. The builder adds overloads
 * for custom data and grows the action set one user or group entry at a time. buildFrom starts a
 * builder from an existing permission, so a changed copy can be made without touching the
 * original.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.jalrenor.access.server.service.entity.BuilderUtils;
import org.springframework.util.CollectionUtils;

@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@Getter
@EqualsAndHashCode
@ToString
public final class LegacyPermission {

    /**
     * Passes the permission through BuilderUtils.castTo before calling toBuilder, so the builder
     * starts from that value's fields and later setter or add calls change only the new copy.
     */
    public static LegacyPermission.Builder buildFrom(@Nonnull LegacyPermission permission) {

        return BuilderUtils.castTo(permission, LegacyPermission.class).toBuilder();
    }

    /**
     * The permission name
     */
    @NonNull
    private final String name;

    /**
     * Permission's display name
     */
    @NonNull
    private final String displayName;

    /**
     * The permission's target resource type
     */
    @NonNull
    private final String resourceType;

    /**
     * The permission's target service ID
     */
    @NonNull
    private final String serviceId;

    /**
     * Timestamp of permission creation
     */
    private final long created;

    /**
     * Timestamp of permission modification
     */
    private final long modified;

    /**
     * Optional custom serialized data
     */
    private final String customData;

    /**
     * Set of permission actions
     */
    private final Set<LegacyPermissionAction> actions;

    /**
     * Uses the same defaults the other constructor applies to null input: empty strings, zero
     * timestamps, null custom data and an immutable empty action set.
     */
    private LegacyPermission() {

        this.name = "";
        this.displayName = "";
        this.resourceType = "";
        this.serviceId = "";
        this.created = 0L;
        this.modified = 0L;
        this.customData = null;
        this.actions = Set.of();
    }

    public static LegacyPermission emptyPermission() {

        return new LegacyPermission();
    }

    /**
     * Null strings become empty strings through getIfNotNull, and a null action set becomes an
     * immutable empty set; custom data is kept as given, including null.
     */
    private LegacyPermission(String name, String displayName, String resourceType, String serviceId, long created,
                             long modified, String customData, Set<LegacyPermissionAction> actions) {

        this.name = getIfNotNull(name);
        this.displayName = getIfNotNull(displayName);
        this.resourceType = getIfNotNull(resourceType);
        this.serviceId = getIfNotNull(serviceId);
        this.created = created;
        this.modified = modified;
        this.customData = customData;
        this.actions = actions == null ? Set.of() : actions;
    }

    private String getIfNotNull(String s) {

        return s == null ? "" : s;
    }

    /**
     * Permission builder
     */
    public static class Builder {

        /**
         * Custom data stream, read as UTF-8; an unreadable stream leaves no custom data
         */
        public Builder customData(InputStream stream) {

            // Try-with-resources closes the stream after reading, even when reading fails; a null
            // stream is not closed and gives null custom data.
            try (InputStream input = stream) {
                customData = input == null ? null : IOUtils.toString(input, Charsets.UTF_8);
            } catch (IOException e) {
                customData = null;
            }

            return this;
        }

        /**
         * Custom data bytes
         */
        public Builder customData(byte[] customData) {

            // Wraps the bytes in an in-memory stream and reuses the stream overload, so null bytes
            // give null custom data.
            return customData(customData == null ? null : new ByteArrayInputStream(customData));
        }

        /**
         * Custom data string
         */
        public Builder customData(String customData) {

            this.customData = customData;
            return this;
        }

        /**
         * Add user action
         */
        public Builder addUserAction(@Nonnull Long userId, LegacyAction action) {

            // The current set is copied into a new insertion-ordered set, so the add below never
            // writes into a set shared with another permission or into an immutable set.
            Set<LegacyPermissionAction> actions = CollectionUtils.isEmpty(this.actions) ?
                    Sets.newLinkedHashSet() :
                    Sets.newLinkedHashSet(this.actions);
            // A null userId throws NullPointerException when it is unboxed into the long principal
            // id; an entry equal to one already present, with the same action, type and id, is not
            // added a second time.
            actions.add(LegacyPermissionAction.builder().principalId(userId)
                    .principalType(LegacyPermissionPrincipalType.USER)
                    .action(action)
                    .build());
            this.actions = actions;
            return this;
        }

        /**
         * Add group action
         */
        public Builder addGroupAction(@Nonnull Long groupId, LegacyAction action) {

            // Uses the same copy-then-add step as addUserAction, so user and group entries end up
            // in one set kept in insertion order.
            Set<LegacyPermissionAction> actions = CollectionUtils.isEmpty(this.actions) ?
                    Sets.newLinkedHashSet() :
                    Sets.newLinkedHashSet(this.actions);
            actions.add(LegacyPermissionAction.builder().principalId(groupId)
                    .principalType(LegacyPermissionPrincipalType.GROUP)
                    .action(action)
                    .build());
            this.actions = actions;
            return this;
        }
    }
}
