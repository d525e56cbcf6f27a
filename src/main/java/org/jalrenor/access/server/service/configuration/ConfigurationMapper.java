/*
 * MapStruct mapper between configuration objects and spec objects. Each fromConfig overload turns
 * an immutable config (or a mutable claim mapping) into a spec. Each updateConfig copies spec
 * fields onto an existing mutable config in place. The "default" component model means the
 * generated implementation is not registered as a Spring bean.
 */
package org.jalrenor.access.server.service.configuration;

import org.jalrenor.access.server.config.immutable.ConfigLdap;
import org.jalrenor.access.server.config.immutable.ConfigMtls;
import org.jalrenor.access.server.config.immutable.ConfigNotificationsPasswordExpiry;
import org.jalrenor.access.server.config.immutable.ConfigOauth;
import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;
import org.jalrenor.access.server.config.mutable.MutableConfigClaimMapping;
import org.jalrenor.access.server.config.mutable.MutableConfigMtls;
import org.jalrenor.access.server.config.mutable.MutableConfigOauth;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "default")
public interface ConfigurationMapper {
    /**
     * Mutates the passed config and returns nothing.
     */
    void updateConfig(MTlsConfigurationSpec spec, @MappingTarget MutableConfigMtls config);

    MTlsConfigurationSpec fromConfig(ConfigMtls config);

    UserLockPolicyConfigSpec fromConfig(ConfigUserLockPolicy config);

    NotificationsPasswordExpirySpec fromConfig(ConfigNotificationsPasswordExpiry config);

    LdapConfigurationSpec fromConfig(ConfigLdap config);

    void updateConfig(OauthConfigurationSpec spec, @MappingTarget MutableConfigOauth config);

    OauthConfigurationSpec fromConfig(ConfigOauth config);

    /**
     * Unlike the other fromConfig overloads, this one takes the mutable claim mapping type.
     */
    ClaimMappingSpec fromConfig(MutableConfigClaimMapping config);

    void updateConfig(ClaimMappingSpec spec, @MappingTarget MutableConfigClaimMapping config);
}
