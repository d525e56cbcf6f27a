/*
 * Contract for per-resource role mappers. Each one supplies a resource type, its role actions,
 * their bitmask and a role-action-to-Action mapping. The defaults test a role bitmask against the
 * mask and convert set bits into v2 actions through each Action's code.
 */
package org.jalrenor.access.server.service.projects.permissions.mapper;

import java.util.BitSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.service.projects.RoleActions;

public interface RolePermissionMapper {

  // Action codes that are renamed before being resolved as v2 actions
  Map<String, String> CODE_TRANSFORMATIONS = Map.of(
      "mxm", "s",
      "n", "a",
      "t", "x"
  );

  Action fromRoleAction(RoleActions roleActions);

  ResourceType getResourceType();

  BitSet getApplicableMask();

  Set<RoleActions> getRoleActions();

  default boolean isRoleActionAppropriate(BitSet roleActions) {
    BitSet applicableMask = getApplicableMask();
    // Cloned so that the and below cannot clear bits in the shared mask constant.
    BitSet intersection = (BitSet) applicableMask.clone();
    intersection.and(roleActions);
    return !intersection.isEmpty();
  }

  /**
   * Bits outside getRoleActions are ignored, an empty mask gives an empty set, and equal v2
   * actions collapse into one entry in the set.
   */
  default Set<org.jalrenor.access.common.v2.Action> fromRoleMask(BitSet bitSetActions) {
    return getRoleActions().stream()
        .filter(roleAction -> bitSetActions.get((int) roleAction.getBitPosition()))
        .map(this::fromRoleAction)
        .filter(Objects::nonNull)
        .map(Action::getCode)
        .map(code -> {
          if ("mxw".equals(code)) {
            // mxw is dropped from the result instead of being resolved
            return null;
          }
          // Codes missing from the map pass through unchanged.
          return org.jalrenor.access.common.v2.Action.fromCode(CODE_TRANSFORMATIONS.getOrDefault(code, code));

        })
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

}
