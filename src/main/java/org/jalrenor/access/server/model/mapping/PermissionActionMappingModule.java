/*
 * Jackson module that makes reading any property declared as PermissionAction build a
 * PermissionActionImpl instead.
 */
package org.jalrenor.access.server.model.mapping;

import com.fasterxml.jackson.databind.module.SimpleModule;

import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.PermissionActionImpl;

/**
 * Reads properties typed as {@link PermissionAction} into {@link PermissionActionImpl}.
 */
public class PermissionActionMappingModule extends SimpleModule {

    public PermissionActionMappingModule() {
        // Jackson cannot instantiate an interface by itself, so without this mapping such
        // properties fail to deserialize.
        addAbstractTypeMapping(PermissionAction.class, PermissionActionImpl.class);
    }
}
