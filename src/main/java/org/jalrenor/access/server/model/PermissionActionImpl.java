/*
 * Immutable value pairing an action with a user or group principal. The constructor rejects a null
 * action or type and a blank principal, then derives the id string used as the diff key and as the
 * toString text. The builder hides the separate principal and principalType setters behind user()
 * and group(), which set both together. buildFrom copies an existing PermissionAction through
 * those methods.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import lombok.Value;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.config.diff.DiffKey;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

/**
 * A permission action granted to a user or group principal.
 */
@Immutable
@Value
@GenerateDiffFunction
public class PermissionActionImpl implements PermissionAction {

    @DiffKey
    String id;
    Action action;
    String principal;
    PermissionPrincipalType principalType;

    @JsonCreator
    @lombok.Builder(builderClassName = "Builder", toBuilder = true)
    public PermissionActionImpl(Action action, String principal, PermissionPrincipalType principalType) {
        this.action = ArgUtils.requireNonNull(action, "action is required");
        this.principal = ArgUtils.requireNonBlank(principal, "principal is required");
        this.principalType = ArgUtils.requireNonNull(principalType, "principal type is required");
        // Built after the checks, so no part is null; for example, group "readers" with action
        // READ gives "readers(GROUP):READ".
        this.id = principal + "(" + principalType.name() + "):" + action;
    }

    @Override
    public String toString() {
        // Uses the derived id as the text form, so it carries all three fields.
        return id;
    }

    /**
     * @return A {@link Builder} initialized with the action, principal and principal type of the given object
     */
    public static Builder buildFrom(PermissionAction permissionAction) {
        Builder builder = PermissionActionImpl.builder()
                .action(permissionAction.getAction());
        // Switching on the type routes the principal through user() or group(), the only public
        // ways to set it; any principal type other than USER or GROUP throws
        // IllegalArgumentException.
        switch (permissionAction.getPrincipalType()) {
            case USER:
                builder.user(permissionAction.getPrincipal());
                break;
            case GROUP:
                builder.group(permissionAction.getPrincipal());
                break;
            default:
                throw new IllegalArgumentException("Unexpected principal type: " + permissionAction.getPrincipalType());
        }

        return builder;
    }

    public static class Builder {

        /**
         * Made private so callers can't set principal and principalType apart; Lombok keeps a
         * builder method that already exists instead of generating a public one.
         */
        @SuppressWarnings("unused")  // override auto-generation
        private Builder principal(String principal) {
            this.principal = principal;
            return this;
        }

        @SuppressWarnings("unused")  // override auto-generation
        private Builder principalType(PermissionPrincipalType principalType) {
            this.principalType = principalType;
            return this;
        }

        /**
         * Sets both principal & principal type
         */
        @Nonnull
        public Builder user(@Nonnull String username) {
            // Setting both fields at once keeps the pair consistent; a blank name is still
            // rejected by the constructor when build() runs.
            this.principal = username;
            this.principalType = PermissionPrincipalType.USER;
            return this;
        }

        /**
         * Sets both principal & principal type
         */
        @Nonnull
        public Builder group(@Nonnull String name) {
            this.principal = name;
            this.principalType = PermissionPrincipalType.GROUP;
            return this;
        }
    }
}
