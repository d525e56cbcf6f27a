/*
 * Holds LDAP connection and lookup settings. Most scalar fields are nullable wrappers that the
 * getters replace with fixed defaults, while the timeout and token-refresh setters pass values
 * through ConfigArgUtils.requirePositive under their ldap.* keys. Paging and group settings live
 * in nested objects created with this one and handed out by reference, so binding writes into them
 * in place rather than replacing them.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.config.immutable.ConfigLdap;
import org.jalrenor.access.server.config.mutable.MutableConfigLdap;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode
public class ConfigLdapImpl extends ConfigImplBase<ConfigLdap> implements MutableConfigLdap {
    private Boolean forceGroupMemberAttFullDn;
    private Boolean applyHeadlessValidation;
    private Long tokenExpiryRefreshUserLimitSeconds;
    /**
     * Final and built with the parent: getPaging and getGroup return these same instances for the
     * object's whole lifetime.
     */
    private final ConfigLdapPagingImpl paging = new ConfigLdapPagingImpl();
    private final ConfigLdapGroupImpl group = new ConfigLdapGroupImpl();
    private Long connectTimeoutMillis;
    private Long readTimeoutMillis;
    private String referralStrategy;
    /**
     * A primitive, unlike the fields above, so it reads 0 until setPoolTimeoutMillis runs and its
     * getter has no fallback.
     */
    private long poolTimeoutMillis;

    /**
     * {@inheritDoc}
     *
     * Defaults to {@code false}.
     */
    @Override
    public boolean getForceGroupMemberAttFullDn() {
        return Optional.ofNullable(forceGroupMemberAttFullDn).orElse(false);
    }

    public void setForceGroupMemberAttFullDn(boolean forceGroupMemberAttFullDn) {
        this.forceGroupMemberAttFullDn = forceGroupMemberAttFullDn;
    }

    @Override
    public boolean getApplyHeadlessValidation() {
        return Optional.ofNullable(applyHeadlessValidation).orElse(true);
    }

    @Override
    public long getTokenExpiryRefreshUserLimitSeconds() {
        // Unset falls back to 30 minutes, which TimeUnit converts to 1800 seconds.
        return Optional.ofNullable(tokenExpiryRefreshUserLimitSeconds).orElse(TimeUnit.MINUTES.toSeconds(30));
    }

    @Override
    public long getConnectTimeoutMillis() {
        // An unset connect timeout is 10000 ms (10 s); the read timeout below falls back to 15000
        // ms.
        return Optional.ofNullable(connectTimeoutMillis).orElse(10000L);
    }

    @Override
    public long getReadTimeoutMillis() {
        return Optional.ofNullable(readTimeoutMillis).orElse(15000L);
    }

    @Override
    public String getReferralStrategy() {
        // Null, empty and whitespace-only strings all fall back to follow: for "  " the isNotBlank
        // filter empties the Optional, so orElse supplies the default; any other text is returned
        // as stored.
        return Optional.ofNullable(referralStrategy)
                .filter(StringUtils::isNotBlank)
                .orElse("follow");
    }

    @Override
    public long getPoolTimeoutMillis() {
        return poolTimeoutMillis;
    }

    public void setApplyHeadlessValidation(boolean applyHeadlessValidation) {
        this.applyHeadlessValidation = applyHeadlessValidation;
    }

    public void setTokenExpiryRefreshUserLimitSeconds(long tokenExpiryRefreshUserLimitSeconds) {
        this.tokenExpiryRefreshUserLimitSeconds = ConfigArgUtils.requirePositive(
                tokenExpiryRefreshUserLimitSeconds, "ldap.token-expiry-refresh-user-limit-seconds");
    }

    public void setConnectTimeoutMillis(long connectTimeoutMillis) {
        this.connectTimeoutMillis = ConfigArgUtils.requirePositive(connectTimeoutMillis, "ldap.connect-timeout-millis");
    }

    public void setReadTimeoutMillis(long readTimeoutMillis) {
        this.readTimeoutMillis = ConfigArgUtils.requirePositive(readTimeoutMillis, "ldap.read-timeout-millis");
    }

    public void setReferralStrategy(String referralStrategy) {
        this.referralStrategy = referralStrategy;
    }

    public void setPoolTimeoutMillis(long poolTimeoutMillis) {
        this.poolTimeoutMillis = poolTimeoutMillis;
    }

    @Override
    public ConfigLdapPagingImpl getPaging() {
        return paging;
    }

    @Override
    public ConfigLdapGroupImpl getGroup() {
        return group;
    }
}
