/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.jalrenor.access.server.service.worker;

import javax.annotation.ParametersAreNonnullByDefault;
