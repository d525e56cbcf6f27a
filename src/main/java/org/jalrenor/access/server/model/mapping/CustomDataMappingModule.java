package org.jalrenor.access.server.model.mapping;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.CustomDatumImpl;

/**
 * Reads custom data, written as {@code {"data": {key: {"value", "sensitive", "clusterLocal"}}}} or, by the
 * upgrade steps of old backups, as {@code {key: {"value", "sensitive"}}}, into {@link CustomDataImpl} and
 * {@link CustomDatumImpl}. A missing flag reads as false.
 */
public class CustomDataMappingModule extends SimpleModule {

    public CustomDataMappingModule() {
        addAbstractTypeMapping(CustomData.class, CustomDataImpl.class);
        addAbstractTypeMapping(CustomDatum.class, CustomDatumImpl.class);
        addDeserializer(CustomDatumImpl.class, new JsonDeserializer<>() {
            @Override
            public CustomDatumImpl deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                return toDatum(p.readValueAsTree());
            }
        });
        addDeserializer(CustomDataImpl.class, new JsonDeserializer<>() {
            @Override
            public CustomDataImpl deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                JsonNode tree = p.readValueAsTree();
                // The upgrade steps of old backups write the entries without the "data" wrapper.
                JsonNode data = tree.size() == 1 && tree.path("data").isObject() ? tree.get("data") : tree;
                CustomDataImpl.Builder builder = CustomDataImpl.builder();
                for (Iterator<Map.Entry<String, JsonNode>> it = data.fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> entry = it.next();
                    builder.put(entry.getKey(), entry.getValue().isNull() ? null : toDatum(entry.getValue()));
                }
                return builder.build();
            }
        });
    }

    private static CustomDatumImpl toDatum(JsonNode node) {
        JsonNode value = node.path("value");
        return new CustomDatumImpl(value.isMissingNode() || value.isNull() ? null : value.asText(),
                node.path("sensitive").asBoolean(false), node.path("clusterLocal").asBoolean(false));
    }
}
