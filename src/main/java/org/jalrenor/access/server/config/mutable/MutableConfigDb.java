/*
 * Database settings placed in the mutable tree, adding no members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigDb;

public interface MutableConfigDb extends ConfigDb {
}
