package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * Whether project resources may be shared with all projects.
 */
@Value
public class ShareWithAllEnabledSpec {
    boolean shareWithAllEnabled;
}
