/*
 * Oracle variant of this migration; it adds nothing and inherits all behavior from its base.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_12__RenameDefaultProjectConfiguration;

public class V4_12__RenameDefaultProjectConfiguration extends AbstractV4_12__RenameDefaultProjectConfiguration {
}
