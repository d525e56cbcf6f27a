/*
 * Stores a ServiceId as its formatted name and rebuilds it from that text, registered under
 * serviceIdMapper.
 */
package org.jalrenor.access.server.db.entity.mapping;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component
public class ServiceIdMapperConverter extends BidirectionalConverter<ServiceId, String> implements EntityConverter {
    public static final String TYPE = "serviceIdMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public String convertTo(ServiceId serviceId, Type<String> destinationType, MappingContext mappingContext) {
        // convertFrom reverses this with ServiceId.fromFormattedName, so stored text must be in
        // the form getFormattedName writes.
        return serviceId.getFormattedName();
    }

    @Override
    public ServiceId convertFrom(String formattedName, Type<ServiceId> destinationType, MappingContext mappingContext) {
        return ServiceId.fromFormattedName(formattedName);
    }
}
