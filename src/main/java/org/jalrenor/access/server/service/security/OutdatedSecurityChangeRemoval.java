package org.jalrenor.access.server.service.security;

import lombok.Value;

import org.jalrenor.common.ClockUtils;

/**
 * Application event asking the listeners to remove stored security change events that are
 * outdated; the age limit counts back from the time the event was created.
 */
@Value
public class OutdatedSecurityChangeRemoval {
    long baseTimestamp = ClockUtils.epochMillis();
}
