/*
 * Binds the shared name/id cache logic to users, keyed by username and loaded through
 * AccessUsersDao. Its bulk queries issue one DAO lookup per requested name or id and return only
 * the ones found. As a result, the base class's reload stores entries only for existing users.
 */
package org.jalrenor.access.server.db.entity.mapping;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.db.dao.AccessUsersDao;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Caching service managing users and persisting them inside the cache.
 *
 *
 */
@Component
public class UsersCache extends EntitiesCacheBase<DbUser>{
    private final AccessUsersDao usersDao;

    @Autowired
    public UsersCache(AccessUsersDao usersDao) {
        this.usersDao = usersDao;

    }

    protected Long getId(DbUser t) {
        return t.getId();
    }

    protected String getName(DbUser t) {
        return t.getUsername();
    }

    protected List<DbUser> findAll() throws SQLException {
        return usersDao.getAllUsers();
    }

    protected String getPostUpdateEventKey(){
        return "users";
    }

    @Override
    protected Map<String, Long> queryByNames(List<String> toQuery) throws SQLException {
        // Names with no user are left out of the map. A name listed twice in the input makes
        // Collectors.toMap throw IllegalStateException on the duplicate key.
        return toQuery.stream().
                map(name -> wrapException(() -> Pair.of(name, usersDao.findUserIdByUsername(name)))).
                filter(pair -> pair.getRight().isPresent()).
                map(pair -> Pair.of(pair.getLeft(),pair.getRight().getAsLong())).
                collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    @Override
    protected Map<Long, String> queryByIds(List<Long> toQuery) throws SQLException {
        // Ids with no user are skipped the same way; a repeated id throws as with names.
        return toQuery.stream().
                map(id -> wrapException(() -> Pair.of(id, usersDao.findUsernameById(id)))).
                filter(pair -> pair.getRight().isPresent()).
                map(pair -> Pair.of(pair.getLeft(), pair.getRight().get())).
                collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    /**
     * Stream lambdas can't throw checked exceptions, so any DAO exception is rethrown as the
     * unchecked AccessStorageException. As a result, the declared SQLException never comes
     * directly from these two queries.
     */
    private <T> T wrapException(Callable<T> callable){
        try {
            return callable.call();
        } catch (Exception e){
            throw new AccessStorageException("Fail to query id/name", e);
        }
    }
}
