/*
 * Empty class with no fields or methods, usable only as a type.
 */
package org.jalrenor.access.server.db.entity.mapping.event;

public class InvalidateGroupsCache {
}
