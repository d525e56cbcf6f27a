package org.jalrenor.access.server.service.configuration;

import java.util.List;

import lombok.Value;

/**
 * The authentication realms that are enabled.
 */
@Value
public class EnabledRealmsSpec {
    List<String> enabledRealms;
}
