/*
 * Converts stored User records into LoginUser principals, and turns either a LoginUser or a User
 * into a UserProfileResponseModel, copying fields through builders. Each method returns null for
 * null input and skips null source fields, so the builder keeps its defaults there. Derived flags
 * come from the user's status or profile settings.
 */
package org.jalrenor.access.server.security.authentication;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.SshUiModel;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserProfileResponseModel;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under the "delegate" qualifier, so injection points asking for that
 * qualifier receive this implementation.
 */
@Component
@Qualifier("delegate")
public class UserAuthenticationMapperImpl_ implements UserAuthenticationMapper {
  @Override
  public LoginUser toLoginUser(User user) {
    if (user == null) {
      return null;
    } else {
      org.jalrenor.access.server.service.auth.model.LoginUser.LoginUserBuilder loginUser = LoginUser.builder();
      if (user.getPassword() != null) {
        loginUser.password(user.getPassword());
      }

      if (user.getUsername() != null) {
        loginUser.username(user.getUsername());
      }

      loginUser.passwordLastModified(user.getPasswordLastModified());
      if (user.getRealm() != null) {
        loginUser.realm(user.getRealm());
      }

      if (user.getEmail() != null) {
        loginUser.email(user.getEmail());
      }

      loginUser.lastLoginTime(user.getLastLoginTime());
      loginUser.created(user.getCreated());
      loginUser.modified(user.getModified());
      if (user.getStatus() != null) {
        loginUser.status(user.getStatus());
      }

      // These flags are derived from status rather than copied: any status other than DISABLED,
      // including null, yields enabled, and only INVITED yields invited.
      loginUser.enabled(user.getStatus() != UserStatus.DISABLED);
      loginUser.invited(user.getStatus() == UserStatus.INVITED);
      return loginUser.build();
    }
  }

  @Override
  public UserProfileResponseModel toUserProfileResponse(LoginUser user) {
    if (user == null) {
      return null;
    } else {
      UserProfileResponseModel.UserProfileResponseModelBuilder userProfileResponseModel = UserProfileResponseModel.builder();
      if (user.getEmail() != null) {
        userProfileResponseModel.email(user.getEmail());
      }

      if (user.getUsername() != null) {
        userProfileResponseModel.username(user.getUsername());
      }

      Set<SshUiModel> set = user.getSshPublicKeys();
      if (set != null) {
        // Copies the keys into a new LinkedHashSet, so the response holds its own set in the
        // source's iteration order, and later additions to the source set do not appear in it.
        userProfileResponseModel.sshPublicKeys(new LinkedHashSet<>(set));
      }

      if (user.getApiKey() != null) {
        userProfileResponseModel.apiKey(user.getApiKey());
      }

      userProfileResponseModel.disabledPassword(user.isDisabledPassword());
      // The response exposes the inverse flag: a profile that is not updatable makes the email
      // read-only.
      userProfileResponseModel.emailReadOnly(!user.isUpdatableProfile());
      userProfileResponseModel.emailVerified(user.isEmailVerified());
      return userProfileResponseModel.build();
    }
  }

  @Override
  public UserProfileResponseModel toUserProfileResponse(User user) {
    if (user == null) {
      return null;
    } else {
      UserProfileResponseModel.UserProfileResponseModelBuilder userProfileResponseModel = UserProfileResponseModel.builder();
      if (user.getEmail() != null) {
        userProfileResponseModel.email(user.getEmail());
      }

      if (user.getUsername() != null) {
        userProfileResponseModel.username(user.getUsername());
      }

      return userProfileResponseModel.build();
    }
  }
}
