/*
 * Oracle variant of this migration; it adds nothing and inherits all behavior from its abstract
 * base.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV4_14__DefaultProjectConfigurationDefaultValues;

public class V4_14__DefaultProjectConfigurationDefaultValues extends AbstractV4_14__DefaultProjectConfigurationDefaultValues {
}
