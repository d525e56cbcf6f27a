package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * How many environments may be defined globally and per project.
 */
@Value
public class EnvironmentsConfigSpec {
    int globalLimit;
    int projectLimit;
}
