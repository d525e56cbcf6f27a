/*
 * Binds the shared name/id cache logic to group rows, loading them through AccessGroupsDao and
 * keying them by group name. PermissionActionsMapper and UserGroupsMapper share this component's
 * two caches.
 */
package org.jalrenor.access.server.db.entity.mapping;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupsCache extends EntitiesCacheBase<DbGroup> {
    private final AccessGroupsDao groupsDao;
    

    @Autowired
    public GroupsCache(AccessGroupsDao groupsDao) {
        this.groupsDao = groupsDao;
    }





    protected Long getId(DbGroup t) {
        return t.getId();
    }

    protected String getName(DbGroup t) {
        return t.getName();
    }

    protected List<DbGroup> findAll() throws SQLException {
        return groupsDao.getAllGroups();
    }

    /**
     * Import and update events whose entity type is "groups" or null clear or refresh these
     * caches; events for other types leave them alone.
     */
    protected String getPostUpdateEventKey(){
        return "groups";
    }

    @Override
    protected Map<String, Long> queryByNames(List<String> toQuery) throws SQLException {
        return groupsDao.findGroupIdsByNames(toQuery);
    }

    @Override
    protected Map<Long, String> queryByIds(List<Long> toQuery) throws SQLException {
        return groupsDao.findGroupNamesByIds(toQuery);
    }
}
