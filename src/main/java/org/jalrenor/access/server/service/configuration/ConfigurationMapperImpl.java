/*
 * Implements ConfigurationMapper by plain field-by-field copying. The fromConfig methods read each
 * getter of a config object into a Lombok builder and build a spec. The protected helpers convert
 * nested LDAP paging, group and group-search sections and the OAuth claim mapping the same way.
 * Every method returns null or does nothing when given null, so an absent section becomes a null
 * field in the parent spec.
 */
package org.jalrenor.access.server.service.configuration;

import org.jalrenor.access.server.config.immutable.ConfigClaimMapping;
import org.jalrenor.access.server.config.immutable.ConfigLdap;
import org.jalrenor.access.server.config.immutable.ConfigLdapGroup;
import org.jalrenor.access.server.config.immutable.ConfigLdapGroupSearch;
import org.jalrenor.access.server.config.immutable.ConfigLdapPaging;
import org.jalrenor.access.server.config.immutable.ConfigMtls;
import org.jalrenor.access.server.config.immutable.ConfigNotificationsPasswordExpiry;
import org.jalrenor.access.server.config.immutable.ConfigOauth;
import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;
import org.jalrenor.access.server.config.mutable.MutableConfigClaimMapping;
import org.jalrenor.access.server.config.mutable.MutableConfigMtls;
import org.jalrenor.access.server.config.mutable.MutableConfigOauth;

public class ConfigurationMapperImpl implements ConfigurationMapper {

    @Override
    public void updateConfig(MTlsConfigurationSpec spec, MutableConfigMtls config) {
        // A null spec leaves the config untouched.
        if ( spec == null ) {
            return;
        }

        // Each of the seven fields is overwritten unconditionally, so a null header name in the
        // spec clears the config's header name rather than keeping the old one.
        config.setEnabled( spec.isEnabled() );
        config.setHeaderName( spec.getHeaderName() );
        config.setCacheExpirySecs( spec.getCacheExpirySecs() );
        config.setExtractionRegex( spec.getExtractionRegex() );
        config.setNoAutoCreateUsers( spec.isNoAutoCreateUsers() );
        config.setAllowUserToAccessProfile( spec.isAllowUserToAccessProfile() );
        config.setSyncLdapGroups( spec.isSyncLdapGroups() );
    }

    @Override
    public MTlsConfigurationSpec fromConfig(ConfigMtls config) {
        // A null config maps to a null spec rather than to a spec with default values.
        if ( config == null ) {
            return null;
        }

        MTlsConfigurationSpec.MTlsConfigurationSpecBuilder mTlsConfigurationSpec = MTlsConfigurationSpec.builder();

        // The spec exposes these as is-style getters while the config uses get-style getters,
        // which is why updateConfig reads isEnabled and this method reads getEnabled.
        mTlsConfigurationSpec.enabled( config.getEnabled() );
        mTlsConfigurationSpec.headerName( config.getHeaderName() );
        mTlsConfigurationSpec.cacheExpirySecs( config.getCacheExpirySecs() );
        mTlsConfigurationSpec.extractionRegex( config.getExtractionRegex() );
        mTlsConfigurationSpec.noAutoCreateUsers( config.getNoAutoCreateUsers() );
        mTlsConfigurationSpec.allowUserToAccessProfile( config.getAllowUserToAccessProfile() );
        mTlsConfigurationSpec.syncLdapGroups( config.getSyncLdapGroups() );

        return mTlsConfigurationSpec.build();
    }

