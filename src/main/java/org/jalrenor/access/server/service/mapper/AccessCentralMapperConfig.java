package org.jalrenor.access.server.service.mapper;

import org.mapstruct.MapperConfig;

/**
 * Shared MapStruct configuration of the server's mappers: the common type conversions come from
 * {@link AccessBaseMapper}.
 */
@MapperConfig(uses = AccessBaseMapper.class)
public interface AccessCentralMapperConfig {
}
