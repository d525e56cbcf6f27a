package org.jalrenor.access.server.service.communication.federation.serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Jackson mixin that keeps clusterLocal out of the JSON in both directions.
 */
public class CustomDatumImplMixin {

    /**
     * Discarded when serialized and ignored when deserialized.
     */
    @JsonIgnore
    private boolean clusterLocal;
}
