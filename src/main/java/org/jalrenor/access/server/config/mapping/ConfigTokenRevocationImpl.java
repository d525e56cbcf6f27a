/*
 * Mutable config bean for token revocation with two nullable Long thresholds. Each setter stores
 * its value raw. Each getter substitutes a default of 6 hours when its field is null.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigTokenRevocation;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenRevocation;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@EqualsAndHashCode
@GenerateDiffFunction
public class ConfigTokenRevocationImpl extends ConfigImplBase<ConfigTokenRevocation> implements MutableConfigTokenRevocation {

    private Long revocableExpiryThreshold;
    /**
     * Uses the same 6-hour default as revocableExpiryThreshold, but the two fields are stored and
     * read independently, so setting one never changes the other.
     */
    @Deprecated(since = "Artifactory v7.7")
    private Long minimumRevocableExpiry;

    @Deprecated(since = "Artifactory v7.7")
    public void setMinimumRevocableExpiry(Long minimumRevocableExpiry) {
        this.minimumRevocableExpiry = minimumRevocableExpiry;
    }

    @Deprecated(since = "Artifactory v7.7")
    public long getMinimumRevocableExpiry() {
        return Optional.ofNullable(minimumRevocableExpiry)
                .orElse(TimeUnit.HOURS.toSeconds(6));
    }

    @Override
    public long getRevocableExpiryThreshold() {
        return Optional.ofNullable(revocableExpiryThreshold)
                .orElse(TimeUnit.HOURS.toSeconds(6));
    }

    public void setRevocableExpiryThreshold(Long revocableExpiryThreshold) {
        this.revocableExpiryThreshold = revocableExpiryThreshold;
    }
}
