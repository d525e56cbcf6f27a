/*
 * An immutable, builder-made value holding the LDAP page size limit and an expiry measured in
 * minutes.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * Paging of LDAP searches.
 */
@Value
@Builder
public class LdapPagingConfigSpec {
    int maxPageSize;
    int blacklistExpireAfterWriteMinutes;
}
