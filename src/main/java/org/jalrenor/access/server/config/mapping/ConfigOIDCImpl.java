/*
 * Holds the OIDC settings: timeouts, TLS enforcement, a maximum expiry and three nested sections
 * (jwks, cache, github). Each scalar field stays null until its setter runs, and its getter then
 * supplies a default. The setters pass values through ConfigArgUtils checks before storing them.
 * equals and hashCode are written by hand over the effective values the getters return, so an
 * unset field and one set explicitly to its default compare and hash alike.
 */
package org.jalrenor.access.server.config.mapping;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.server.config.immutable.ConfigOIDC;
import org.jalrenor.access.server.config.mutable.MutableConfigOIDC;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Stores the OIDC configuration.
 *
 */
@GenerateDiffFunction
public class ConfigOIDCImpl extends ConfigImplBase<ConfigOIDC> implements MutableConfigOIDC {

    /**
     * TimeUnit converts one day to 86400 seconds. getMaxExpirySeconds returns this while
     * maxExpirySeconds is null.
     */
    public static final long DEFAULT_MAX_EXPIRY = TimeUnit.DAYS.toSeconds(1);

    /**
     * The nested sections are final and created up front, so their getters never return null and
     * callers edit them in place rather than replace them.
     */
    private final ConfigJwksImpl jwks = new ConfigJwksImpl();
    private final ConfigOidcCacheImpl cache = new ConfigOidcCacheImpl();
    private final ConfigGithubImpl github = new ConfigGithubImpl();
    /**
     * A null value means unset. getClaimPatternTimeoutMillis then returns 300 ms.
     */
    private Long claimPatternTimeoutMillis;

    private Integer readTimeoutMillis;
    private Integer connectTimeoutMillis;
    private Boolean enforceTls;
    private Long maxExpirySeconds;

    /**
     * Returns 10000 ms until setReadTimeoutMillis stores a value. The getter name carries the _2
     * suffix and the setter does not, but both use readTimeoutMillis.
     */
    @Override
    public int getReadTimeoutMillis_2() {
        return Optional.ofNullable(this.readTimeoutMillis).orElse(10000);
    }

    @Override
    public int getConnectTimeoutMillis_2() {
        return Optional.ofNullable(this.connectTimeoutMillis).orElse(10000);
    }

    @Override
    public boolean getEnforceTls() {
        return Optional.ofNullable(this.enforceTls).orElse(true);
    }

    /**
     * The value passes through requirePositive under the security.oidc.read-timeout-millis key
     * before it is stored.
     */
    public void setReadTimeoutMillis(Integer socketTimeoutMillis) {
        this.readTimeoutMillis = ConfigArgUtils.requirePositive(socketTimeoutMillis, "security.oidc.read-timeout-millis");
    }

    public void setConnectTimeoutMillis(Integer connectTimeoutMillis) {
        this.connectTimeoutMillis = ConfigArgUtils.requirePositive(connectTimeoutMillis, "security.oidc.connect-timeout-millis");
    }

    /**
     * Nothing is checked here, and storing null makes getEnforceTls fall back to true.
     */
    public void setEnforceTls(Boolean enforceTls) {
        this.enforceTls = enforceTls;
    }

    @Override
    public ConfigJwksImpl getJwks() {
        return jwks;
    }

    @Override
    public ConfigOidcCacheImpl getCache() {
        return cache;
    }

    @Override
    public ConfigGithubImpl getGithub() {
        return github;
    }

    /**
     * How long matching a claim against a configured pattern may take.
     */
    @Override
    public long getClaimPatternTimeoutMillis() {
        return Optional.ofNullable(claimPatternTimeoutMillis).orElse(300L);
    }

    public void setClaimPatternTimeoutMillis(Long claimPatternTimeoutMillis) {
        this.claimPatternTimeoutMillis = ConfigArgUtils.requirePositive(claimPatternTimeoutMillis,
                "security.oidc.claim-pattern-timeout-millis");
    }

    @Override
    public long getMaxExpirySeconds() {
        return this.maxExpirySeconds != null ? this.maxExpirySeconds : DEFAULT_MAX_EXPIRY;
    }

    public void setMaxExpirySeconds(Long maxExpiry) {
        // This uses the non-negative check, not the positive one the timeout setters use.
        this.maxExpirySeconds = ConfigArgUtils.requireNonNegative(maxExpiry, "security.oidc.max-expiry-seconds");
    }

    // Compares the effective values, so an unset field equals its default
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigOIDCImpl other)) {
            return false;
        }
        // Calling canEqual on the other object lets a subclass that overrides it refuse equality,
        // which keeps equals symmetric across the hierarchy.
        if (!other.canEqual(this)) {
            return false;
        }
        if (getReadTimeoutMillis_2() != other.getReadTimeoutMillis_2()) {
            return false;
        }
        if (getConnectTimeoutMillis_2() != other.getConnectTimeoutMillis_2()) {
            return false;
        }
        if (getEnforceTls() != other.getEnforceTls()) {
            return false;
        }
        if (getMaxExpirySeconds() != other.getMaxExpirySeconds()) {
            return false;
        }
        // The nested sections are compared with their own equals only after the cheaper scalar
        // checks have passed.
        return getJwks().equals(other.getJwks()) && getCache().equals(other.getCache())
                && getGithub().equals(other.getGithub())
                && getClaimPatternTimeoutMillis() == other.getClaimPatternTimeoutMillis();
    }

    protected boolean canEqual(Object other) {
        return other instanceof ConfigOIDCImpl;
    }

    @Override
    public int hashCode() {
        // The hash covers the same getter values that equals compares, so equal objects get equal
        // hashes. 79 and 97 are simply distinct contributions for true and false.
        int result = 1;
        result = result * 59 + getReadTimeoutMillis_2();
        result = result * 59 + getConnectTimeoutMillis_2();
        result = result * 59 + (getEnforceTls() ? 79 : 97);
        result = result * 59 + Long.hashCode(getMaxExpirySeconds());
        result = result * 59 + getJwks().hashCode();
        result = result * 59 + getCache().hashCode();
        result = result * 59 + getGithub().hashCode();
        result = result * 59 + Long.hashCode(getClaimPatternTimeoutMillis());
        return result;
    }
}
