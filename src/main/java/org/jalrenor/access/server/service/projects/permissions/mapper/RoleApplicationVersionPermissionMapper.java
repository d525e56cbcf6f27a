/*
 * Translates application version role actions into generic Action values for
 * ResourceType.APPLICATION_VERSION. Default methods return the six handled actions and a bit mask
 * with one bit per action position, and the implementing Spring component supplies fromRoleAction.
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
public interface RoleApplicationVersionPermissionMapper extends RolePermissionMapper {
    /**
     * Six actions, shared by getRoleActions and the mask below; Set.of rejects duplicates and
     * nulls when the interface is initialized.
     */
    Set<RoleActions> actions = Set.of(
            RoleActions.READ_APPLICATION_VERSION,
            RoleActions.CREATE_APPLICATION_VERSION,
            RoleActions.DELETE_APPLICATION_VERSION,
            RoleActions.PROMOTE_APPLICATION_VERSION,
            RoleActions.RELEASE_APPLICATION_VERSION,
            RoleActions.ANNOTATE_APPLICATION_VERSION);

    /**
     * Each action sets the bit at its getBitPosition, cast to int for BitSet.set.
     */
    BitSet APPLICABLE_MASK = actions.stream()
            .collect(
                    BitSet::new,
                    (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
                    BitSet::or);

    @Override
    @ValueMappings({
            // PROMOTE and RELEASE both map to DISTRIBUTE, so the result cannot tell those two
            // apart; unlisted role actions map to null.
            @ValueMapping(source = "READ_APPLICATION_VERSION", target = "READ"),
            @ValueMapping(source = "CREATE_APPLICATION_VERSION", target = "DEPLOY"),
            @ValueMapping(source = "ANNOTATE_APPLICATION_VERSION", target = "ANNOTATE"),
            @ValueMapping(source = "DELETE_APPLICATION_VERSION", target = "DELETE"),
            @ValueMapping(source = "PROMOTE_APPLICATION_VERSION", target = "DISTRIBUTE"),
            @ValueMapping(source = "RELEASE_APPLICATION_VERSION", target = "DISTRIBUTE"),
            @ValueMapping(source = MappingConstants.ANY_UNMAPPED, target = MappingConstants.NULL),
    })
    Action fromRoleAction(RoleActions roleActions);

    @Override
    default ResourceType getResourceType() {
        return ResourceType.APPLICATION_VERSION;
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
