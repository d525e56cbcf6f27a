/*
 * Immutable row of access_roles. actions is held both as a long and as a BitSet; projectId is
 * boxed, so it can be null.
 */
package org.jalrenor.access.server.db.entity;

import java.util.BitSet;

import lombok.Builder;
import lombok.Value;

/**
 * A row of access_roles.
 */
@Value
@Builder(toBuilder = true)
public class DbRole {
    long id;
    String name;
    String roleKey;
    String description;
    long created;
    long modified;
    long actions;
    BitSet bitSetActions;
    boolean predefined;
    Long projectId;
}
