package org.jalrenor.access.server.service.scim.models;

/**
 * The group attributes a SCIM group filter may name.
 */
public enum FilterKeyEnum {
    DISPLAYNAME,
    EXTERNALID
}
