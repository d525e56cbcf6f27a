package org.jalrenor.access.server.service.communication.federation;

import com.google.common.collect.ImmutableSet;

import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.environments.EnvironmentModel;
import org.jalrenor.access.server.service.lifecycles.LifecycleModel;
import org.jalrenor.access.server.service.projects.ProjectMembershipModel;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.jalrenor.access.server.service.projects.ProjectResourceModel;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * The kinds of entity that federation carries. The names are the configuration names and match
 * {@link org.jalrenor.access.server.service.security.SecurityEntityType}. Incoming batches are
 * applied in ascending order, so an entity's dependencies come before it (groups before the users
 * in them, users and groups before permissions and tokens, projects before their roles and
 * members).
 */
public enum FederationEntityType {
    configuration(0, null),
    groups(1, GroupImpl.class),
    users(2, UserImpl.class),
    permissions(3, PermissionImpl.class),
    tokens(4, TokenImpl.class),
    projects(5, ProjectModel.class),
    environments(6, EnvironmentModel.class),
    roles(7, RoleModel.class),
    projectUsers(8, ProjectMembershipModel.class),
    projectGroups(9, ProjectMembershipModel.class),
    projectResources(10, ProjectResourceModel.class),
    lifecycles(11, LifecycleModel.class);

    /**
     * Federated unless turned off per server; other types only when listed as experimental.
     */
    public static final ImmutableSet<FederationEntityType> supportedEntityTypes =
            ImmutableSet.of(users, groups, permissions, tokens);

    /**
     * Types that exist only with projects v2.
     */
    public static final ImmutableSet<FederationEntityType> projectEntityTypes =
            ImmutableSet.of(projects, environments, roles, projectUsers, projectGroups, projectResources, lifecycles);

    private final int order;
    private final Class<? extends SecurityEntity> entityClass;

    FederationEntityType(int order, Class<? extends SecurityEntity> entityClass) {
        this.order = order;
        this.entityClass = entityClass;
    }

    public String getConfigName() {
        return name();
    }

    public int getOrder() {
        return order;
    }

    /**
     * Whether a server configured to sync this type gets changes of the given type: its own, and
     * for projects those of everything that belongs to projects.
     */
    public boolean isFederationSupported(FederationEntityType type) {
        return this == type || (this == projects && projectEntityTypes.contains(type));
    }

    /**
     * The class the data of a change of this type is read into, or null for a type that carries no
     * entity.
     */
    public Class<? extends SecurityEntity> getEntityClass() {
        return entityClass;
    }
}
