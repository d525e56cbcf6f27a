/*
 * Maps project role permissions onto ML runtime environment resources. A single manage role action
 * forms the action set and a one-bit mask, and it maps to DEPLOY. RolePermissionMapper's defaults
 * use them to test a role and produce its v2 actions.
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
public interface RoleRuntimeEnvMlPermissionMapper extends RolePermissionMapper {

  Set<RoleActions> actions = Set.of(RoleActions.MANAGE_RUNTIME_ENV_ML);

  /**
   * With one action the mask holds a single bit, so isRoleActionAppropriate is true exactly when
   * that bit is set in the role.
   */
  BitSet APPLICABLE_MASK = actions.stream().collect(
      BitSet::new,
      (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
      BitSet::or
  );

  @Override
  @ValueMappings({
      @ValueMapping(source = "MANAGE_RUNTIME_ENV_ML", target = "DEPLOY"),
      @ValueMapping(target = MappingConstants.NULL, source = MappingConstants.ANY_UNMAPPED)
  })
  Action fromRoleAction(RoleActions roleActions);

  @Override
  default ResourceType getResourceType() {
    return ResourceType.ML_RUNTIME_ENV;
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
