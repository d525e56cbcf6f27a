/*
 * Maps project role permissions onto release bundle resources. Six release bundle role actions
 * form the action set and its bitmask and map to READ, ANNOTATE, DEPLOY, DISTRIBUTE, DELETE and
 * MANAGE_XRAY_MD. RolePermissionMapper's defaults use them to check a role's bitmask and turn its
 * set bits into v2 actions, where codes are renamed or dropped.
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
public interface RoleReleaseBundlePermissionMapper extends RolePermissionMapper {

  /**
   * Every action here needs a matching ValueMapping below; otherwise ANY_UNMAPPED turns it into
   * null and fromRoleMask drops it.
   */
  Set<RoleActions> actions = Set.of(RoleActions.READ_RELEASE_BUNDLE, RoleActions.ANNOTATE_RELEASE_BUNDLE, RoleActions.CREATE_RELEASE_BUNDLE, RoleActions.DISTRIBUTE_RELEASE_BUNDLE, RoleActions.DELETE_RELEASE_BUNDLE,
      RoleActions.MANAGE_XRAY_MD_RELEASE_BUNDLE);

  /**
   * This depends on actions during initialization, so it must stay declared after it.
   */
  BitSet APPLICABLE_MASK = actions.stream().collect(
      BitSet::new,
      (bitSet, action) -> bitSet.set((int) action.getBitPosition()),
      BitSet::or
  );

  @Override
  @ValueMappings({
      // Creating a release bundle is expressed as DEPLOY.
      @ValueMapping(source = "READ_RELEASE_BUNDLE", target = "READ"),
      @ValueMapping(source = "ANNOTATE_RELEASE_BUNDLE", target = "ANNOTATE"),
      @ValueMapping(source = "CREATE_RELEASE_BUNDLE", target = "DEPLOY"),
      @ValueMapping(source = "DISTRIBUTE_RELEASE_BUNDLE", target = "DISTRIBUTE"),
      @ValueMapping(source = "DELETE_RELEASE_BUNDLE", target = "DELETE"),
      @ValueMapping(source = "MANAGE_XRAY_MD_RELEASE_BUNDLE", target = "MANAGE_XRAY_MD"),
      @ValueMapping(target = MappingConstants.NULL, source = MappingConstants.ANY_UNMAPPED)
  })
  Action fromRoleAction(RoleActions roleActions);

  @Override
  default ResourceType getResourceType() {
    return ResourceType.RELEASE_BUNDLE;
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
