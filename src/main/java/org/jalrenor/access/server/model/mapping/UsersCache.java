/*
 * Binds the generic two-way name/id cache to users, keyed by username, with full loads from the
 * users DAO. Missing names or ids are resolved with one DAO call per entry. Import and delete
 * events tagged "users", or carrying no entity type, affect these caches, and deletions publish a
 * user cache sync change.
 */
package org.jalrenor.access.server.model.mapping;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.access.server.service.communication.sync.AccessSyncChangeType;
import org.jalrenor.app.server.service.communication.sync.SyncChangeType;
import org.jalrenor.common.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

public class UsersCache extends EntitiesCacheBase<DbUser> {

    private final static String ERR_MSG = "Failed to query id/name";
    private final AccessUsersDao usersDao;

    @Autowired
    public UsersCache(AccessUsersDao usersDao, ApplicationEventPublisher eventPublisher) {
        super(eventPublisher);
        this.usersDao = usersDao;
    }

    @Override
    protected Long getId(DbUser t) {
        return t.getId();
    }

    @Override
    protected String getName(DbUser t) {
        // The username is the cache key, so lookups and delete events must use it.
        return t.getUsername();
    }

    @Override
    protected List<DbUser> findAll() throws SQLException {
        return usersDao.getAllUsers();
    }

    @Override
    protected String getPostUpdateEventKey() {
        return "users";
    }

    @Override
    protected SyncChangeType getPostUpdateEventKeyForHA() {
        // Inform a different node that users cache must be invalidated
        return AccessSyncChangeType.userCacheInvalidate;
    }

    @Override
    protected Map<String, Long> queryByNames(List<String> toQuery) throws SQLException {
        // Each name gets its own DAO query, and names with no user (an empty OptionalLong) are
        // filtered out, so they stay uncached. Collectors.toMap rejects a repeated key, so a name
        // that is listed twice and missing from the cache makes the call throw
        // IllegalStateException.
        return toQuery
                .stream()
                .map(name -> ExceptionUtils.wrapException(() -> Pair.of(name, usersDao.findUserIdByUsername(name)), AccessStorageException.class, ERR_MSG, null))
                .filter(pair -> ((OptionalLong) pair.getRight()).isPresent())
                .map(pair -> Pair.of((String) pair.getLeft(), ((OptionalLong) pair.getRight()).getAsLong()))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    @Override
    protected Map<Long, String> queryByIds(List<Long> toQuery) throws SQLException {
        // Ids follow the same per-entry pattern: ids with no username are dropped, and an id that
        // is listed twice and missing from the cache likewise fails in toMap.
        return toQuery
                .stream()
                .map(id -> ExceptionUtils.wrapException(() -> Pair.of(id, usersDao.findUsernameById(id)), AccessStorageException.class, ERR_MSG, null))
                .filter(pair -> ((Optional<?>) pair.getRight()).isPresent())
                .map(pair -> Pair.of((Long) pair.getLeft(), (String) ((Optional<?>) pair.getRight()).get()))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }
}
