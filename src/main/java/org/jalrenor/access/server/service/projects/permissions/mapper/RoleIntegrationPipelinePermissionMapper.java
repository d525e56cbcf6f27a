/*
 * Maps project role permissions onto pipeline integration resources. The read and manage
 * integration role actions form the action set and its bitmask and map to READ and MANAGE; any
 * other role action maps to null. RolePermissionMapper's defaults combine these to check a role
 * and build its v2 actions.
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
public interface RoleIntegrationPipelinePermissionMapper extends RolePermissionMapper {

  Set<RoleActions> actions = Set.of(RoleActions.READ_INTEGRATIONS_PIPELINE, RoleActions.MANAGE_INTEGRATIONS_PIPELINE);

  /**
   * Sets one bit per action at its bit position. isRoleActionAppropriate clones this before
   * intersecting, which leaves the shared mask intact.
   */
  BitSet APPLICABLE_MASK = actions.stream().collect(
      BitSet::new,
      (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
      BitSet::or
  );

  @Override
  @ValueMappings({
      // An action added to the set without a mapping here falls under ANY_UNMAPPED and contributes
      // nothing to fromRoleMask.
      @ValueMapping(source = "READ_INTEGRATIONS_PIPELINE", target = "READ"),
      @ValueMapping(source = "MANAGE_INTEGRATIONS_PIPELINE", target = "MANAGE"),
      @ValueMapping(target = MappingConstants.NULL, source = MappingConstants.ANY_UNMAPPED)
  })
  Action fromRoleAction(RoleActions roleActions);

  @Override
  default ResourceType getResourceType() {
    return ResourceType.PIPELINE_INTEGRATION;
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
