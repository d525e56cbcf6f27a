package org.jalrenor.access.server.service.user;

import lombok.Builder;
import lombok.Value;

/**
 * A custom data value to store, whether it is sensitive (stored encrypted) and whether it stays
 * on this cluster (not federated).
 */
@Value
@Builder
public class CustomDatumSpec {
    String value;
    boolean sensitive;
    boolean clusterLocal;
}
