/*
 * Holds the token persistent-expiry threshold as a mutable config bean. The setter stores any Long
 * as given, including null, and the getter falls back to a default when nothing was set.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigTokenPersistency;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenPersistency;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigTokenPersistencyImpl extends ConfigImplBase<ConfigTokenPersistency> implements MutableConfigTokenPersistency {
    private Long persistentExpiryThreshold;

    public void setPersistentExpiryThreshold(Long persistentExpiryThreshold) {
        this.persistentExpiryThreshold = persistentExpiryThreshold;
    }

    @Override
    public long getPersistentExpiryThreshold() {
        return Optional.ofNullable(persistentExpiryThreshold)
                .orElse(TimeUnit.HOURS.toSeconds(3));
    }
}
