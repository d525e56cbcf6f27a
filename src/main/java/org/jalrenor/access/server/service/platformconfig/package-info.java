/**
 * Declares method parameters throughout this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package org.jalrenor.access.server.service.platformconfig;

import javax.annotation.ParametersAreNonnullByDefault;
