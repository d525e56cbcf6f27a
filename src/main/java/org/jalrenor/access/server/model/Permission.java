package org.jalrenor.access.server.model;

import java.util.Set;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * A legacy (v1) permission: one resource type with the actions granted on it.
 */
public interface Permission extends SecurityEntity {
    String getName();

    String getDisplayName();

    ResourceType getResourceType();

    ServiceId getServiceId();

    long getCreated();

    long getModified();

    String getCustomData();

    Set<? extends PermissionAction> getActions();

    /**
     * True for permissions derived from other entities (project roles) rather than created directly.
     */
    boolean isImplicit();
}
