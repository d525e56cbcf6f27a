/*
 * Ignores the source value and fills the target Long with the "ownerId" property of the Orika
 * mapping context, under the name dbIdMapper.
 */
package org.jalrenor.access.server.db.entity.mapping;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component
public class DbIdMapperConverter extends CustomConverter<Object, Long> implements EntityConverter {

    public static final String TYPE = "dbIdMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public Long convert(Object source, Type<? extends Long> destinationType, MappingContext mappingContext) {
        // Any Number is accepted, e.g. Integer 42 yields 42L; a missing property fails with
        // NullPointerException.
        return ((Number) mappingContext.getProperty("ownerId")).longValue();
    }

}
