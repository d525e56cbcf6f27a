/*
 * Immutable value pairing an action with the principal it applies to and that principal's type.
 * The constructor checks all three inputs and derives the id, which serves as the diff key and as
 * the string form. The method buildFrom goes the other way: it turns an instance back into a
 * builder by passing the principal through the user or group setter.
 */
package org.jalrenor.access.server.service.backup.migration.v19.model.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;

import jakarta.annotation.Nonnull;

import lombok.Value;

import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.DiffKey;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * Combines a single {@link Action} with its {@link PermissionPrincipalType} and principal identifier.
 */
@GenerateDiffFunction
@Value
public class PermissionAction {

    /**
     * Derived in the constructor rather than passed in, so any two instances with the same
     * principal, type and action share one key.
     */
    @DiffKey
    String id;
    Action action;
    String principal;
    PermissionPrincipalType principalType;

    @JsonCreator
    @lombok.Builder(toBuilder = true, builderClassName = "Builder")
    public PermissionAction(
            // required
            Action action,
            // required
            String principal,
            // required
            PermissionPrincipalType principalType) {
        this.action = ArgUtils.requireNonNull(action, "action is required");
        this.principal = ArgUtils.requireNonBlank(principal, "principal is required");
        this.principalType = ArgUtils.requireNonNull(principalType, "principal type is required");
        // Runs after validation, so principalType is non-null here; for example principal "alice"
        // with USER gives "alice(USER):" followed by the action's string form.
        this.id = principal + "(" + principalType.name() + "):" + action;
    }

    @Override
    public String toString() {
        return id;
    }

    public static Builder buildFrom(PermissionAction permissionAction) {
        Builder builder = builder()
                .action(permissionAction.getAction());
        // Only USER and GROUP are copied; any other principal type throws
        // IllegalArgumentException, even though the constructor accepts it.
        switch (permissionAction.getPrincipalType()) {
            case USER ->
                builder.user(permissionAction.getPrincipal());
            case GROUP ->
                builder.group(permissionAction.getPrincipal());
            default ->
                throw new IllegalArgumentException("Unexpected principal type: " + permissionAction.getPrincipalType());
        }
        return builder;
    }

    /**
     * Extends the Lombok-generated builder named by builderClassName; each helper sets principal
     * and principalType together.
     */
    public static class Builder {

        @Nonnull
        public Builder user(@Nonnull String username) {
            this.principal = username;
            this.principalType = PermissionPrincipalType.USER;
            return this;
        }

        @Nonnull
        public Builder group(@Nonnull String name) {
            this.principal = name;
            this.principalType = PermissionPrincipalType.GROUP;
            return this;
        }
    }
}
