/*
 * Maps project role permissions onto pipeline node pool resources. The read and manage pool role
 * actions define the action set and its bitmask and map to READ and MANAGE. RolePermissionMapper's
 * defaults use them to decide whether a role concerns node pools and which v2 actions it grants.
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

@Mapper(componentModel = "spring", config = AccessCentralMapperConfig.class)
public interface RoleNodePoolPipelinePermissionMapper extends RolePermissionMapper {

  Set<RoleActions> actions = Set.of(RoleActions.READ_POOLS_PIPELINE, RoleActions.MANAGE_POOLS_PIPELINE);

  /**
   * Built once when the interface initializes and returned as-is by getApplicableMask, so
   * modifying the returned BitSet would change it for every caller.
   */
  BitSet APPLICABLE_MASK = actions.stream().collect(
      BitSet::new,
      (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
      BitSet::or
  );

  @Override
  @ValueMappings({
      // Role actions not listed here map to null.
      @ValueMapping(source = "READ_POOLS_PIPELINE", target = "READ"),
      @ValueMapping(source = "MANAGE_POOLS_PIPELINE", target = "MANAGE"),
      @ValueMapping(target = MappingConstants.NULL, source = MappingConstants.ANY_UNMAPPED)
  })
  Action fromRoleAction(RoleActions roleActions);

  @Override
  default ResourceType getResourceType() {
    return ResourceType.PIPELINE_NODE_POOL;
  }

  @Override
  default BitSet getApplicableMask() {
    return APPLICABLE_MASK;
  }

  @Override
  default Set<RoleActions> getRoleActions() {
    return actions;
  }

}
