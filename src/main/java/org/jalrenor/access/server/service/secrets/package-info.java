/**
 * Parameters throughout this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.jalrenor.access.server.service.secrets;

import javax.annotation.ParametersAreNonnullByDefault;
