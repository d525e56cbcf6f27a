/*
 * Converts a CustomData key-value map to and from a collection of database entries that each hold
 * one key and value together with an owner id. In the model-to-database direction that id comes
 * from the "ownerId" property of the Orika mapping context, which may hold any Number. The two
 * static methods do the work and can also be called directly.
 */
package org.jalrenor.access.server.db.entity.mapping;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.converter.BidirectionalConverter;
import ma.glasnost.orika.converter.ConverterFactory;
import ma.glasnost.orika.metadata.Type;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.service.entity.mapper.EntityConverter;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component
public class CustomDataMapperConverter extends BidirectionalConverter<CustomData, Collection<DbCustomDataEntry>> implements EntityConverter {

    public static final String TYPE = "customDataMapper";

    @Override
    public void register(ConverterFactory converterFactory) {
        converterFactory.registerConverter(TYPE, this);
    }

    @Override
    public Collection<DbCustomDataEntry> convertTo(CustomData source, Type<Collection<DbCustomDataEntry>> destinationType, MappingContext mappingContext) {
        return customDataToDbEntries(((Number) mappingContext.getProperty("ownerId")).longValue(), source);
    }

    @Override
    public CustomData convertFrom(Collection<DbCustomDataEntry> source, Type<CustomData> destinationType, MappingContext mappingContext) {
        return dbEntriesToCustomData(source);
    }

    @Nonnull
    public static Collection<DbCustomDataEntry> customDataToDbEntries(long ownerId, @Nonnull CustomData customData) {
        // Each map entry becomes one entry; e.g. owner 7 with {color=red} gives a single entry for
        // owner 7, key color, value red. Results go into a Set, so entries that compare equal
        // collapse.
        return customData.toMap().entrySet().stream()
                .map(entry ->
                        DbCustomDataEntry.newCustomDataEntry(ownerId, entry.getKey())
                                .propValue(entry.getValue())
                                .build()
                )
                .collect(Collectors.toSet());
    }

    @Nonnull
    public static CustomData dbEntriesToCustomData(@Nonnull Collection<DbCustomDataEntry> entries) {
        CustomDataImpl.Builder builder = CustomDataImpl.builder();
        // Every entry is put into the builder by key in the collection's iteration order.
        entries.forEach(entry -> builder.put(entry.getPropKey(), entry.getPropValue()));
        return builder.build();
    }
}
