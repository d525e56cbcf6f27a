/*
 * Audit settings in the mutable tree, with no members added here.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigAudit;

public interface MutableConfigAudit extends ConfigAudit {
}
