/*
 * Translates application role actions into generic Action values for ResourceType.APPLICATION and
 * exposes the handled set and its bit mask through default methods. The Spring component
 * implementing it supplies fromRoleAction.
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
public interface RoleApplicationPermissionMapper extends RolePermissionMapper {
    /**
     * Four actions. This set is both what getRoleActions returns and the source of
     * APPLICABLE_MASK, so adding an action here also adds its bit.
     */
    Set<RoleActions> actions = Set.of(
            RoleActions.READ_APPLICATION,
            RoleActions.CREATE_APPLICATION,
            RoleActions.DELETE_APPLICATION,
            RoleActions.BIND_APPLICATION);

    /**
     * Sets one bit per action at getBitPosition; BitSet::or merges partial results in parallel
     * streams.
     */
    BitSet APPLICABLE_MASK = actions.stream()
            .collect(
                    BitSet::new,
                    (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
                    BitSet::or);

    @Override
    @ValueMappings({
            // BIND_APPLICATION maps to DISTRIBUTE, and every unlisted role action maps to null.
            @ValueMapping(source = "READ_APPLICATION", target = "READ"),
            @ValueMapping(source = "CREATE_APPLICATION", target = "DEPLOY"),
            @ValueMapping(source = "DELETE_APPLICATION", target = "DELETE"),
            @ValueMapping(source = "BIND_APPLICATION", target = "DISTRIBUTE"),
            @ValueMapping(source = MappingConstants.ANY_UNMAPPED, target = MappingConstants.NULL),
    })
    Action fromRoleAction(RoleActions roleActions);

    @Override
    default ResourceType getResourceType() {
        return ResourceType.APPLICATION;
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
