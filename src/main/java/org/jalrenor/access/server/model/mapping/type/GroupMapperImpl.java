/*
 * Converts groups between the model and database forms, copying the same descriptive, realm and
 * timestamp fields in both directions. Writing takes the row id as a separate argument. Reading
 * attaches the group's custom data entries, decoded through the custom data mapper. Realm values
 * pass through the shared base mapper each way.
 */
package org.jalrenor.access.server.model.mapping.type;

import java.util.Collection;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Mapper implementation for {@link Group} and {@link DbGroup}.
 */
@Component
public class GroupMapperImpl implements GroupMapper {
    @Autowired
    private CustomDataMapper customDataMapper;

    @Autowired
    private AccessBaseMapper accessBaseMapper;

    @Override
    public DbGroup groupToDbGroup(Group group, long id) {
        if (group == null) {
            return null;
        }

        DbGroup.Builder dbGroup = DbGroup.builder();

        if (group != null) {
            dbGroup.name(group.getName());
            dbGroup.description(group.getDescription());
            dbGroup.autoJoin(group.isAutoJoin());
            dbGroup.realm(accessBaseMapper.realmMap(group.getRealm()));
            dbGroup.realmAttributes(group.getRealmAttributes());
            dbGroup.created(group.getCreated());
            dbGroup.modified(group.getModified());
            dbGroup.externalId(group.getExternalId());
        }
        // The id argument is applied last and is the only source of the row id.
        dbGroup.id(id);

        return dbGroup.build();
    }

    @Override
    public GroupImpl dbGroupToGroup(DbGroup group, Collection<DbCustomDataEntry> customData) {
        // Null is returned only when both inputs are null; a null group with custom data still
        // yields a group that holds just the custom data.
        if (group == null && customData == null) {
            return null;
        }

        GroupImpl.Builder groupImpl = GroupImpl.builder();

        if (group != null) {
            groupImpl.name(group.getName());
            groupImpl.description(group.getDescription());
            groupImpl.autoJoin(group.isAutoJoin());
            groupImpl.realm(accessBaseMapper.realmMap(group.getRealm()));
            groupImpl.realmAttributes(group.getRealmAttributes());
            groupImpl.created(group.getCreated());
            groupImpl.modified(group.getModified());
            groupImpl.externalId(group.getExternalId());
        }
        // Without entries, no custom data is set on the builder.
        if (customData != null) {
            // The single-argument overload reads without forceEncrypted, so decryptIfNeeded runs
            // on each stored value.
            groupImpl.customData(customDataMapper.customDataMap(customData));
        }

        return groupImpl.build();
    }
}
