/*
 * Holds one group membership as an immutable name-and-realm pair. Equality covers both fields, so
 * one group name in two realms gives two set entries.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.common.config.diff.GenerateDiffFunction;

@Value
@lombok.Builder(builderClassName = "Builder")
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@GenerateDiffFunction
public class UserGroupImpl implements UserGroup {
    String name;
    Realm realm;
}
