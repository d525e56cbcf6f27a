/*
 * Converts roles between model and entity form, and project records into their lite view, by
 * copying fields one at a time into builders. Each public method returns null for null input and
 * copies most reference fields only when non-null. Role conversions pass the list of environment
 * actions to a protected helper. The helper converts each element through the single
 * environment-role methods and returns a new ArrayList in the same order. The project-key variant
 * also stamps the key on the top-level role.
 */
package org.jalrenor.access.server.service.db.mappers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jalrenor.access.server.db.entity.DbProject;
import org.jalrenor.access.server.model.RoleModel;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.EnvironmentRoleModel;
import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.springframework.stereotype.Component;

/**
 * Holds no fields, so one instance serves every caller.
 */
@Component
public class RolesMapperImpl implements RolesMapper {

    @Override
    public RoleEntity toEntity(RoleModel roleModel) {
        if ( roleModel == null ) {
            return null;
        }

        RoleEntity.RoleEntityBuilder roleEntity = RoleEntity.builder();

        if ( roleModel.getName() != null ) {
            roleEntity.name( roleModel.getName() );
        }
        if ( roleModel.getDescription() != null ) {
            roleEntity.description( roleModel.getDescription() );
        }
        if ( roleModel.getType() != null ) {
            roleEntity.type( roleModel.getType() );
        }
        // A null action list gives null and leaves the builder untouched. An empty list gives an
        // empty collection, which is still set.
        Collection<? extends EnvironmentRoleEntity> collection = environmentRoleModelListToEnvironmentRoleEntityCollection( roleModel.getEnvironmentActions() );
        if ( collection != null ) {
            roleEntity.environmentActions( collection );
        }
        // mask, created and modified are copied without null checks in this direction.
        roleEntity.mask( roleModel.getMask() );
        if ( roleModel.getBitSetActions() != null ) {
            roleEntity.bitSetActions( roleModel.getBitSetActions() );
        }
        roleEntity.created( roleModel.getCreated() );
        roleEntity.modified( roleModel.getModified() );

        return roleEntity.build();
    }

    @Override
    public RoleModel toModel(RoleEntity roleEntity) {
        if ( roleEntity == null ) {
            return null;
        }

        RoleModel.RoleModelBuilder roleModel = RoleModel.builder();

        if ( roleEntity.getName() != null ) {
            roleModel.name( roleEntity.getName() );
        }
        if ( roleEntity.getDescription() != null ) {
            roleModel.description( roleEntity.getDescription() );
        }
        if ( roleEntity.getType() != null ) {
            roleModel.type( roleEntity.getType() );
        }
        // Each element goes through toModel(EnvironmentRoleEntity), which turns the entity's id
        // into the model's key.
        Collection<? extends EnvironmentRoleModel> collection = environmentRoleEntityListToEnvironmentRoleModelCollection( roleEntity.getEnvironmentActions() );
        if ( collection != null ) {
            roleModel.environmentActions( collection );
        }
        roleModel.mask( roleEntity.getMask() );
        if ( roleEntity.getBitSetActions() != null ) {
            roleModel.bitSetActions( roleEntity.getBitSetActions() );
        }
        // When the entity has no timestamps, the model's timestamps stay at the builder's default.
        if ( roleEntity.getCreated() != null ) {
            roleModel.created( roleEntity.getCreated() );
        }
        if ( roleEntity.getModified() != null ) {
            roleModel.modified( roleEntity.getModified() );
        }

        return roleModel.build();
    }

    @Override
    public RoleModel toModel(RoleEntity roleEntity, String projectKey) {
        if ( roleEntity == null ) {
            return null;
        }

        RoleModel.RoleModelBuilder roleModel = RoleModel.builder();

        if ( roleEntity.getName() != null ) {
            roleModel.name( roleEntity.getName() );
        }
        if ( roleEntity.getDescription() != null ) {
            roleModel.description( roleEntity.getDescription() );
        }
        if ( roleEntity.getType() != null ) {
            roleModel.type( roleEntity.getType() );
        }
        // Elements are converted the same way as in the single-argument toModel. Only the role
        // itself receives the project key.
        Collection<? extends EnvironmentRoleModel> collection = environmentRoleEntityListToEnvironmentRoleModelCollection1( roleEntity.getEnvironmentActions(), projectKey );
        if ( collection != null ) {
            roleModel.environmentActions( collection );
        }
        roleModel.mask( roleEntity.getMask() );
        if ( roleEntity.getBitSetActions() != null ) {
            roleModel.bitSetActions( roleEntity.getBitSetActions() );
        }
        if ( roleEntity.getCreated() != null ) {
            roleModel.created( roleEntity.getCreated() );
        }
        if ( roleEntity.getModified() != null ) {
            roleModel.modified( roleEntity.getModified() );
        }
        // Set last and without a null check, so a null projectKey is written as null.
        roleModel.projectKey( projectKey );

        return roleModel.build();
    }

