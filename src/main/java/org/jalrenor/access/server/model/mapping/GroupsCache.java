/*
 * Binds the generic two-way name/id cache to groups: full loads and batched lookups by names or
 * ids go through the groups DAO. Import and delete events tagged "groups", or carrying no entity
 * type, invalidate or refill these caches. Deletions also publish a group cache sync change for
 * other nodes.
 */
package org.jalrenor.access.server.model.mapping;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.db.dao.AccessGroupsDao;
import org.jalrenor.access.server.db.entity.DbGroup;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

public class GroupsCache extends EntitiesCacheBase<DbGroup> {

    private final AccessGroupsDao groupsDao;

    @Autowired
    public GroupsCache(AccessGroupsDao groupsDao, ApplicationEventPublisher eventPublisher) {
        super(eventPublisher);
        this.groupsDao = groupsDao;
    }

    @Override
    protected Long getId(DbGroup t) {
        return t.getId();
    }

    @Override
    protected String getName(DbGroup t) {
        return t.getName();
    }

    @Override
    protected List<DbGroup> findAll() throws SQLException {
        return groupsDao.getAllGroups();
    }

    /**
     * This key must equal the entity type carried by import and delete events, or those events
     * leave the group caches untouched.
     */
    @Override
    protected String getPostUpdateEventKey() {
        return "groups";
    }

    @Override
    protected SyncChangeType getPostUpdateEventKeyForHA() {
        // Inform a different node that groups cache must be invalidated
        return AccessSyncChangeType.groupCacheInvalidate;
    }

    @Override
    protected Map<String, Long> queryByNames(List<String> toQuery) throws SQLException {
        // Names absent from the returned map are not cached, so a later reload asks for them
        // again.
        return groupsDao.findGroupIdsByNames(toQuery);
    }

    @Override
    protected Map<Long, String> queryByIds(List<Long> toQuery) throws SQLException {
        return groupsDao.findGroupNamesByIds(toQuery);
    }
}
