/*
 * Declares Spring-managed conversions in both directions between the stored DbLock record and the
 * service-level LockEntity. Target fields without a matching source are ignored rather than
 * reported.
 */
package org.jalrenor.access.server.service.lock;

import org.jalrenor.access.server.db.entity.DbLock;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(uses = AccessBaseMapper.class,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public interface DistributedLockMapper {
    LockEntity toEntity(DbLock lock);

    DbLock toDbLock(LockEntity lockEntity);
}
