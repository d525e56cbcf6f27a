/*
 * Names the kind of a SecurityChange: an entity was added, updated or deleted.
 */
package org.jalrenor.access.server.service.security;

public enum SecurityChangeType {
    add,
    update,
    delete
}
