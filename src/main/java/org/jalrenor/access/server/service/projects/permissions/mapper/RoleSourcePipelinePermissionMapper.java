/*
 * Maps project role permissions onto pipeline source resources. Read, trigger and manage role
 * actions form the action set and its bitmask and map to READ, TRIGGER and MANAGE.
 * RolePermissionMapper's defaults use them to test a role's bitmask and build its v2 actions.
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
public interface RoleSourcePipelinePermissionMapper extends RolePermissionMapper {

  /**
   * Set.of throws on a duplicate, so adding an action twice fails when the interface is
   * initialized.
   */
  Set<RoleActions> actions = Set.of(RoleActions.READ_SOURCES_PIPELINE, RoleActions.TRIGGER_PIPELINE, RoleActions.MANAGE_SOURCES_PIPELINE);

  /**
   * This is a shared mutable constant returned by getApplicableMask; isRoleActionAppropriate
   * clones it before intersecting, so it stays unchanged.
   */
  BitSet APPLICABLE_MASK = actions.stream().collect(
      BitSet::new,
      (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
      BitSet::or
  );

  @Override
  @ValueMappings({
      @ValueMapping(source = "READ_SOURCES_PIPELINE", target = "READ"),
      @ValueMapping(source = "TRIGGER_PIPELINE", target = "TRIGGER"),
      @ValueMapping(source = "MANAGE_SOURCES_PIPELINE", target = "MANAGE"),
      @ValueMapping(target = MappingConstants.NULL, source = MappingConstants.ANY_UNMAPPED)
  })
  Action fromRoleAction(RoleActions roleActions);

  @Override
  default ResourceType getResourceType() {
    return ResourceType.PIPELINE_SOURCE;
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
