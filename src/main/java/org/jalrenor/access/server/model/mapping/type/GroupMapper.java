package org.jalrenor.access.server.model.mapping.type;

import java.util.Collection;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;

/**
 * Mapper for {@link Group} and {@link DbGroup}.
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring", uses = CustomDataMapper.class)
public interface GroupMapper {
    /**
     * Map an model group to db group.
     *
     * @param group The model group to map.
     * @param id    The id for the db group.
     *
     * @return The DB group.
     */
    DbGroup groupToDbGroup(Group group, long id);

    /**
     * Map a db group and custom data collection (db) to the model group.
     *
     * @param group      The db group to map.
     * @param customData The db custom data to map.
     *
     * @return The model group.
     */
    GroupImpl dbGroupToGroup(DbGroup group, Collection<DbCustomDataEntry> customData);
}
