package org.jalrenor.access.server.model.mapping;

import com.fasterxml.jackson.databind.module.SimpleModule;

import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.UserGroupImpl;

/**
 * Reads properties typed as {@link UserGroup} into {@link UserGroupImpl}.
 */
public class UserGroupMappingModule extends SimpleModule {

    public UserGroupMappingModule() {
        addAbstractTypeMapping(UserGroup.class, UserGroupImpl.class);
    }
}
