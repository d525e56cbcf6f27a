package org.jalrenor.access.server.service.scim;

import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;
import org.jalrenor.access.server.service.user.UserSpec;
import org.springframework.stereotype.Component;

/**
 * Maps a SCIM user to a user of the SCIM realm: its e-mail is the primary one (else the first),
 * an inactive user is disabled, and its groups are the SCIM group values.
 */
@Component
public class ScimUserMapper {

    public UserSpec toUserSpec(ScimUserCreateModel userModel) {
        return UserSpec.builder()
                .username(userModel.getUserName())
                .email(getEmail(userModel.getEmails()))
                .realm(Realm.SCIM)
                .status(Boolean.FALSE.equals(userModel.getActive()) ? UserStatus.DISABLED : UserStatus.ENABLED)
                .groups(userModel.getGroups() == null ? null : userModel.getGroups().stream()
                        .map(ScimUserCreateModel.ScimUserGroup::getValue)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toSet()))
                .build();
    }

    private String getEmail(Collection<ScimUserCreateModel.ScimUserEmail> emails) {
        if (emails == null) {
            return null;
        }
        return emails.stream()
                .filter(email -> StringUtils.isNotBlank(email.getValue()))
                .min(Comparator.comparing(email -> !Boolean.TRUE.equals(email.getPrimary())))
                .map(ScimUserCreateModel.ScimUserEmail::getValue)
                .orElse(null);
    }
}
