/*
 * Converts groups between model and database form. Writing copies the group's scalar fields and
 * its realm (through BaseMapper), takes the id from the separate argument and does not copy custom
 * data. Reading rebuilds custom data from the given entry rows through CustomDataMapper. Both
 * directions run BaseMapper.validate on the object they build.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import java.util.Collection;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupImpl;
import org.jalrenor.access.server.service.mapper.BaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupMapperImpl implements GroupMapper {

    @Autowired
    private CustomDataMapper customDataMapper;

    @Autowired
    private BaseMapper baseMapper;

    @Override
    public DbGroup groupToDbGroup(Group source, long id) {
        if (source == null) {
            return null;
        }

        DbGroup dbGroup = new DbGroup();

        if (source != null) {
            dbGroup.setName(source.getName());
            dbGroup.setDescription(source.getDescription());
            dbGroup.setAutoJoin(source.isAutoJoin());
            dbGroup.setRealm(baseMapper.realmMap(source.getRealm()));
            dbGroup.setRealmAttributes(source.getRealmAttributes());
            dbGroup.setCreated(source.getCreated());
            dbGroup.setModified(source.getModified());
        }
        // The id always comes from the argument. Any id the model group holds is never read.
        dbGroup.setId(id);

        baseMapper.validate(dbGroup);
        return dbGroup;
    }

    @Override
    public GroupImpl dbGroupToGroup(DbGroup group, Collection<DbCustomDataEntry> customDataEntryCollection) {
        // Null is returned only when both arguments are null. A null group with entries gives a
        // group that holds only custom data, and validate then checks it.
        if (group == null && customDataEntryCollection == null) {
            return null;
        }

        GroupImpl groupImpl = new GroupImpl();

        if (group != null) {
            groupImpl.setName(group.getName());
            groupImpl.setDescription(group.getDescription());
            groupImpl.setAutoJoin(group.isAutoJoin());
            groupImpl.setRealm(baseMapper.realmMap(group.getRealm()));
            groupImpl.setRealmAttributes(group.getRealmAttributes());
            groupImpl.setCreated(group.getCreated());
            groupImpl.setModified(group.getModified());
        }
        // A null entry collection leaves custom data unset. An empty collection sets an empty
        // CustomDataImpl.
        if (customDataEntryCollection != null) {
            groupImpl.setCustomData(customDataMapper.customDataMap(customDataEntryCollection));
        }

        baseMapper.validate(groupImpl);
        return groupImpl;
    }
}
