/*
 * Translates build role actions into generic Action values for ResourceType.BUILD. Default methods
 * return the five handled actions and a bit mask built from their bit positions, and
 * fromRoleAction is supplied by the implementing class.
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
public interface RoleBuildPermissionMapper extends RolePermissionMapper {

    /**
     * Five actions; getRoleActions returns this immutable set itself, and APPLICABLE_MASK is
     * derived from it.
     */
    Set<RoleActions> actions = Set.of(
            RoleActions.READ_BUILD,
            RoleActions.ANNOTATE_BUILD,
            RoleActions.DEPLOY_BUILD,
            RoleActions.DELETE_BUILD,
            RoleActions.MANAGE_XRAY_MD_BUILD);

    /**
     * Collects into one BitSet with a bit set at each action's getBitPosition; BitSet::or combines
     * partial sets in parallel runs.
     */
    BitSet APPLICABLE_MASK = actions.stream()
            .collect(
                    BitSet::new,
                    (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
                    BitSet::or
            );

    @Override
    @ValueMappings({
            // Each source maps to the Action named without its _BUILD suffix, and unlisted role
            // actions map to null.
            @ValueMapping(source = "READ_BUILD", target = "READ"),
            @ValueMapping(source = "ANNOTATE_BUILD", target = "ANNOTATE"),
            @ValueMapping(source = "DEPLOY_BUILD", target = "DEPLOY"),
            @ValueMapping(source = "DELETE_BUILD", target = "DELETE"),
            @ValueMapping(source = "MANAGE_XRAY_MD_BUILD", target = "MANAGE_XRAY_MD"),
            @ValueMapping(source = MappingConstants.ANY_UNMAPPED, target = MappingConstants.NULL),
    })
    Action fromRoleAction( RoleActions roleActions );

    @Override
    default ResourceType getResourceType() {
        return ResourceType.BUILD;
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
