package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * Mails that warn users before their password expires.
 */
@Value
@Builder
public class NotificationsPasswordExpirySpec {
    boolean enabled;
    int daysBefore;
}
