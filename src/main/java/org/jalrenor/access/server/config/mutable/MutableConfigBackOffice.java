/*
 * Back-office settings placed in the mutable tree, adding no members.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigBackOffice;

public interface MutableConfigBackOffice extends ConfigBackOffice {
}
