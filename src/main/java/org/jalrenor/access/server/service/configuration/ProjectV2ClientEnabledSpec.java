package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * Whether clients use the V2 project model.
 */
@Value
public class ProjectV2ClientEnabledSpec {
    boolean clientEnabled;
}
