/*
 * Declares the MapStruct mapping between the Token model and the DbToken entity, implemented by
 * TokenMapperImpl. Field names differ between the two sides (type versus tokenType, expirationTime
 * versus expiry). The payload is stored as a JSON string and parsed back on read. Each write path
 * runs hashScope after the fields are copied, so the stored scope is the result of
 * TokenScopeUtils.hashScopeIfNeeded, and reads mark the token persistent and can zero lastUsed
 * when that tracking is off.
 */
package org.jalrenor.access.server.model.mapping.type;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.db.entity.DbToken;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.model.TokenPayload;
import org.jalrenor.access.server.model.TokenPayloadImpl;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.util.TokenScopeUtils;
import org.jalrenor.common.JsonUtils;
import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public abstract class TokenMapper {

    /**
     * Serializes the payload with toJsonStringSafe, so a token without a payload maps to a null
     * column.
     */
    @Mappings(value = {
        @Mapping(source = "type", target = "tokenType"),
        @Mapping(source = "expirationTime", target = "expiry"),
        @Mapping(target = "payload", expression = "java(toJsonStringSafe(token.getPayload()))")
    })
    public abstract DbToken tokenToDbToken(Token token);

    /**
     * Tokens loaded from the database are marked persistent by the constant mapping; lastUsed is
     * kept only when lastUsedEnabled is true.
     */
    @Mappings(value = {
        @Mapping(source = "token.tokenType", target = "type"),
        @Mapping(source = "token.expiry", target = "expirationTime"),
        @Mapping(target = "persistent", constant = "true"),
        @Mapping(target = "payload", expression = "java(toTokenPayloadSafe(token.getPayload()))"),
        @Mapping(target = "lastUsed", expression = "java(toLastUsedIfApplicable(token.getLastUsed(), lastUsedEnabled))"),
    })
    public abstract TokenImpl dbTokenToToken(DbToken token, boolean lastUsedEnabled);

    /**
     * Variant for callers that already hold the payload as a string; it is stored unchanged
     * instead of being serialized from the token.
     */
    @Mappings(value = {
        @Mapping(source = "token.type", target = "tokenType"),
        @Mapping(source = "token.expirationTime", target = "expiry"),
        @Mapping(source = "payload", target = "payload"),
    })
    public abstract DbToken tokenToDbToken(Token token, String payload);

    /**
     * Runs after the field copying, so it replaces the raw scope just set on the builder; moving
     * it earlier would let the raw value overwrite the hashed one.
     */
    @AfterMapping
    protected void hashScope(@MappingTarget DbToken.DbTokenBuilder dbTokenBuilder, Token token) {
        String scope = token.getScope();
        dbTokenBuilder.scope(TokenScopeUtils.hashScopeIfNeeded(scope));
    }

    protected String toJsonStringSafe(TokenPayload payload) {
        return payload == null ? null : payload.toJsonString();
    }

    /**
     * Example: lastUsed 1700 with lastUsedEnabled false yields 0, and with true yields 1700.
     */
    protected long toLastUsedIfApplicable(long lastUsed, boolean lastUsedEnabled) {
        return lastUsedEnabled ? lastUsed : 0;
    }

    protected static final JsonUtils jsonUtils = JsonUtils.getInstance();

    /**
     * Null, empty or whitespace-only payloads become null instead of being handed to
     * TokenPayloadImpl.fromString.
     */
    protected TokenPayloadImpl toTokenPayloadSafe(@Nullable String payload) {
        return StringUtils.isBlank(payload) ? null : TokenPayloadImpl.fromString(payload);
    }
}
