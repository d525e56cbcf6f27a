package org.jalrenor.access.server.service.license;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * A verified licence: its products keyed by product name.
 */
@Value
@Builder
public class License {
    String version;
    Boolean validateOnline;
    Map<String, Product> products;
}
