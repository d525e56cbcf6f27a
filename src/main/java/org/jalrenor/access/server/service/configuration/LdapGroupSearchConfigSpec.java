/*
 * An immutable, builder-made value that holds two group search settings: a boolean flag and an
 * integer threshold.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * LDAP group search settings.
 */
@Value
@Builder
public class LdapGroupSearchConfigSpec {
    boolean disableAttributesLimitation;
    int filterThreshold;
}
