package org.jalrenor.access.server.service.db;

import lombok.experimental.UtilityClass;

import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.user.UsersUtil;

@UtilityClass
public class GroupUtils {

    /**
     * A group is considered as "admin" if it contains the {@link UsersUtil.BuiltInUserProperty#artifactory_admin}
     * user property and if has the value of {@code true}
     */
    public boolean isAdminGroup(Group group) {
        // The key is checked first so get() is never dereferenced for a missing property; the
        // value match ignores case, so "TRUE" also counts.
        return group.getCustomData().containsKey(UsersUtil.BuiltInUserProperty.artifactory_admin.name())
                && group.getCustomData().get(UsersUtil.BuiltInUserProperty.artifactory_admin.name())
                .getValue().equalsIgnoreCase(Boolean.TRUE.toString());
    }
}
