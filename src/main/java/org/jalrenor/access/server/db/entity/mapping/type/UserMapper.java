/*
 * Declares the user conversions, with CustomDataMapper and UserGroupsMapper available for custom
 * data and group rows. In both directions, StringJoiningMapper.convert maps the allowed-IP field
 * through a MapStruct expression. User status is a string name in the database and a UserStatus in
 * the model.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.db.entity.mapping.UserGroupsMapper;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.mapper.MapperCentralConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(config = MapperCentralConfig.class,
        componentModel = "spring",
        uses = {
                CustomDataMapper.class,
                UserGroupsMapper.class})
public abstract class UserMapper {

    // The mapping expression refers to the source parameter by the name "user"
    private static final String JOINING_CALL =
            "java(org.jalrenor.access.server.db.entity.mapping.StringJoiningMapper.convert(user.getAllowedIps()))";

    // Both mappings share JOINING_CALL, so the source parameter of each method must stay named
    // user for the expression to compile.
    @Mappings({
            @Mapping(target = "allowedIps", expression = JOINING_CALL)
    })
    public abstract DbUser userToDbUser(User user, long userId);

    // Here user is the DbUser parameter, so the expression reads the row's stored allowed-IP
    // value.
    @Mappings({
            @Mapping(target = "allowedIps", expression = JOINING_CALL)
    })
    public abstract UserImpl dbUserToUser(DbUser user, Collection<DbCustomDataEntry> dbCustomDataEntries,
                                          Set<DbUserGroup> groups);

    // Stores the status by its name. The status must be non-null, because getName is called on it
    // directly.
    public String userStatusMap(UserStatus userStatus) {
        return userStatus.getName();
    }

    // A stored name that valueOfOrDefault cannot match gives DISABLED instead of failing.
    public UserStatus userStatusMap(String userStatus) {
        return UserStatus.valueOfOrDefault(userStatus, UserStatus.DISABLED);
    }

}
