/*
 * Converts between the UserStatus model value and its string form during Orika mapping,
 * registering itself in the converter factory under a fixed id so mappings can select it by name.
 * Going to a string uses the status name; coming back, unrecognized text becomes DISABLED.
 */
package org.jalrenor.access.server.db.entity.mapping;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

@Component
public class UserStatusStringMapperConverter extends BidirectionalConverter<UserStatus, String> implements EntityConverter {

    /**
     * Id under which register adds this converter; mappings that name this id use it for
     * UserStatus/String fields.
     */
    public static final String TYPE = "userStatusStringMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public String convertTo(UserStatus source, Type<String> destinationType, MappingContext mappingContext) {
        return source.getName();
    }

    @Override
    public UserStatus convertFrom(String source, Type<UserStatus> destinationType, MappingContext mappingContext) {
        // A status that couldn't be recognized is considered disabled.
        return UserStatus.valueOfOrDefault(source, UserStatus.DISABLED);
    }
}
