/*
 * Installs a deserializer modifier that wraps each standard Jackson EnumDeserializer in a
 * case-insensitive matcher; every other enum deserializer is returned unchanged.
 */
package org.jalrenor.access.server.model.mapping;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.EnumDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

/**
 * Reads enum constants by name ignoring case ("enabled" reads as ENABLED). Enums with their own
 * creator are left to it, and values that match no name go to Jackson's own enum handling.
 */
public class CustomEnumMappingModule extends SimpleModule {

    public CustomEnumMappingModule() {
        setDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyEnumDeserializer(DeserializationConfig config, JavaType type,
                    BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                // Only Jackson's plain EnumDeserializer is wrapped; an enum that has its own
                // deserializer or creator keeps it.
                return deserializer instanceof EnumDeserializer
                        ? new CaseInsensitiveEnumDeserializer(type.getRawClass(), deserializer)
                        : deserializer;
            }
        });
    }

    /**
     * Implements ContextualDeserializer so that per-property setup of the wrapped deserializer
     * still happens behind the wrapper.
     */
    private static final class CaseInsensitiveEnumDeserializer extends JsonDeserializer<Object>
            implements ContextualDeserializer {
        private final Class<?> enumType;
        private final JsonDeserializer<?> delegate;

        private CaseInsensitiveEnumDeserializer(Class<?> enumType, JsonDeserializer<?> delegate) {
            this.enumType = enumType;
            this.delegate = delegate;
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Only string tokens are matched by name; numbers and other tokens go straight to the
            // delegate.
            if (p.currentToken() == JsonToken.VALUE_STRING) {
                // Trimming lets " enabled " match ENABLED.
                String text = p.getText().trim();
                // Scans the constants in declaration order for each value, so when two constants
                // differ only in case, the first declared one always wins.
                for (Object constant : enumType.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
                        return constant;
                    }
                }
            }
            // Text that matches no constant name falls back to Jackson's own rules, so its
            // settings for unknown values still decide the result.
            return delegate.deserialize(p, ctxt);
        }

        @Override
        public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
                throws JsonMappingException {
            // Contextualizes the delegate when it supports this, so per-property enum settings
            // reach it.
            JsonDeserializer<?> contextual = delegate instanceof ContextualDeserializer c
                    ? c.createContextual(ctxt, property) : delegate;
            // Keeps this wrapper when contextualization returned the same delegate; otherwise it
            // wraps the new delegate so that property still gets case-insensitive matching.
            return contextual == delegate ? this : new CaseInsensitiveEnumDeserializer(enumType, contextual);
        }
    }
}
