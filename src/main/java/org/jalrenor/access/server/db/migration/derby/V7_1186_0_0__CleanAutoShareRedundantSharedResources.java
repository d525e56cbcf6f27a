/*
 * Derby-package subclass of the shared migration that changes one hook and otherwise inherits
 * every step from the base.
 */
package org.jalrenor.access.server.db.migration.derby;

import org.jalrenor.access.server.db.migration.AbstractV7_1186_0_0__CleanAutoShareRedundantSharedResources;

public class V7_1186_0_0__CleanAutoShareRedundantSharedResources
    extends AbstractV7_1186_0_0__CleanAutoShareRedundantSharedResources {
    /**
     * Whenever the base asks for its auto-share true literal, Derby gets the text TRUE.
     */
    @Override
    protected String autoShareTrueLiteral() {
        return "TRUE";
    }
}