    @Override
    public UserLockPolicyConfigSpec fromConfig(ConfigUserLockPolicy config) {
        if ( config == null ) {
            return null;
        }

        UserLockPolicyConfigSpec.UserLockPolicyConfigSpecBuilder userLockPolicyConfigSpec = UserLockPolicyConfigSpec.builder();

        // Eight lock-policy values are copied one to one; nothing is converted, so units such as
        // seconds, days and milliseconds carry over unchanged.
        userLockPolicyConfigSpec.attempts( config.getAttempts() );
        userLockPolicyConfigSpec.secondsToUnlock( config.getSecondsToUnlock() );
        userLockPolicyConfigSpec.passwordExpiryDays( config.getPasswordExpiryDays() );
        userLockPolicyConfigSpec.adminPasswordExpirable( config.getAdminPasswordExpirable() );
        userLockPolicyConfigSpec.maxLoginDelayMillis( config.getMaxLoginDelayMillis() );
        userLockPolicyConfigSpec.baseLoginDelayMillis( config.getBaseLoginDelayMillis() );
        userLockPolicyConfigSpec.maxLoginDelayIncorrectAttempts( config.getMaxLoginDelayIncorrectAttempts() );
        userLockPolicyConfigSpec.clientLoginSuspensionEnabled( config.getClientLoginSuspensionEnabled() );

        return userLockPolicyConfigSpec.build();
    }

    @Override
    public NotificationsPasswordExpirySpec fromConfig(ConfigNotificationsPasswordExpiry config) {
        if ( config == null ) {
            return null;
        }

        NotificationsPasswordExpirySpec.NotificationsPasswordExpirySpecBuilder notificationsPasswordExpirySpec = NotificationsPasswordExpirySpec.builder();

        notificationsPasswordExpirySpec.enabled( config.getEnabled() );
        notificationsPasswordExpirySpec.daysBefore( config.getDaysBefore() );

        return notificationsPasswordExpirySpec.build();
    }

    @Override
    public LdapConfigurationSpec fromConfig(ConfigLdap config) {
        if ( config == null ) {
            return null;
        }

        LdapConfigurationSpec.LdapConfigurationSpecBuilder ldapConfigurationSpec = LdapConfigurationSpec.builder();

        // The scalar LDAP settings are copied directly; paging and group are nested sections
        // converted through the helpers below.
        ldapConfigurationSpec.forceGroupMemberAttFullDn( config.getForceGroupMemberAttFullDn() );
        ldapConfigurationSpec.applyHeadlessValidation( config.getApplyHeadlessValidation() );
        ldapConfigurationSpec.connectTimeoutMillis( config.getConnectTimeoutMillis() );
        ldapConfigurationSpec.readTimeoutMillis( config.getReadTimeoutMillis() );
        ldapConfigurationSpec.referralStrategy( config.getReferralStrategy() );
        ldapConfigurationSpec.poolTimeoutMillis( config.getPoolTimeoutMillis() );
        // A ConfigLdap with no paging section gives a spec whose paging is null.
        ldapConfigurationSpec.paging( configLdapPagingToLdapPagingConfigSpec( config.getPaging() ) );
        ldapConfigurationSpec.group( configLdapGroupToLdapGroupConfigSpec( config.getGroup() ) );

        return ldapConfigurationSpec.build();
    }

    @Override
    public void updateConfig(OauthConfigurationSpec spec, MutableConfigOauth config) {
        // Only the four flags are written; the claim mapping inside the OAuth config is not
        // changed here and has its own updateConfig.
        if ( spec == null ) {
            return;
        }

        config.setAutoPairUsers( spec.isAutoPairUsers() );
        config.setSkipUserInfoCall( spec.isSkipUserInfoCall() );
        config.setUseAccessToken( spec.isUseAccessToken() );
        config.setPopulateGroupsFromToken( spec.isPopulateGroupsFromToken() );
    }

    @Override
    public OauthConfigurationSpec fromConfig(ConfigOauth config) {
        if ( config == null ) {
            return null;
        }

        OauthConfigurationSpec.OauthConfigurationSpecBuilder oauthConfigurationSpec = OauthConfigurationSpec.builder();

        oauthConfigurationSpec.autoPairUsers( config.getAutoPairUsers() );
        oauthConfigurationSpec.skipUserInfoCall( config.getSkipUserInfoCall() );
        oauthConfigurationSpec.useAccessToken( config.getUseAccessToken() );
        oauthConfigurationSpec.populateGroupsFromToken( config.getPopulateGroupsFromToken() );
        // The nested claim mapping is converted from the immutable ConfigClaimMapping by the
        // helper, not by the public fromConfig overload that takes the mutable type.
        oauthConfigurationSpec.claimMapping( configClaimMappingToClaimMappingSpec( config.getClaimMapping() ) );

        return oauthConfigurationSpec.build();
    }

