/*
 * Declares the MapStruct mapping from a v2 permission spec to a permission entity.
 */
package org.jalrenor.access.server.service.permission.v2;

import org.jalrenor.access.server.model.v2.permission.Permission;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * Unmatched target properties are ignored without warnings, and each source value is null-checked
 * before it is set.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        componentModel = "spring")
public interface PermissionSpecMapper {
    Permission fromPermissionSpec(PermissionSpec permissionSpec);
}
