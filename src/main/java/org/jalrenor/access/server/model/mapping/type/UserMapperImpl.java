/*
 * Converts users between the DbUser entity and the model types UserImpl and SlimUserImpl,
 * implementing UserMapper's abstract methods as a Spring bean. Realm values go through
 * AccessBaseMapper, status through the inherited userStatusMap, group entities through
 * UserGroupsMapper and custom data through the inherited customDataMapper. Allowed IPs pass
 * through StringJoiningMapper.convert in both directions. The full user is built from the entity
 * plus separately loaded custom data and groups, while the slim user carries the same scalar
 * fields without them.
 */
package org.jalrenor.access.server.model.mapping.type;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.model.SlimUserImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.mapping.StringJoiningMapper;
import org.jalrenor.access.server.model.mapping.UserGroupsMapper;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserMapperImpl extends UserMapper {

    /**
     * Turns DbUserGroup entities into the model's group objects when a full user is built.
     */
    @Autowired
    private UserGroupsMapper userGroupsMapper;

    /**
     * Supplies realmMap, which converts the realm field in each of the three methods here.
     */
    @Autowired
    private AccessBaseMapper accessBaseMapper;

    /**
     * The entity id comes from the id argument, not from the User, so the caller decides which row
     * this is.
     */
    @Override
    public DbUser userToDbUser(User user, long id) {
        if (user == null) {
            return null;
        }

        DbUser.Builder dbUser = DbUser.builder();

        if (user != null) {
            dbUser.username(user.getUsername());
            dbUser.firstName(user.getFirstName());
            dbUser.lastName(user.getLastName());
            dbUser.email(user.getEmail());
            dbUser.realm(accessBaseMapper.realmMap(user.getRealm()));
            dbUser.status(userStatusMap(user.getStatus()));
            dbUser.lastLoginTime(user.getLastLoginTime());
            dbUser.lastLoginIp(user.getLastLoginIp());
            // The password value is copied unchanged in every direction; this mapper applies no
            // transformation to it.
            dbUser.password(user.getPassword());
            dbUser.created(user.getCreated());
            dbUser.modified(user.getModified());
            dbUser.failedLoginAttempts(user.getFailedLoginAttempts());
            dbUser.statusLastModified(user.getStatusLastModified());
            dbUser.passwordLastModified(user.getPasswordLastModified());
        }
        dbUser.id(id);
        // Allowed IPs are converted with StringJoiningMapper.convert, the same helper dbUserToUser
        // and dbUserToSlimUser use on the way back.
        dbUser.allowedIps(StringJoiningMapper.convert(user.getAllowedIps()));

        return dbUser.build();
    }

    @Override
    public UserImpl dbUserToUser(DbUser user, Collection<DbCustomDataEntry> customData, Set<DbUserGroup> groups, boolean forceEncrypted) {
        // Null is returned only when all three sources are null, so a call with only groups or
        // custom data still yields a UserImpl without the entity fields.
        if (user == null && customData == null && groups == null) {
            return null;
        }

        UserImpl.Builder userImpl = UserImpl.builder();

        if (user != null) {
            userImpl.username(user.getUsername());
            userImpl.firstName(user.getFirstName());
            userImpl.lastName(user.getLastName());
            userImpl.email(user.getEmail());
            userImpl.realm(accessBaseMapper.realmMap(user.getRealm()));
            userImpl.status(userStatusMap(user.getStatus()));
            userImpl.lastLoginTime(user.getLastLoginTime());
            userImpl.lastLoginIp(user.getLastLoginIp());
            userImpl.password(user.getPassword());
            userImpl.created(user.getCreated());
            userImpl.modified(user.getModified());
            userImpl.failedLoginAttempts(user.getFailedLoginAttempts());
            userImpl.statusLastModified(user.getStatusLastModified());
            userImpl.passwordLastModified(user.getPasswordLastModified());
        }
        // Groups are mapped even when the entity is null; the resulting value depends on how
        // userGroupsImplMap handles a null set.
        userImpl.groups(userGroupsMapper.userGroupsImplMap(groups));
        // Guarded separately because allowedIps is set after the group mapping and needs the
        // entity.
        if (user != null) {
            userImpl.allowedIps(StringJoiningMapper.convert(user.getAllowedIps()));
        }
        // forceEncrypted is passed only to the custom data mapping; no other field uses it.
        userImpl.customData(customDataMapper.customDataMap(customData, forceEncrypted));

        return userImpl.build();
    }

    @Override
    public SlimUserImpl dbUserToSlimUser(DbUser user) {
        // A null entity gives null; unlike dbUserToUser there is no groups or custom data input to
        // fall back on.
        if (user == null) {
            return null;
        }

        //region variables
        String username = null;
        String firstName = null;
        String lastName = null;
        String email = null;
        Realm realm = null;
        UserStatus status = null;
        // Primitive timestamps and counters default to 0, but each one is overwritten below
        // because the entity is known to be non-null here.
        long lastLoginTime = 0L;
        String lastLoginIp = null;
        String password = null;
        long created = 0L;
        long modified = 0L;
        long failedLoginAttempts = 0L;
        long statusLastModified = 0L;
        long passwordLastModified = 0L;
        //endregion

        //region username assignment
        username = user.getUsername();
        //endregion

        //region firstName assignment
        firstName = user.getFirstName();
        //endregion

        //region lastName assignment
        lastName = user.getLastName();
        //endregion

        //region email assignment
        email = user.getEmail();
        //endregion

        //region realm assignment
        realm = accessBaseMapper.realmMap(user.getRealm());
        //endregion

        //region status assignment
        status = userStatusMap(user.getStatus());
        //endregion

        //region lastLoginTime assignment
        lastLoginTime = user.getLastLoginTime();
        //endregion

        //region lastLoginIp assignment
        lastLoginIp = user.getLastLoginIp();
        //endregion

        //region password assignment
        password = user.getPassword();
        //endregion

        //region created assignment
        created = user.getCreated();
        //endregion

        //region modified assignment
        modified = user.getModified();
        //endregion

        //region failedLoginAttempts assignment
        failedLoginAttempts = user.getFailedLoginAttempts();
        //endregion

        //region statusLastModified assignment
        statusLastModified = user.getStatusLastModified();
        //endregion

        //region passwordLastModified assignment
        passwordLastModified = user.getPasswordLastModified();
        //endregion

        Set<String> allowedIps = StringJoiningMapper.convert(user.getAllowedIps());
        // Arguments are positional and must match SlimUserImpl's constructor order, with
        // allowedIps between password and created; several are long, so a swapped pair would still
        // compile.
        SlimUserImpl slimUserImpl = new SlimUserImpl(
                username, firstName, lastName, email, realm, status, lastLoginTime, lastLoginIp, password, allowedIps, created, modified, failedLoginAttempts, statusLastModified, passwordLastModified);

        return slimUserImpl;
    }
}
