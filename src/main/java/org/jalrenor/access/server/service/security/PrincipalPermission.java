package org.jalrenor.access.server.service.security;

import jakarta.annotation.Nonnull;

import java.util.Collection;

import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;

/**
 * The actions one user or group holds in one legacy permission.
 */
public interface PrincipalPermission {

    @Nonnull
    String getName();

    @Nonnull
    ResourceType getResourceType();

    @Nonnull
    Collection<Action> getActions();
}
