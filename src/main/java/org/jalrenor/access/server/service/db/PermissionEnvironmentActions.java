package org.jalrenor.access.server.service.db;

import java.util.BitSet;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * The actions a project role grants in one environment, with the users or groups holding the role.
 */
@Value
@Builder(toBuilder = true)
public class PermissionEnvironmentActions {
    long envId;
    long actions;
    BitSet bitSetActions;
    long projectId;
    long roleId;
    Set<String> users;
    Set<String> groups;
}
