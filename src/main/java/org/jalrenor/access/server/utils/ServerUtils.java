package org.jalrenor.access.server.utils;

import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.common.ArgUtils;

/**
 * Checks shared by the server's services.
 */
public final class ServerUtils {

    private ServerUtils() {
    }

    /**
     * A group to create needs a spec with a name.
     *
     * @throws IllegalArgumentException when the spec or its name is missing
     */
    public static void assertNewGroupSpec(GroupSpec groupSpec) {
        ArgUtils.requireNonNull(groupSpec, "group is required");
        ArgUtils.requireNonBlank(groupSpec.getName(), "group name is required");
    }
}
