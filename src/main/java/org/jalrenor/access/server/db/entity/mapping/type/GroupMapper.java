/*
 * Declares the group conversions. A model group plus a separately supplied id becomes a database
 * group. A database group plus its custom-data entry rows becomes a model group, and
 * CustomDataMapper is available for the custom data.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import java.util.Collection;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.service.mapper.MapperCentralConfig;
import org.mapstruct.Mapper;

@Mapper(config = MapperCentralConfig.class, componentModel = "spring", uses = {CustomDataMapper.class})
public interface GroupMapper {

    DbGroup groupToDbGroup(Group source, long id);

    GroupImpl dbGroupToGroup(DbGroup group,
                             Collection<DbCustomDataEntry> customDataEntries);

}
