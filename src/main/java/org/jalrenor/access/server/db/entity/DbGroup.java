/*
 * Immutable row of access_groups. Lombok generates getters, an all-args constructor and a builder
 * class named Builder, with toBuilder for copies.
 */
package org.jalrenor.access.server.db.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A row of access_groups.
 */
@Value
@AllArgsConstructor
@Builder(toBuilder = true, builderClassName = "Builder")
public class DbGroup {
    long id;
    String name;
    String description;
    boolean autoJoin;
    String realm;
    String realmAttributes;
    long created;
    long modified;
    String externalId;
}
