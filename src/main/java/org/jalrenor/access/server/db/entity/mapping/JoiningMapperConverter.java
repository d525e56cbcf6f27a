/*
 * Stores a collection of strings as one comma-separated string and splits it back into an
 * immutable set.
 */
package org.jalrenor.access.server.db.entity.mapping;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.stream.Collectors;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component
public class JoiningMapperConverter extends BidirectionalConverter<Collection<String>, String> implements EntityConverter {

    public static final String TYPE = "joiningMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public String convertTo(Collection<String> source, Type<String> destinationType, MappingContext mappingContext) {
        // Elements must not contain commas, or they come back split into several values.
        return source.stream().collect(Collectors.joining(","));
    }

    @Override
    public Collection<String> convertFrom(String source, Type<Collection<String>> destinationType, MappingContext mappingContext) {
        // Without this check "".split would yield one empty element rather than an empty set.
        if (source.isEmpty()) {
            return ImmutableSet.of();
        }
        // Duplicates collapse and first-seen order is kept, so "a,b,a" gives {a, b}; trailing
        // empty parts are dropped by split.
        return ImmutableSet.copyOf(source.split(","));
    }
}
