/*
 * SCIM settings placed in the mutable tree, adding no members of their own.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigScim;

public interface MutableConfigScim extends ConfigScim {
}
