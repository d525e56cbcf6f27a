package org.jalrenor.access.server.model;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.model.PermissionPrincipalType;

/**
 * An action of a legacy permission granted to a user or a group.
 */
public interface PermissionAction {
    String getId();

    Action getAction();

    String getPrincipal();

    PermissionPrincipalType getPrincipalType();
}
