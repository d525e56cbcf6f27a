package org.jalrenor.access.server.config.immutable;

/**
 * Crowd realm settings under authentication: a batch size, a validation flag and a cache expiry.
 */
public interface ConfigCrowd {
    int getGroupBatchSize();
    boolean getValidationFactorsEnabled();
    int getCacheExpirySecs();
}
