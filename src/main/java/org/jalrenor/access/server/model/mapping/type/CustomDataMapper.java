/*
 * Converts custom data between the model form, a map of keys to datums, and the database form, a
 * set of entry rows tied to an owner id. Writing builds one row per key and encrypts only the
 * values flagged sensitive, using the injected crypto service. Reading rebuilds the map from the
 * rows and runs every stored value through decryption unless the caller asks for the values to
 * stay as stored. The per-datum conversion is public so other mappers can reuse it.
 */
package org.jalrenor.access.server.model.mapping.type;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jalrenor.access.server.db.entity.DbCustomDataEntry;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDataImpl;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.CustomDatumImpl;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.security.CryptoService;
import org.mapstruct.Mapper;
import org.springframework.beans.factory.annotation.Autowired;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public abstract class CustomDataMapper {
    /**
     * Spring injects this on the component subclass; every sensitive write and every default read
     * goes through it.
     */
    @Autowired
    private CryptoService cryptoService;

    @Nonnull
    public ImmutableSet<DbCustomDataEntry> customDataMap(@Nonnull CustomDataImpl customData, long ownerId) {
        // The cast is required, because without it the call would resolve to this more specific
        // overload again and recurse without end.
        return customDataMap((CustomData) customData, ownerId);
    }

    @Nonnull
    public ImmutableSet<DbCustomDataEntry> customDataMap(@Nonnull CustomData customData, long ownerId) {
        return ImmutableSet.copyOf(customData.toMap().entrySet().stream()
                .map(entry -> {
                    CustomDatum datum = entry.getValue();
                    // Only sensitive values are encrypted and the rest are stored as given, while
                    // the read path calls decryptIfNeeded on every value.
                    return DbCustomDataEntry.newCustomDataEntry(ownerId, entry.getKey())
                            .propValue(datum.isSensitive() ? cryptoService.encryptIfNeeded(datum.getValue()) :
                                    datum.getValue())
                            .sensitive(datum.isSensitive())
                            .clusterLocal(datum.isClusterLocal())
                            .build();
                })
                .collect(Collectors.toSet()));
    }

    @Nonnull
    public CustomDataImpl customDataMap(@Nullable Collection<DbCustomDataEntry> entries) {
        return customDataMap(entries, false);
    }

    @Nonnull
    public CustomDataImpl customDataMap(@Nullable Collection<DbCustomDataEntry> entries, boolean forceEncrypted) {
        if (entries == null) {
            // A null collection yields empty custom data rather than null.
            return CustomDataImpl.emptyCustomData();
        }
        CustomDataImpl.Builder builder = CustomDataImpl.builder();
        entries.forEach(entry -> builder.put(entry.getPropKey(), toCustomDatum(forceEncrypted, entry)));
        return builder.build();
    }

    @Nonnull
    public CustomDatum toCustomDatum(boolean forceEncrypted, DbCustomDataEntry entry) {
        // With forceEncrypted set, the stored value is returned untouched, still encrypted if it
        // was; otherwise decryptIfNeeded runs on it whatever its sensitive flag.
        return CustomDatumImpl.builder()
                .value(forceEncrypted ? entry.getPropValue() : cryptoService.decryptIfNeeded(entry.getPropValue()))
                .sensitive(entry.isSensitive())
                .clusterLocal(entry.isClusterLocal())
                .build();
    }

    @Nonnull
    public CustomDatum toCustomDatum(DbCustomDataEntry entry) {
        return toCustomDatum(false, entry);
    }
}
