/*
 * Derby subclass with an empty body; every step of this migration is taken unchanged from its
 * abstract base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_14__DefaultProjectConfigurationDefaultValues;

public class V4_14__DefaultProjectConfigurationDefaultValues extends AbstractV4_14__DefaultProjectConfigurationDefaultValues {
}
