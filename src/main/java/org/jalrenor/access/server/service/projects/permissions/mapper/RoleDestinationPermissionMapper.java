/*
 * Translates destination role actions into generic Action values for ResourceType.DESTINATION.
 * Only distribute and delete are handled, the default methods return that set and its bit mask,
 * and the implementing Spring component supplies fromRoleAction.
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
public interface RoleDestinationPermissionMapper extends RolePermissionMapper {

    /**
     * This set is what getRoleActions returns and the source of APPLICABLE_MASK.
     */
    Set<RoleActions> actions = Set.of(
            RoleActions.DISTRIBUTE_DESTINATION, // Only for destinations
            RoleActions.DELETE_DESTINATION); // Only for destinations

    /**
     * Sets two bits, one at each action's getBitPosition; the or combiner only matters for
     * parallel streams.
     */
    BitSet APPLICABLE_MASK = actions.stream()
            .collect(
                    BitSet::new,
                    (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
                    BitSet::or);

    @Override
    @ValueMappings({
            // Everything else, including read and create actions of other resource types, maps to
            // null.
            @ValueMapping(source = "DISTRIBUTE_DESTINATION", target = "DISTRIBUTE"), // Only for destinations
            @ValueMapping(source = "DELETE_DESTINATION", target = "DELETE"), // Only for destinations
            @ValueMapping(source = MappingConstants.ANY_UNMAPPED, target = MappingConstants.NULL),
    })
    Action fromRoleAction(RoleActions roleActions);

    @Override
    default ResourceType getResourceType() {
        return ResourceType.DESTINATION;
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
