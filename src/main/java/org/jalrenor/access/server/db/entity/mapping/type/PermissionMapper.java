/*
 * Declares how permissions map between model and database form, where one permission is split
 * across three kinds of rows. These are the main permission row, a separate custom-data row keyed
 * by the same permission id, and a set of action rows. The abstract methods cover the main and
 * custom-data rows. The two concrete methods pass action sets to the injected
 * PermissionActionsMapper, one for each direction.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import java.util.Set;

import org.jalrenor.access.server.db.entity.DbPermission;
import org.jalrenor.access.server.db.entity.DbPermissionAction;
import org.jalrenor.access.server.db.entity.DbPermissionCustomData;
import org.jalrenor.access.server.db.entity.mapping.PermissionActionsMapper;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.PermissionActionImpl;
import org.jalrenor.access.server.model.PermissionImpl;
import org.jalrenor.access.server.service.mapper.MapperCentralConfig;
import org.mapstruct.Mapper;
import org.springframework.beans.factory.annotation.Autowired;

@Mapper(config = MapperCentralConfig.class, componentModel = "spring")
public abstract class PermissionMapper {

    @Autowired
    protected PermissionActionsMapper actionsMapper;

    public abstract DbPermission permissionToDbPermission(Permission source, long permissionId);

    public abstract PermissionImpl dbPermissionToPermission(DbPermission dbPermission,
                                                            DbPermissionCustomData dbPermissionCustomData,
                                                            Set<DbPermissionAction> actions);

    public abstract DbPermissionCustomData permissionToDbPermissionCustomData(Permission source, long permissionId);

    /**
     * Reading direction: database action rows become model actions. PermissionMapperImpl calls
     * this for the actions argument of dbPermissionToPermission.
     */
    public Set<PermissionActionImpl> dbPermissionActionsToActions(Set<DbPermissionAction> dbPermissionActions) {
        return actionsMapper.actionsMap(dbPermissionActions);
    }

    /**
     * The permission id goes to actionsMap together with the actions, because that overload takes
     * it as a second argument when building the rows.
     */
    public Set<DbPermissionAction> permissionToDbPermissionActions(Set<? extends PermissionAction> actions,
                                                                   long fkPermissionId) {
        return actionsMapper.actionsMap(actions, fkPermissionId);
    }
}
