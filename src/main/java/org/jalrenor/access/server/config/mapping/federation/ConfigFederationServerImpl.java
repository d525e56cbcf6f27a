/*
 * Describes one outbound federation server: its name, its URL, the set of entity types to sync,
 * nested permission and group filter objects, and two flags. Fields stay null until a setter runs,
 * and getters turn null into defaults: an empty string for name and URL, true for active, and
 * false for forceOverride. The entity-type getter is the exception and can return null. Name and
 * URL setters reject blank values through requireNonBlank. The flag setters store the default when
 * given null. For the generated diff function, name is marked as the key and the entity-type set
 * as atomic.
 */
package org.jalrenor.access.server.config.mapping.federation;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.federation.ConfigFederationServer;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigFederationServer;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigGroupsFilters;
import org.jalrenor.access.server.config.mutable.federation.MutableConfigPermissionFilters;
import org.jalrenor.access.server.service.communication.federation.FederationEntityType;
import org.jalrenor.common.config.diff.DiffAtomic;
import org.jalrenor.common.config.diff.DiffKey;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

import static org.jalrenor.common.ArgUtils.requireNonBlank;

@GenerateDiffFunction
@EqualsAndHashCode(callSuper = false)
public class ConfigFederationServerImpl extends ConfigImplBase<ConfigFederationServer> implements MutableConfigFederationServer {
    static final String FIELD_NAME_PREFIX = "federation.outbound.servers.";

    @DiffKey
    private String name;
    private String url;

    @DiffAtomic
    private ImmutableSet<FederationEntityType> entityTypesToSync;

    /**
     * Both filter objects are final and created with this object. Their getters therefore never
     * return null, and callers change the filters in place because no setters exist.
     */
    private final ConfigPermissionFiltersImpl permissionFilters = new ConfigPermissionFiltersImpl();
    private final ConfigGroupsFiltersImpl groupFilters = new ConfigGroupsFiltersImpl();

    private Boolean active;
    private Boolean forceOverride;

    @Override
    public String getName() {
        // For example, if setName was never called, this returns "" rather than null.
        return Optional.ofNullable(name).orElse("");
    }

    public String getUrl() {
        return Optional.ofNullable(url).orElse("");
    }

    @Override
    public ImmutableSet<FederationEntityType> getEntityTypesToSync() {
        return entityTypesToSync;
    }

    @Override
    public MutableConfigPermissionFilters getPermissionFilters() {
        return permissionFilters;
    }

    public boolean getActive() {
        return Optional.ofNullable(active).orElse(true);
    }

    public boolean getForceOverride() {
        return Optional.ofNullable(forceOverride).orElse(false);
    }

    @Override
    public MutableConfigGroupsFilters getGroupFilters() {
        return groupFilters;
    }

    public void setName(String name) {
        this.name = requireNonBlank(name, FIELD_NAME_PREFIX + "name");
    }

    public void setUrl(String url) {
        this.url = requireNonBlank(url, FIELD_NAME_PREFIX + "url");
    }

    public void setEntityTypesToSync(Set<FederationEntityType> types) {
        // Copying into an ImmutableSet means later changes to the caller's set do not reach this
        // object; Guava's copyOf throws on null elements. A null argument is stored as null, which
        // the getter then returns.
        this.entityTypesToSync = Optional.ofNullable(types).map(ImmutableSet::copyOf).orElse(null);
    }

    public void setActive(Boolean active) {
        // Storing true for null keeps an explicit null and a never-called setter reading the same
        // through getActive.
        this.active = Optional.ofNullable(active).orElse(true);
    }

    public void setForceOverride(Boolean forceOverride) {
        // Null becomes false, matching the default that getForceOverride uses for an unset field.
        this.forceOverride = Optional.ofNullable(forceOverride).orElse(false);
    }
}
