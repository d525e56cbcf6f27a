/*
 * Stores a Realm as its name string and rebuilds it with Realm.valueOf, under the name
 * realmStringMapper.
 */
package org.jalrenor.access.server.db.entity.mapping;

import java.util.Optional;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component
public class RealmStringMapperConverter extends BidirectionalConverter<Realm, String> implements EntityConverter {
    public static final String TYPE = "realmStringMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public String convertTo(Realm source, Type<String> destinationType, MappingContext mappingContext) {
        // A null realm maps to a null string rather than failing.
        return Optional.ofNullable(source).map(Realm::getName).orElse(null);
    }

    @Override
    public Realm convertFrom(String source, Type<Realm> destinationType, MappingContext mappingContext) {
        // Null, empty or whitespace-only text all become a null realm; anything else goes to
        // Realm.valueOf as is, untrimmed.
        return StringUtils.isBlank(source) ? null : Realm.valueOf(source);
    }
}
