/*
 * An immutable membership linking a user id to a group id, with an optional realm. Code outside
 * the class can only get a builder with preset ids, from newUserGroup or copyOf, because the
 * Builder's id setters and constructors are private. The ids are checked as positive only when the
 * builder builds.
 */
package org.jalrenor.access.server.db.entity;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jalrenor.common.ArgUtils;

@Immutable
@Value
public class DbUserGroup {

    long userId;
    long groupId;
    // realm is not part of the identity of a user-group membership
    @EqualsAndHashCode.Exclude
    String realm;

    @lombok.Builder(builderClassName = "Builder", buildMethodName = "build", toBuilder = true)
    private DbUserGroup(@Nonnegative long userId, @Nonnegative long groupId, @Nullable String realm) {
        this.userId = ArgUtils.requirePositive(userId, "User ID must be positive");
        this.groupId = ArgUtils.requirePositive(groupId, "Group ID must be positive");
        this.realm = realm;
    }

    public static DbUserGroup.Builder newUserGroup(@Nonnegative long userId, @Nonnegative long groupId) {
        return new DbUserGroup.Builder(userId, groupId);
    }

    /**
     * toBuilder carries over the ids and the realm, so a caller typically changes only the realm
     * before building.
     */
    public static DbUserGroup.Builder copyOf(@Nonnull DbUserGroup userGroup) {
        return userGroup.toBuilder();
    }

    public static class Builder {
        private Builder() {
        }

        private Builder userId(long userId) {
            this.userId = userId;
            return this;
        }

        private Builder groupId(long groupId) {
            this.groupId = groupId;
            return this;
        }

        /**
         * Only seeds the ids; validation is deferred to the private constructor at build time.
         */
        private Builder(@Nonnegative long userId, @Nonnegative long groupId) {
            this.userId = userId;
            this.groupId = groupId;
        }
    }
}
