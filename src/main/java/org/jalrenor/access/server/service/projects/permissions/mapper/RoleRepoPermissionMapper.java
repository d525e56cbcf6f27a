/*
 * Maps project role permissions onto repository resources. Five repository role actions define the
 * action set and its bitmask and map to READ, ANNOTATE, DEPLOY, DELETE and MANAGE_XRAY_MD.
 * RolePermissionMapper's defaults use these to test a role's bitmask and derive its v2 actions.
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
public interface RoleRepoPermissionMapper extends RolePermissionMapper {

  /**
   * Set.of throws on duplicates, so each action may be listed only once.
   */
  Set<RoleActions> actions = Set.of(RoleActions.READ_REPOSITORY, RoleActions.ANNOTATE_REPOSITORY, RoleActions.DEPLOY_CACHE_REPOSITORY, RoleActions.DELETE_OVERWRITE_REPOSITORY, RoleActions.MANAGE_XRAY_MD_REPOSITORY);

  /**
   * In isRoleActionAppropriate, a role whose bitmask shares any bit with this mask counts as
   * touching repositories.
   */
  BitSet APPLICABLE_MASK = actions.stream().collect(
      BitSet::new,
      (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
      BitSet::or
  );

  @Override
  @ValueMappings({
      // DEPLOY_CACHE_REPOSITORY maps to DEPLOY and DELETE_OVERWRITE_REPOSITORY maps to DELETE, so
      // each of them yields one Action.
      @ValueMapping(source = "READ_REPOSITORY", target = "READ"),
      @ValueMapping(source = "ANNOTATE_REPOSITORY", target = "ANNOTATE"),
      @ValueMapping(source = "DEPLOY_CACHE_REPOSITORY", target = "DEPLOY"),
      @ValueMapping(source = "DELETE_OVERWRITE_REPOSITORY", target = "DELETE"),
      @ValueMapping(source = "MANAGE_XRAY_MD_REPOSITORY", target = "MANAGE_XRAY_MD"),
      @ValueMapping(target = MappingConstants.NULL, source = MappingConstants.ANY_UNMAPPED)
  })
  Action fromRoleAction(RoleActions roleActions);

  @Override
  default ResourceType getResourceType() {
    return ResourceType.REPO;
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
