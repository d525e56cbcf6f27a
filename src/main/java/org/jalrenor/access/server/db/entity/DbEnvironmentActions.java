package org.jalrenor.access.server.db.entity;

import java.util.BitSet;

import lombok.Builder;
import lombok.Value;

/**
 * A row of access_role_environment_actions: what a role may do in one environment.
 */
@Value
@Builder(toBuilder = true)
public class DbEnvironmentActions {
    long roleId;
    long environmentId;
    long actions;
    BitSet bitSetActions;
}
