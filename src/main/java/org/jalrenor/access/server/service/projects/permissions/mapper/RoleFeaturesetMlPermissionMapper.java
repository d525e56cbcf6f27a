/*
 * Maps project role permissions onto ML featureset resources. Three featureset role actions form
 * both the action set and a bitmask of their bit positions, and fromRoleAction turns each one into
 * a generic Action. RolePermissionMapper's defaults use the mask to test a role and use the set to
 * build v2 actions.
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
public interface RoleFeaturesetMlPermissionMapper extends RolePermissionMapper {

  /**
   * Set.of rejects duplicates, so listing an action twice fails when the interface is initialized.
   */
  Set<RoleActions> actions = Set.of(RoleActions.READ_FEATURESET_ML, RoleActions.CREATE_FEATURESET_ML, RoleActions.DELETE_FEATURESET_ML);

  /**
   * This reads actions while initializing, so it has to stay declared after it.
   */
  BitSet APPLICABLE_MASK = actions.stream().collect(
      BitSet::new,
      (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
      BitSet::or
  );

  @Override
  @ValueMappings({
      @ValueMapping(source = "READ_FEATURESET_ML", target = "READ"),
      @ValueMapping(source = "CREATE_FEATURESET_ML", target = "DEPLOY"),
      @ValueMapping(source = "DELETE_FEATURESET_ML", target = "DELETE"),
      @ValueMapping(target = MappingConstants.NULL, source = MappingConstants.ANY_UNMAPPED)
  })
  Action fromRoleAction(RoleActions roleActions);

  @Override
  default ResourceType getResourceType() {
    return ResourceType.ML_FEATURESET;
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
