/*
 * Declares the MapStruct mapping from a V2 permission and its id to a DB permission row, exposed
 * as a Spring component.
 */
package org.jalrenor.access.server.db.migration.utils.v7_82_0_1.mappers;

import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.DbPermissionV2;
import org.jalrenor.access.server.db.migration.utils.v7_82_0_1.models.Permission;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * Mapper from permission V2 to DB permission V2.
 *
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public abstract class PermissionMapperV2 {

    /**
     * lowerName comes from lowercasing the name, and createBy, modifiedBy, description and realm
     * are never set. The expression calls getName() with no null check, so a permission without a
     * name throws NullPointerException.
     */
    @Mappings({@Mapping(expression = "java(permission.getName().toLowerCase())", target = "lowerName"),
            @Mapping(target = "createBy", ignore = true),
            @Mapping(target = "modifiedBy", ignore = true),
            @Mapping(target = "description", ignore = true),
            @Mapping(target = "realm", ignore = true)})
    public abstract DbPermissionV2 permissionV2ToDbPermissionV2(Permission permission, long permId);
}
