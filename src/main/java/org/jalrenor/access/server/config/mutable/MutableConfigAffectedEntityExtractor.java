/*
 * Adds nothing to the affected-entity extractor settings; it only types them as mutable.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigAffectedEntityExtractor;

public interface MutableConfigAffectedEntityExtractor extends ConfigAffectedEntityExtractor {
}
