/*
 * An immutable, builder-made group of general LDAP settings, with the paging and group settings
 * nested as their own value objects.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * General LDAP settings.
 */
@Value
@Builder
public class LdapConfigurationSpec {
    boolean forceGroupMemberAttFullDn;
    boolean applyHeadlessValidation;
    long connectTimeoutMillis;
    long readTimeoutMillis;
    String referralStrategy;
    long poolTimeoutMillis;
    LdapPagingConfigSpec paging;
    LdapGroupConfigSpec group;
}
