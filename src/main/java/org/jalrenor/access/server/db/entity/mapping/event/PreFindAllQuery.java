/*
 * Defines an empty class whose instances carry no data and expose no behaviour.
 */
package org.jalrenor.access.server.db.entity.mapping.event;

public class PreFindAllQuery {
}