    @Override
    public ClaimMappingSpec fromConfig(MutableConfigClaimMapping config) {
        if ( config == null ) {
            return null;
        }

        ClaimMappingSpec.ClaimMappingSpecBuilder claimMappingSpec = ClaimMappingSpec.builder();

        claimMappingSpec.email( config.getEmail() );
        claimMappingSpec.username( config.getUsername() );
        // Groups are read through getGroups_2, while updateConfig writes them back through
        // setGroups.
        claimMappingSpec.groups( config.getGroups_2() );

        return claimMappingSpec.build();
    }

    @Override
    public void updateConfig(ClaimMappingSpec spec, MutableConfigClaimMapping config) {
        // As with the other update methods, a null spec leaves the claim mapping as it was.
        if ( spec == null ) {
            return;
        }

        // All three fields are overwritten, including with null values from the spec.
        config.setEmail( spec.getEmail() );
        config.setUsername( spec.getUsername() );
        config.setGroups( spec.getGroups() );
    }

    /**
     * Converts the LDAP paging section and returns null when it is absent.
     */
    protected LdapPagingConfigSpec configLdapPagingToLdapPagingConfigSpec(ConfigLdapPaging configLdapPaging) {
        if ( configLdapPaging == null ) {
            return null;
        }

        LdapPagingConfigSpec.LdapPagingConfigSpecBuilder ldapPagingConfigSpec = LdapPagingConfigSpec.builder();

        ldapPagingConfigSpec.maxPageSize( configLdapPaging.getMaxPageSize() );
        ldapPagingConfigSpec.blacklistExpireAfterWriteMinutes( configLdapPaging.getBlacklistExpireAfterWriteMinutes() );

        return ldapPagingConfigSpec.build();
    }

    /**
     * Innermost LDAP conversion, reached only through configLdapGroupToLdapGroupConfigSpec.
     */
    protected LdapGroupSearchConfigSpec configLdapGroupSearchToLdapGroupSearchConfigSpec(ConfigLdapGroupSearch configLdapGroupSearch) {
        if ( configLdapGroupSearch == null ) {
            return null;
        }

        LdapGroupSearchConfigSpec.LdapGroupSearchConfigSpecBuilder ldapGroupSearchConfigSpec = LdapGroupSearchConfigSpec.builder();

        ldapGroupSearchConfigSpec.disableAttributesLimitation( configLdapGroupSearch.getDisableAttributesLimitation() );
        ldapGroupSearchConfigSpec.filterThreshold( configLdapGroupSearch.getFilterThreshold() );

        return ldapGroupSearchConfigSpec.build();
    }

    /**
     * Converts the nested search section first, so a group with no search section gives a group
     * spec whose search is null while cleanOnFail is still copied.
     */
    protected LdapGroupConfigSpec configLdapGroupToLdapGroupConfigSpec(ConfigLdapGroup configLdapGroup) {
        if ( configLdapGroup == null ) {
            return null;
        }

        LdapGroupConfigSpec.LdapGroupConfigSpecBuilder ldapGroupConfigSpec = LdapGroupConfigSpec.builder();

        ldapGroupConfigSpec.search( configLdapGroupSearchToLdapGroupSearchConfigSpec( configLdapGroup.getSearch() ) );
        ldapGroupConfigSpec.cleanOnFail( configLdapGroup.getCleanOnFail() );

        return ldapGroupConfigSpec.build();
    }

    /**
     * Same field mapping as fromConfig(MutableConfigClaimMapping), but from the immutable
     * claim-mapping type used inside ConfigOauth.
     */
    protected ClaimMappingSpec configClaimMappingToClaimMappingSpec(ConfigClaimMapping configClaimMapping) {
        if ( configClaimMapping == null ) {
            return null;
        }

        ClaimMappingSpec.ClaimMappingSpecBuilder claimMappingSpec = ClaimMappingSpec.builder();

        claimMappingSpec.email( configClaimMapping.getEmail() );
        claimMappingSpec.username( configClaimMapping.getUsername() );
        claimMappingSpec.groups( configClaimMapping.getGroups_2() );

        return claimMappingSpec.build();
    }
}
