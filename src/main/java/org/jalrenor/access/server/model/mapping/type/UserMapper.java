/*
 * Maps user database entities to user domain models and back as a Spring bean whose body MapStruct
 * generates from the abstract methods. Each method fills allowedIps through StringJoiningMapper,
 * dbUserToUser builds custom data through the injected CustomDataMapper, and the two userStatusMap
 * methods convert status to and from its name string.
 */
package org.jalrenor.access.server.model.mapping.type;

import java.util.Collection;
import java.util.Set;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.db.entity.DbUser;
import org.jalrenor.access.server.db.entity.DbUserGroup;
import org.jalrenor.access.server.model.SlimUserImpl;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.model.mapping.UserGroupsMapper;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.springframework.beans.factory.annotation.Autowired;

@Mapper(config = AccessCentralMapperConfig.class,
        componentModel = "spring",
        uses = {CustomDataMapper.class, UserGroupsMapper.class})
public abstract class UserMapper {
    // The embedded code reads the parameter named user, so each method using this expression must
    // keep that parameter name.
    private static final String JOINING_CALL = "java(org.jalrenor.access.server.model.mapping.StringJoiningMapper.convert(user.getAllowedIps()))";
    // Depends on the dbUserToUser parameter names customData and forceEncrypted, and on the
    // customDataMapper field.
    private static final String CUSTOM_DATA = "java(customDataMapper.customDataMap( customData, forceEncrypted ) )";

    @Autowired
    protected CustomDataMapper customDataMapper;

    @Mapping(target = "allowedIps", expression = JOINING_CALL)
    public abstract DbUser userToDbUser(User user, long id);

    @Mappings({
            @Mapping(target = "allowedIps", expression = JOINING_CALL),
            @Mapping(target = "customData", expression = CUSTOM_DATA)
    })
    public abstract UserImpl dbUserToUser(
            DbUser user,
            Collection<DbCustomDataEntry> customData,
            Set<DbUserGroup> groups,
            boolean forceEncrypted
    );

    @Mapping(target = "allowedIps", expression = JOINING_CALL)
    public abstract SlimUserImpl dbUserToSlimUser(DbUser user);

    public String userStatusMap(UserStatus source) {
        // A null status throws NullPointerException here.
        return source.getName();
    }

    public UserStatus userStatusMap(String source) {
        // DISABLED is the fallback handed to valueOfOrDefault for strings it cannot match.
        return UserStatus.valueOfOrDefault(source, UserStatus.DISABLED);
    }
}
