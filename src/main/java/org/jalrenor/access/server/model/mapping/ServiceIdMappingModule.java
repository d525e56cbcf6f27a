/*
 * Jackson module that makes a ServiceId travel as one JSON string. Writing emits
 * getFormattedName(), and reading passes the token's text to ServiceId.fromFormattedName(), so the
 * two methods must stay inverses of each other.
 */
package org.jalrenor.access.server.model.mapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import org.jalrenor.access.common.ServiceId;

/**
 * Writes a {@link ServiceId} as its formatted name ("type@instance") and reads it back.
 */
public class ServiceIdMappingModule extends SimpleModule {

    public ServiceIdMappingModule() {
        addSerializer(ServiceId.class, new JsonSerializer<>() {
            @Override
            public void serialize(ServiceId value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // Jackson routes null values to its own null serializer, so value is non-null
                // here.
                gen.writeString(value.getFormattedName());
            }
        });
        addDeserializer(ServiceId.class, new JsonDeserializer<>() {
            @Override
            public ServiceId deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // For a non-scalar token such as an object, getValueAsString() returns null, and
                // that null is passed to fromFormattedName as is.
                return ServiceId.fromFormattedName(p.getValueAsString());
            }
        });
    }
}
