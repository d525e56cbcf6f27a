package org.jalrenor.access.server.config.mapping;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.mutable.MutableConfigMtls;
import org.jalrenor.common.ConfigArgUtils;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

/**
 * Optional mTLS settings. Each getter supplies a default while the field is null. callSuper is
 * false, so equality ignores any state held in ConfigImplBase.
 */
@EqualsAndHashCode(callSuper = false)
@GenerateDiffFunction
public class ConfigMtlsImpl extends ConfigImplBase<ConfigMtlsImpl> implements MutableConfigMtls {
    // cacheExpirySecs is an optional parameter, but if specified, it must be a positive number
    private Integer cacheExpirySecs;

    // enabled is an optional parameter, default when absent is false
    private Boolean enabled;

    // headerName is an optional parameter, default when absent is X-JFrog-Client-Cert
    private String headerName;

    // extractionRegex is an optional parameter, default when absent is (.*), allowing extraction of the entire header value
    private String extractionRegex;

    // noAutoCreateUsers is an optional parameter, default when absent is false
    private Boolean noAutoCreateUsers;

    // allowUserToAccessProfile is an optional parameter, default when absent is false
    private Boolean allowUserToAccessProfile;

    /**
     * syncLdapGroups is an optional parameter, default when absent is false.
     */
    private Boolean syncLdapGroups;

    @Override
    public void setCacheExpirySecs(int cacheExpirySeconds) {
        // Zero clears the field, so the getter falls back to its default of 100. Every other value
        // must pass requirePositive.
        if (cacheExpirySeconds == 0) {
            this.cacheExpirySecs = null;
        } else {
            this.cacheExpirySecs = ConfigArgUtils.requirePositive(cacheExpirySeconds, "mtls.cache-expiry-secs");
        }
    }

    /**
     * These setters take primitives, so once a boolean is set it cannot go back to unset. Only
     * cacheExpirySecs can be cleared, by passing 0.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getCacheExpirySecs() {
        // Gives 100 when the value was never set or was set to 0.
        return Optional.ofNullable(cacheExpirySecs).orElse(100);
    }

    @Override
    public boolean getEnabled() {
        return Optional.ofNullable(enabled).orElse(false);
    }

    @Override
    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    @Override
    public String getHeaderName() {
        return Optional.ofNullable(this.headerName).orElse("X-JFrog-Client-Cert");
    }

    @Override
    public String getExtractionRegex() {
        return Optional.ofNullable(this.extractionRegex).orElse("(.*)");
    }

    @Override
    public void setExtractionRegex(String extractionRegex) {
        this.extractionRegex = extractionRegex;
    }

    @Override
    public boolean getNoAutoCreateUsers() {
        return Optional.ofNullable(this.noAutoCreateUsers).orElse(false);
    }

    @Override
    public boolean getAllowUserToAccessProfile() {
        return Optional.ofNullable(this.allowUserToAccessProfile).orElse(false);
    }

    @Override
    public boolean getSyncLdapGroups() {
        return Optional.ofNullable(this.syncLdapGroups).orElse(false);
    }

    @Override
    public void setNoAutoCreateUsers(boolean noAutoCreateUsers) {
        this.noAutoCreateUsers = noAutoCreateUsers;
    }

    @Override
    public void setAllowUserToAccessProfile(boolean allowUserToAccessProfile) {
        this.allowUserToAccessProfile = allowUserToAccessProfile;
    }

    @Override
    public void setSyncLdapGroups(boolean syncLdapGroups) {
        this.syncLdapGroups = syncLdapGroups;
    }
}
