/*
 * Holds the switches for the v2 project-entity model: which entity types are enabled, whether only
 * v2 is used, client options, an internal flag and a flag that confirms turning v2-only off. Every
 * field is null until set, and each getter substitutes a default; only the internal flag defaults
 * to true. The entity list is checked against a fixed allowed list whenever it is set.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.List;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigV2;
import org.jalrenor.access.server.config.mutable.MutableConfigV2;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

import static java.util.Optional.ofNullable;
import static org.jalrenor.common.ConfigArgUtils.requireSatisfies;

@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigV2Impl extends ConfigImplBase<ConfigV2> implements MutableConfigV2 {

    private static final List<String> ALLOWED_ENTITIES =
            List.of("projects", "environments", "roles", "project_environments",
                    "project_roles", "project_groups", "project_users", "project_resources", "permissions");

    /**
     * A subset of the allowed list that leaves out projects, project_resources and permissions.
     */
    private static final List<String> DEFAULT_ENTITIES =
            List.of("environments", "roles", "project_environments", "project_roles", "project_groups", "project_users");

    private List<String> enabledEntities;
    private Boolean v2Only;
    private Boolean clientEnabled;
    private Boolean v2Internal;
    private Boolean clientShareWithAllEnabled;
    private Boolean forceDisableV2Only;

    @Override
    public List<String> getEnabledEntities() {
        return ofNullable(enabledEntities).orElse(DEFAULT_ENTITIES);
    }

    @Override
    public Boolean getV2Only() {
        // Declared as a boxed Boolean but never returns null, since the fallback is false.
        return ofNullable(v2Only).orElse(false);
    }

    public void setEnabledEntities(List<String> enabledEntities) {
        // Null clears the setting so the getter returns the defaults again. Otherwise duplicates
        // are dropped, keeping first-occurrence order, and every remaining name must be in
        // ALLOWED_ENTITIES: ["roles", "roles", "projects"] is stored as ["roles", "projects"],
        // while ["roles", "teams"] fails the check. The error message shows the list as passed in,
        // duplicates included.
        this.enabledEntities = enabledEntities == null ? null : requireSatisfies(ALLOWED_ENTITIES::containsAll,
                    enabledEntities.stream().distinct().toList(), String.format("Unrecognized project entities."
                            + " allowed: %s, requested: %s", ALLOWED_ENTITIES, enabledEntities));
    }

    public void setV2Only(boolean isV2only) {
        this.v2Only = isV2only;
    }

    @Override
    public boolean getClientEnabled() {
        return ofNullable(clientEnabled).orElse(false);
    }

    public void setClientEnabled(boolean clientEnabled) {
        this.clientEnabled = clientEnabled;
    }

    public void setV2Internal(boolean v2Internal) {
        this.v2Internal = v2Internal;
    }

    @Override
    public boolean getV2Internal() {
        // The only flag here whose unset value reads as true.
        return ofNullable(v2Internal).orElse(true);
    }

    public void setClientShareWithAllEnabled(boolean clientShareWithAllEnabled) {
        this.clientShareWithAllEnabled = clientShareWithAllEnabled;
    }

    @Override
    public boolean getClientShareWithAllEnabled() {
        return ofNullable(clientShareWithAllEnabled).orElse(false);
    }

    /**
     * Set by an operator in the same patch that turns v2-only off, to confirm it.
     */
    @Override
    public boolean getForceDisableV2Only() {
        return ofNullable(forceDisableV2Only).orElse(false);
    }

    /**
     * Takes a boxed Boolean, so passing null resets the field to unset and the getter then reads
     * false.
     */
    public void setForceDisableV2Only(Boolean forceDisableV2Only) {
        this.forceDisableV2Only = forceDisableV2Only;
    }
}
