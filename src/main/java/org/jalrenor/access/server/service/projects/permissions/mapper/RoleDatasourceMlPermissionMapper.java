/*
 * Translates ML datasource role actions into generic Action values for ResourceType.ML_DATASOURCE.
 * Default methods return the three handled actions and their bit mask, and the implementing Spring
 * component supplies fromRoleAction.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import java.util.BitSet;
import java.util.Set;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.mapstruct.Mapper;
import org.mapstruct.MappingConstants;
import org.mapstruct.ValueMapping;
import org.mapstruct.ValueMappings;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface RoleDatasourceMlPermissionMapper extends RolePermissionMapper {
    /**
     * Interface field, so implicitly public static final; Set.of makes it immutable.
     */
    Set<RoleActions> actions = Set.of(
            RoleActions.READ_DATASOURCE_ML,
            RoleActions.CREATE_DATASOURCE_ML,
            RoleActions.DELETE_DATASOURCE_ML);

    /**
     * Sets a bit at each action's getBitPosition; with three actions at distinct positions, the
     * mask has three bits set.
     */
    BitSet APPLICABLE_MASK = actions.stream()
            .collect(
                    BitSet::new,
                    (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
                    BitSet::or
            );

    @Override
    @ValueMappings({
            // Create maps to DEPLOY, and any unlisted role action maps to null.
            @ValueMapping(source = "READ_DATASOURCE_ML", target = "READ"),
            @ValueMapping(source = "CREATE_DATASOURCE_ML", target = "DEPLOY"),
            @ValueMapping(source = "DELETE_DATASOURCE_ML", target = "DELETE"),
            @ValueMapping(source = MappingConstants.ANY_UNMAPPED, target = MappingConstants.NULL)})
    Action fromRoleAction( RoleActions roleActions );

    @Override
    default ResourceType getResourceType() {
        return ResourceType.ML_DATASOURCE;
    }

    @Override
    default BitSet getApplicableMask() {
        return APPLICABLE_MASK;
    }

    @Override
    default Set<RoleActions> getRoleActions(){
        return actions;
    }
}
