/*
 * Declares the two-way conversion between the token model and its database entity. It is
 * implemented as a Spring bean under the central MapStruct configuration.
 */
package org.jalrenor.access.server.db.entity.mapping.type;

import org.jalrenor.access.server.db.entity.DbToken;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.service.mapper.MapperCentralConfig;
import org.mapstruct.Mapper;

@Mapper(config = MapperCentralConfig.class, componentModel = "spring")
public interface TokenMapper {
    DbToken tokenToDbToken(Token source);

    TokenImpl dbTokenToToken(DbToken source);
}
