/*
 * Empty oracle-package subclass; unlike the Derby variant, it keeps the base class's own
 * auto-share true literal.
 */
package org.jalrenor.access.server.db.migration.oracle;

import org.jalrenor.access.server.db.migration.AbstractV7_1186_0_0__CleanAutoShareRedundantSharedResources;

public class V7_1186_0_0__CleanAutoShareRedundantSharedResources
    extends AbstractV7_1186_0_0__CleanAutoShareRedundantSharedResources {}
