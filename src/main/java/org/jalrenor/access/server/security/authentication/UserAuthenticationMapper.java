/*
 * Maps stored users to LoginUser and to profile responses. MapStruct generates the code as a
 * Spring bean, and UserAuthenticationMapperDecorator wraps it. Target fields with no source are
 * ignored without warning.
 */
package org.jalrenor.access.server.security.authentication;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserProfileResponseModel;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        config = AccessCentralMapperConfig.class, componentModel = "spring",
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        unmappedTargetPolicy = ReportingPolicy.IGNORE
)
@DecoratedWith(UserAuthenticationMapperDecorator.class)
public interface UserAuthenticationMapper {
    @Mappings({
            // Every status except DISABLED counts as enabled, so an invited user is enabled here
            // and is stopped later by the checkers. The decorator fills in groups.
            @Mapping(target = "enabled", expression = "java(user.getStatus() != org.jalrenor.access.model.UserStatus.DISABLED)"),
            @Mapping(target = "invited", expression = "java(user.getStatus() == org.jalrenor.access.model.UserStatus.INVITED)"),
            @Mapping(target = "groups", ignore = true)
    })
    LoginUser toLoginUser(User user);

    @Mappings({
            // The profile email is read-only exactly when the profile is not updatable.
            @Mapping(target = "emailReadOnly", expression = "java(!user.isUpdatableProfile())"),
            @Mapping(target = "emailVerified", expression = "java(user.isEmailVerified())"),
    })
    UserProfileResponseModel toUserProfileResponse(LoginUser user);

    /**
     * The decorator replaces this mapping's output for SSH keys, identity tokens, the password and
     * the custom-data flags.
     */
    UserProfileResponseModel toUserProfileResponse(User user);
}
