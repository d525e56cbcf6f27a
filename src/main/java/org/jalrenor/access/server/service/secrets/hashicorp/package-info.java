/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.jalrenor.access.server.service.secrets.hashicorp;

import javax.annotation.ParametersAreNonnullByDefault;
