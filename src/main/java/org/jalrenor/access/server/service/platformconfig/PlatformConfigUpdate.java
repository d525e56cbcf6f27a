package org.jalrenor.access.server.service.platformconfig;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.PlatformConfigUpdateType;

/**
 * Spring event telling that a platform configuration changed: one key (UPDATE, with its new value
 * and revision when known), all of them (FULL_INVALIDATION), or none (KEEP_ALIVE).
 */
@Value
@Builder
public class PlatformConfigUpdate {
    PlatformConfigUpdateType type;
    String configKey;
    String config;
    long revision;
}
