/*
 * Immutable record of a feature identifier, a count and string attributes, built through a Lombok
 * builder.
 */
package org.jalrenor.access.server.service.callhome.client;

import java.util.Map;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class Feature {
    String featureId;
    int count;
    /**
     * The builder gains attribute(key, value) for adding entries one at a time.
     */
    @Singular("attribute")
    Map<String, String> attributes;
}
