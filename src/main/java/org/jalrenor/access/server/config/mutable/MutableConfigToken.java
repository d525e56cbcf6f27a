/*
 * Narrows the cache, revocation, persistency and back-office sections to mutable subtypes, and
 * adds one setter for the default expiry.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigToken;

public interface MutableConfigToken extends ConfigToken {
    @Override
    MutableConfigTokenCache getCache();
    @Override
    MutableConfigTokenRevocation getRevocation();
    @Override
    MutableConfigTokenPersistency getPersistency();
    @Override
    MutableConfigBackOffice getBackOffice();
    /**
     * Boxed Long, so null can be passed here.
     */
    void setDefaultExpiry(Long defaultExpiry);
}