    @Override
    public EnvironmentRoleModel toModel(EnvironmentRoleEntity environmentRoleEntity) {
        if ( environmentRoleEntity == null ) {
            return null;
        }

        EnvironmentRoleModel.EnvironmentRoleModelBuilder environmentRoleModel = EnvironmentRoleModel.builder();

        // id becomes key. mask is always copied, while key, name and bit set are copied only when
        // present.
        if ( environmentRoleEntity.getId() != null ) {
            environmentRoleModel.key( environmentRoleEntity.getId() );
        }
        if ( environmentRoleEntity.getName() != null ) {
            environmentRoleModel.name( environmentRoleEntity.getName() );
        }
        environmentRoleModel.mask( environmentRoleEntity.getMask() );
        if ( environmentRoleEntity.getBitSetActions() != null ) {
            environmentRoleModel.bitSetActions( environmentRoleEntity.getBitSetActions() );
        }

        return environmentRoleModel.build();
    }

    @Override
    public EnvironmentRoleEntity toEntity(EnvironmentRoleModel environmentRoleModel) {
        if ( environmentRoleModel == null ) {
            return null;
        }

        EnvironmentRoleEntity.EnvironmentRoleEntityBuilder environmentRoleEntity = EnvironmentRoleEntity.builder();

        // The reverse of the method above: key becomes id, with the same null checks.
        if ( environmentRoleModel.getKey() != null ) {
            environmentRoleEntity.id( environmentRoleModel.getKey() );
        }
        if ( environmentRoleModel.getName() != null ) {
            environmentRoleEntity.name( environmentRoleModel.getName() );
        }
        environmentRoleEntity.mask( environmentRoleModel.getMask() );
        if ( environmentRoleModel.getBitSetActions() != null ) {
            environmentRoleEntity.bitSetActions( environmentRoleModel.getBitSetActions() );
        }

        return environmentRoleEntity.build();
    }

    @Override
    public ProjectLiteModal toLiteModel(DbProject dbProject) {
        if ( dbProject == null ) {
            return null;
        }

        ProjectLiteModal.ProjectLiteModalBuilder projectLiteModal = ProjectLiteModal.builder();

        // Only name and projectKey are carried over. Every other project field is dropped.
        if ( dbProject.name() != null ) {
            projectLiteModal.name( dbProject.name() );
        }
        if ( dbProject.projectKey() != null ) {
            projectLiteModal.projectKey( dbProject.projectKey() );
        }

        return projectLiteModal.build();
    }

    /**
     * Example: a list of three models gives an ArrayList sized for three, holding three entities
     * in the same order. A null element becomes a null entry, because toEntity returns null for
     * it.
     */
    protected Collection<EnvironmentRoleEntity> environmentRoleModelListToEnvironmentRoleEntityCollection(List<EnvironmentRoleModel> list) {
        if ( list == null ) {
            return null;
        }

        Collection<EnvironmentRoleEntity> collection = new ArrayList<EnvironmentRoleEntity>( list.size() );
        for ( EnvironmentRoleModel environmentRoleModel : list ) {
            collection.add( toEntity( environmentRoleModel ) );
        }

        return collection;
    }

    /**
     * The same pattern in the other direction, converting element by element through
     * toModel(EnvironmentRoleEntity).
     */
    protected Collection<EnvironmentRoleModel> environmentRoleEntityListToEnvironmentRoleModelCollection(List<EnvironmentRoleEntity> list) {
        if ( list == null ) {
            return null;
        }

        Collection<EnvironmentRoleModel> collection = new ArrayList<EnvironmentRoleModel>( list.size() );
        for ( EnvironmentRoleEntity environmentRoleEntity : list ) {
            collection.add( toModel( environmentRoleEntity ) );
        }

        return collection;
    }

    /**
     * Called by the project-key variant of toModel. Elements are converted exactly as in the
     * helper above, keeping order and count.
     */
    protected Collection<EnvironmentRoleModel> environmentRoleEntityListToEnvironmentRoleModelCollection1(List<EnvironmentRoleEntity> list, String projectKey) {
        if ( list == null ) {
            return null;
        }

        Collection<EnvironmentRoleModel> collection = new ArrayList<EnvironmentRoleModel>( list.size() );
        for ( EnvironmentRoleEntity environmentRoleEntity : list ) {
            collection.add( toModel( environmentRoleEntity ) );
        }

        return collection;
    }
}
