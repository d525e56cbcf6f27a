package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models;

import jakarta.annotation.Nonnull;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.entity.BuilderUtils;

/**
 * A permission
 */
@Value
@Builder(toBuilder = true)
public class Permission {

    /**
     * Returns a builder prefilled with the given permission's name, resources and timestamps, so a
     * changed copy can be built.
     */
    public static PermissionBuilder buildFrom(@Nonnull Permission permission) {

        return BuilderUtils.castTo(permission, Permission.class).toBuilder();
    }

    /**
     * The permission name
     */
    @Nonnull
    String name;

    /**
     * Permission resources
     */
    Map<String, Resource> resources;

    /**
     * Timestamp of permission creation
     */
    long created;

    /**
     * Timestamp of permission modification
     */
    long modified;
}
