/*
 * Converts users between model and database form by hand, following the mappings declared in
 * UserMapper. Writing copies the scalar fields, maps the realm through BaseMapper and the status
 * to its name, takes the id from the argument and joins the allowed IPs with StringJoiningMapper.
 * It does not write custom data or groups. Reading builds a user from the row, its custom-data
 * entries and its group rows, each optional, and converts the allowed IPs back. Both directions
 * end with BaseMapper.validate.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.db.entity.mapping.StringJoiningMapper;
import org.jalrenor.access.server.db.entity.mapping.UserGroupsMapper;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.mapper.BaseMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserMapperImpl extends UserMapper {

    @Autowired
    private CustomDataMapper customDataMapper;

    @Autowired
    private UserGroupsMapper userGroupsMapper;

    @Autowired
    private BaseMapper baseMapper;

    @Override
    public DbUser userToDbUser(User user, long userId) {
        if (user == null) {
            return null;
        }

        DbUser dbUser = new DbUser();

        if (user != null) {
            dbUser.setUsername(user.getUsername());
            // This resolves to the UserStatus overload, so a user whose status is null cannot be
            // written.
            dbUser.setStatus(userStatusMap(user.getStatus()));
            dbUser.setLastLoginTime(user.getLastLoginTime());
            dbUser.setCreated(user.getCreated());
            dbUser.setModified(user.getModified());
            dbUser.setFailedLoginAttempts(user.getFailedLoginAttempts());
            dbUser.setFirstName(user.getFirstName());
            dbUser.setLastName(user.getLastName());
            dbUser.setEmail(user.getEmail());
            dbUser.setRealm(baseMapper.realmMap(user.getRealm()));
            dbUser.setLastLoginIp(user.getLastLoginIp());
            dbUser.setPassword(user.getPassword());
            dbUser.setStatusLastModified(user.getStatusLastModified());
            dbUser.setPasswordLastModified(user.getPasswordLastModified());
        }
        // The id comes from userId, not the model, so the caller decides which row this entity
        // represents.
        dbUser.setId(userId);
        // This sits outside the guarded block, but user cannot be null here because of the early
        // return.
        dbUser.setAllowedIps(StringJoiningMapper.convert(user.getAllowedIps()));

        baseMapper.validate(dbUser);
        return dbUser;
    }

    @Override
    public UserImpl dbUserToUser(DbUser dbUser, Collection<DbCustomDataEntry> dbCustomDataEntries, Set<DbUserGroup> groups) {
        // Null is returned only when all three inputs are null. Otherwise each present input adds
        // its own fields and the rest stay unset.
        if (dbUser == null && dbCustomDataEntries == null && groups == null) {
            return null;
        }

        UserImpl userImpl = new UserImpl();

        if (dbUser != null) {
            userImpl.setUsername(dbUser.getUsername());
            userImpl.setFirstName(dbUser.getFirstName());
            userImpl.setLastName(dbUser.getLastName());
            userImpl.setEmail(dbUser.getEmail());
            userImpl.setRealm(baseMapper.realmMap(dbUser.getRealm()));
            // The String overload of userStatusMap applies here, so an unknown stored status
            // becomes DISABLED.
            userImpl.setStatus(userStatusMap(dbUser.getStatus()));
            userImpl.setLastLoginTime(dbUser.getLastLoginTime());
            userImpl.setLastLoginIp(dbUser.getLastLoginIp());
            userImpl.setPassword(dbUser.getPassword());
            userImpl.setCreated(dbUser.getCreated());
            userImpl.setModified(dbUser.getModified());
            userImpl.setFailedLoginAttempts(dbUser.getFailedLoginAttempts());
            userImpl.setStatusLastModified(dbUser.getStatusLastModified());
            userImpl.setPasswordLastModified(dbUser.getPasswordLastModified());
        }

        // A null entry collection leaves custom data unset. An empty one gives an empty
        // CustomDataImpl.
        if (dbCustomDataEntries != null) {
            userImpl.setCustomData(customDataMapper.customDataMap(dbCustomDataEntries));
        }
        if (groups != null) {
            // UserGroupsMapper converts the group rows. A null set leaves the user's groups unset.
            userImpl.setGroups(userGroupsMapper.userGroupsImplMap(groups));
        }
        if (dbUser != null) {
            // The allowed IPs are stored on the user row, so they are converted only when that row
            // is present.
            userImpl.setAllowedIps(StringJoiningMapper.convert(dbUser.getAllowedIps()));
        }

        // Validation runs last, on the user assembled from whichever inputs were present.
        baseMapper.validate(userImpl);
        return userImpl;
    }
}
