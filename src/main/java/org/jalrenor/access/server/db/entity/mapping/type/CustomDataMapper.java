/*
 * Converts custom key/value data between two forms: the model's CustomData, and database entry
 * rows tagged with an owner id. It also converts between CustomDataImpl and plain string maps.
 * Writing turns each map entry into one DbCustomDataEntry, and reading puts every entry back into
 * a CustomDataImpl builder. GroupMapper and UserMapper name this class in their uses clause, and
 * GroupMapperImpl and UserMapperImpl call it for their custom data.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.service.mapper.MapperCentralConfig;
import org.mapstruct.Mapper;

/**
 * Maps {@link DbCustomDataEntry} to {@link CustomDataImpl}.
 */
@Mapper(config = MapperCentralConfig.class, componentModel = "spring")
public abstract class CustomDataMapper {

    @Nonnull
    public ImmutableSet<DbCustomDataEntry> customDataMap(@Nonnull CustomDataImpl customData, long ownerId) {
        // The cast selects the CustomData overload. Without it, the call would resolve to this
        // same method and recurse without end.
        return customDataMap((CustomData) customData, ownerId);
    }

    @Nonnull
    public ImmutableSet<DbCustomDataEntry> customDataMap(@Nonnull CustomData customData, long ownerId) {
        // The rows are gathered into a set, so rows that compare equal collapse into one. The
        // result is an immutable copy of that set.
        return ImmutableSet.copyOf(customData.toMap().entrySet().stream()
                          .map(e -> DbCustomDataEntry.newCustomDataEntry(ownerId, e.getKey())
                                            .propValue(e.getValue())
                                            .build())
                          .collect(Collectors.toSet()));
    }

    @Nonnull
    public CustomDataImpl customDataMap(@Nonnull Collection<DbCustomDataEntry> customDataEntries) {
        // An empty entry collection gives a CustomDataImpl built with no entries.
        CustomDataImpl.Builder customDataImpl = CustomDataImpl.builder();
        customDataEntries.forEach(dbCustomDataEntry -> customDataImpl.put(dbCustomDataEntry.getPropKey(), dbCustomDataEntry.getPropValue()));
        return customDataImpl.build();
    }

    @Nonnull
    public Map<String, String> customDataToMap(CustomDataImpl customData) {
        // A null input gives a new, empty, mutable HashMap rather than null, which keeps the
        // @Nonnull promise on the return.
        if (customData == null) {
            return new HashMap<>();
        } else {
            return customData.toMap();
        }
    }

    @Nonnull
    public CustomDataImpl mapToCustomData(@Nonnull Map<String, String> entries) {
        return CustomDataImpl.buildFrom(entries).build();
    }

}
