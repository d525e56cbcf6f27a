/*
 * Derby subclass with an empty body, so the inherited abstract migration runs unchanged on Derby.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV4_12__RenameDefaultProjectConfiguration;

public class V4_12__RenameDefaultProjectConfiguration extends AbstractV4_12__RenameDefaultProjectConfiguration {
}
