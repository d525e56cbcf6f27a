/*
 * Holds nine optional sync settings, seven integer limits and two boolean flags, each null until
 * its setter runs. Each getter returns the stored value or a fixed default, and because the
 * getters return primitives, the orElse fallback keeps unboxing from ever meeting a null. Seven of
 * the nine setters pass their value through a ConfigArgUtils check, together with the property key
 * under cluster.sync that names the value in that check. Lombok's equals and hashCode compare the
 * raw fields, so an unset field and one set explicitly to its default are not equal.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigSync;
import org.jalrenor.access.server.config.mutable.MutableConfigSync;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode
public class ConfigSyncImpl extends ConfigImplBase<ConfigSync> implements MutableConfigSync {
    private Integer timeoutMillis;
    private Integer socketTimeoutMillis;
    private Integer exponentialBackoffMultiplier;
    private Integer numberOfRetries;
    private Integer backoffMaxDelayMillis;
    private Boolean forceRest;
    private Boolean forceGrpc;
    private Integer startupSanityRetry;
    private Integer maximumFutureTimeDiffMillis;

    @Override
    public int getTimeoutMillis() {
        // When unset this is 100 ms. Its setter uses requireNonNegative, while the socket timeout
        // setter uses requirePositive.
        return Optional.ofNullable(timeoutMillis).orElse(100);
    }

    @Override
    public int getSocketTimeoutMillis() {
        return Optional.ofNullable(socketTimeoutMillis).orElse(5000);
    }

    @Override
    public int getExponentialBackoffMultiplier() {
        return Optional.ofNullable(exponentialBackoffMultiplier).orElse(2);
    }

    @Override
    public int getNumberOfRetries() {
        return Optional.ofNullable(numberOfRetries).orElse(3);
    }

    @Override
    public int getBackoffMaxDelayMillis() {
        return Optional.ofNullable(backoffMaxDelayMillis).orElse(1000);
    }

    /**
     * Both force flags default to false when unset, and their setters store whatever they are
     * given without any check.
     */
    public boolean getForceRest() {
        return Optional.ofNullable(forceRest).orElse(false);
    }

    public boolean getForceGrpc() {
        return Optional.ofNullable(forceGrpc).orElse(false);
    }

    @Override
    public int getStartupSanityRetry() {
        // When unset this is 400. Its setter checks it with requireNonNegative rather than
        // requirePositive.
        return Optional.ofNullable(startupSanityRetry).orElse(400);
    }

    @Override
    public int getMaximumFutureTimeDiffMillis() {
        // When unset this is 60000 ms, which is one minute.
        return Optional.ofNullable(maximumFutureTimeDiffMillis).orElse(60000);
    }

    public void setNumberOfRetries(Integer numberOfRetries) {
        // The retry count and the backoff multiplier go through requirePositive. The timeout, the
        // backoff delay, the startup retry and the future-time limit use requireNonNegative
        // instead.
        this.numberOfRetries = ConfigArgUtils.requirePositive(numberOfRetries, "cluster.sync.number-of-retries");
    }

    public void setExponentialBackoffMultiplier(Integer exponentialBackoffMultiplier) {
        this.exponentialBackoffMultiplier = ConfigArgUtils.requirePositive(exponentialBackoffMultiplier, "cluster.sync.exponential-backoff-multiplier");
    }

    public void setTimeoutMillis(Integer timeoutMillis) {
        this.timeoutMillis = ConfigArgUtils.requireNonNegative(timeoutMillis, "cluster.sync.timeout-millis");
    }

    public void setSocketTimeoutMillis(Integer socketTimeoutMillis) {
        this.socketTimeoutMillis = ConfigArgUtils.requirePositive(socketTimeoutMillis, "cluster.sync.socket-timeout-millis");
    }

    public void setBackoffMaxDelayMillis(Integer backoffMaxDelayMillis) {
        this.backoffMaxDelayMillis = ConfigArgUtils.requireNonNegative(backoffMaxDelayMillis, "cluster.sync.backoff-max-delay-millis");
    }

    /**
     * Passing null here puts the flag back to its default of false in the getter.
     */
    public void setForceRest(Boolean forceRest) {
        this.forceRest = forceRest;
    }

    public void setForceGrpc(Boolean forceGrpc) {
        this.forceGrpc = forceGrpc;
    }

    public void setStartupSanityRetry(Integer startupSanityRetry) {
        this.startupSanityRetry = ConfigArgUtils.requireNonNegative(startupSanityRetry, "cluster.sync.startup-sanity-retry");
    }

    public void setMaximumFutureTimeDiffMillis(Integer maximumFutureTimeDiffMillis) {
        this.maximumFutureTimeDiffMillis = ConfigArgUtils.requireNonNegative(maximumFutureTimeDiffMillis, "cluster.sync.maximum-future-time-diff-millis");
    }
}
