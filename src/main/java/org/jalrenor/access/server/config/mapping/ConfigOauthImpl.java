/*
 * Holds OAuth login settings: four nullable flags, each read through a getter that supplies a
 * default while unset, plus a nested claim-mapping section. The setters implement
 * MutableConfigOauth methods and take primitives, so a flag once set cannot go back to unset. The
 * claim-mapping object is created with this one and returned by reference, so callers configure it
 * in place.
 */
package org.jalrenor.access.server.config.mapping;

import jakarta.annotation.Nonnull;

import java.util.Optional;

import lombok.EqualsAndHashCode;

import org.jalrenor.access.server.config.immutable.ConfigOauth;
import org.jalrenor.access.server.config.mutable.MutableConfigOauth;
import org.jalrenor.common.config.diff.GenerateDiffFunction;
import org.jalrenor.config.bean.ConfigImplBase;

@GenerateDiffFunction
@EqualsAndHashCode
public class ConfigOauthImpl extends ConfigImplBase<ConfigOauth> implements MutableConfigOauth {
    private Boolean autoPairUsers;
    private Boolean skipUserInfoCall;
    private Boolean useAccessToken;
    private Boolean populateGroupsFromToken;
    private final ConfigClaimMappingImpl claimMapping = new ConfigClaimMappingImpl();

    @Override
    public boolean getAutoPairUsers() {
        // Auto-pairing is the one flag that defaults to true; the other three default to false.
        return Optional.ofNullable(autoPairUsers).orElse(true);
    }

    @Override
    public boolean getSkipUserInfoCall() {
        return Optional.ofNullable(skipUserInfoCall).orElse(false);
    }

    @Override
    public boolean getUseAccessToken() {
        return Optional.ofNullable(useAccessToken).orElse(false);
    }

    @Override
    public boolean getPopulateGroupsFromToken() {
        return Optional.ofNullable(populateGroupsFromToken).orElse(false);
    }

    @Nonnull
    @Override
    public ConfigClaimMappingImpl getClaimMapping() {
        // Always this same instance, never null.
        return claimMapping;
    }

    @Override
    public void setAutoPairUsers(boolean autoPairUsers) {
        this.autoPairUsers = autoPairUsers;
    }

    @Override
    public void setSkipUserInfoCall(boolean skipUserInfoCall) {
        this.skipUserInfoCall = skipUserInfoCall;
    }

    @Override
    public void setUseAccessToken(boolean useAccessToken) {
        this.useAccessToken = useAccessToken;
    }

    @Override
    public void setPopulateGroupsFromToken(boolean populateGroupsFromToken) {
        this.populateGroupsFromToken = populateGroupsFromToken;
    }
}
