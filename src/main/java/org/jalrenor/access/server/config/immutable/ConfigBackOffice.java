/*
 * Back office section under token, with key ids, an issuer id and its own ConfigTokenCache.
 */
package org.jalrenor.access.server.config.immutable;

import java.util.List;

public interface ConfigBackOffice {
    List<String> getKeyIds();
    String getIssuerId();
    ConfigTokenCache getCache();
}
