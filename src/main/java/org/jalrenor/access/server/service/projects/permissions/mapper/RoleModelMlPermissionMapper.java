/*
 * Maps project role permissions onto ML model resources. Three model role actions make up the
 * action set and, through their bit positions, the applicable mask; they map to READ, DEPLOY and
 * DELETE. The shared defaults in RolePermissionMapper use these to check and translate a role's
 * bitmask.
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
public interface RoleModelMlPermissionMapper extends RolePermissionMapper {

  Set<RoleActions> actions = Set.of(RoleActions.READ_MODEL_ML, RoleActions.CREATE_MODEL_ML, RoleActions.DELETE_MODEL_ML);

  /**
   * Each action sets its own bit, so two actions at positions 1 and 3 give a mask with exactly
   * those bits.
   */
  BitSet APPLICABLE_MASK = actions.stream().collect(
      BitSet::new,
      (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
      BitSet::or
  );

  @Override
  @ValueMappings({
      // Creating a model is expressed as DEPLOY.
      @ValueMapping(source = "READ_MODEL_ML", target = "READ"),
      @ValueMapping(source = "CREATE_MODEL_ML", target = "DEPLOY"),
      @ValueMapping(source = "DELETE_MODEL_ML", target = "DELETE"),
      @ValueMapping(target = MappingConstants.NULL, source = MappingConstants.ANY_UNMAPPED)
  })
  Action fromRoleAction(RoleActions roleActions);

  @Override
  default ResourceType getResourceType() {
    return ResourceType.ML_MODEL;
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
