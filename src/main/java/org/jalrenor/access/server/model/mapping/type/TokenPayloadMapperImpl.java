/*
 * Implements TokenPayloadMapper as a Spring bean, copying identity fields straight from the
 * payload and routing audience, scope, extension and expiration through the interface's default
 * helpers.
 */
package org.jalrenor.access.server.model.mapping.type;

import org.jalrenor.access.server.model.TokenPayload;
import org.jalrenor.access.token.AccessReferenceTokenPayloadImpl;
import org.springframework.stereotype.Component;

@Component
public class TokenPayloadMapperImpl implements TokenPayloadMapper {

    @Override
    public AccessReferenceTokenPayloadImpl toAccessReferenceTokenPayload(TokenPayload payload, String referenceToken, long lastUsed) {
        // Null is returned only when both payload and referenceToken are null; a null payload with
        // a token value still produces an object carrying just the token value, lastUsed and
        // issuedAt 0.
        if (payload == null && referenceToken == null) {
            return null;
        }

        AccessReferenceTokenPayloadImpl.Builder accessReferenceTokenPayloadImpl = AccessReferenceTokenPayloadImpl.builder();

        if (payload != null) {
            accessReferenceTokenPayloadImpl.tokenId(payload.getTokenId());
            accessReferenceTokenPayloadImpl.kid(payload.getKid());
            accessReferenceTokenPayloadImpl.issuer(payload.getIssuer());
            accessReferenceTokenPayloadImpl.subject(payload.getSubject());
            accessReferenceTokenPayloadImpl.version(payload.getVersion());
            accessReferenceTokenPayloadImpl.audience(getAudienceList(payload.getAudience()));
            accessReferenceTokenPayloadImpl.scope(getScopeList(payload.getScope()));
            accessReferenceTokenPayloadImpl.extension(getExtension(payload.getExtension()));
            // Null when expiry or issuedAt is missing, or when expiry is 0.
            accessReferenceTokenPayloadImpl.expirationTime(getExpirationTime(payload.getExpiry(), payload.getIssuedAt()));
        }

        accessReferenceTokenPayloadImpl.tokenValue(referenceToken);
        // lastUsed comes from the caller, not from the payload.
        accessReferenceTokenPayloadImpl.lastUsed(lastUsed);
        // The payload null check comes first, so a missing payload gives 0 instead of
        // dereferencing null.
        accessReferenceTokenPayloadImpl.issuedAt(payload != null && payload.getIssuedAt() != null ? payload.getIssuedAt(): 0);

        return accessReferenceTokenPayloadImpl.build();
    }
}
