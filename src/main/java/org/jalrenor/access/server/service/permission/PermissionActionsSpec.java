package org.jalrenor.access.server.service.permission;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jalrenor.access.common.Action;

/**
 * The actions of a legacy permission spec, per user and per group.
 */
@Data
public class PermissionActionsSpec {
    private Map<String, List<Action>> userActions = Map.of();
    private Map<String, List<Action>> groupActions = Map.of();
}
