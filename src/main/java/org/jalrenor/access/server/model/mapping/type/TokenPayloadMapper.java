/*
 * Declares how a stored TokenPayload becomes an AccessReferenceTokenPayloadImpl for a reference
 * token, implemented by TokenPayloadMapperImpl. The default methods normalize the payload's raw
 * fields: the space-separated audience string becomes a list, scope goes through TokenScopeUtils,
 * and the extension is wrapped in an Optional. The expiry in seconds is added to the issue time in
 * milliseconds to give an absolute expiration. The caller supplies the reference token value and
 * lastUsed, which are not read from the payload.
 */
package org.jalrenor.access.server.model.mapping.type;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.Strings;
import org.jalrenor.access.server.model.TokenPayload;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.token.AccessReferenceTokenPayloadImpl;
import org.jalrenor.access.util.TokenScopeUtils;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface TokenPayloadMapper {

    /**
     * Interface fields are implicitly static and final, so this one logger serves every
     * implementation.
     */
    Logger log = LoggerFactory.getLogger(TokenPayloadMapper.class);

    /**
     * issuedAt falls back to 0 when the payload has none, while expirationTime stays null in that
     * case.
     */
    @Mappings(value = {
        @Mapping(source = "referenceToken", target = "tokenValue"),
        @Mapping(target = "audience", expression = "java(getAudienceList(payload.getAudience()))"),
        @Mapping(target = "scope", expression = "java(getScopeList(payload.getScope()))"),
        @Mapping(target = "extension", expression = "java(getExtension(payload.getExtension()))"),
        @Mapping(target = "expirationTime", expression = "java(getExpirationTime(payload.getExpiry(), payload.getIssuedAt()))"),
        @Mapping(target = "lastUsed", expression = "java(lastUsed)"),
        @Mapping(target = "issuedAt", expression = "java(payload.getIssuedAt() != null ? payload.getIssuedAt() : 0)")
    })
    AccessReferenceTokenPayloadImpl toAccessReferenceTokenPayload(TokenPayload payload, String referenceToken, long lastUsed);

    /**
     * A null or blank audience yields an empty list; otherwise the value is split on single
     * spaces, so "api web" becomes ["api", "web"], returned as an immutable List.of.
     */
    default List<String> getAudienceList(String audience) {
        if (StringUtils.isBlank(audience)) {
            return Collections.emptyList();
        }
        return List.of(Strings.split(audience, ' '));
    }

    /**
     * Adds expirySec, converted to milliseconds, to issuedAtMs: issuedAt 1,000,000 ms with expiry
     * 3600 gives 1,000,000 + 3,600,000 = 4,600,000. A missing value on either side yields null.
     */
    default Long getExpirationTime(Long expirySec, Long issuedAtMs) {
        if (expirySec == null || issuedAtMs == null) {
            return null;
        }
        // If expiry is 0, return null.
        return expirySec == 0 ? null : (issuedAtMs + TimeUnit.SECONDS.toMillis(expirySec));
    }

    default List<String> getScopeList(String scope){
        return TokenScopeUtils.scopeToList(scope);
    }

    /**
     * Wraps a possibly null extension so the target always receives an Optional, empty when the
     * payload has none.
     */
    default Optional<String> getExtension(String extension) {
        return Optional.ofNullable(extension);
    }
}
