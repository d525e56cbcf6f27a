/*
 * Implements TokenMapper with null-safe copying: mapToken reads each field of a Token into a
 * local, fetching audience and scope through the two payload helpers, and builds the worker
 * record; mapTokens applies mapToken to each element in turn.
 */
package org.jalrenor.access.server.service.worker.handler.token;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenPayload;

public class TokenMapperImpl implements TokenMapper {

    @Override
    public TokenWorkerModel.Token mapToken(final Token token) {
        if ( token == null ) {
            return null;
        }

        // Token parameters
        String audience = null;
        String scope = null;
        String id = null;
        String subject = null;
        String owner = null;
        long expirationTime = 0L;
        long created = 0L;
        String type = null;
        String username = null;
        String description = null;
        String projectKey = null;

        // Both helpers return null when the token has no payload, so a payload-less token still
        // maps, with null audience and scope.
        audience = tokenPayloadAudience( token );

        scope = tokenPayloadScope( token );

        if ( token.getId() != null ) {
            id = token.getId();
        }

        if ( token.getSubject() != null ) {
            subject = token.getSubject();
        }

        if ( token.getOwner() != null ) {
            owner = token.getOwner();
        }

        // The two timestamps are copied without a null check.
        expirationTime = token.getExpirationTime();

        created = token.getCreated();

        if ( token.getType() != null ) {
            type = token.getType();
        }

        if ( token.getUsername() != null ) {
            username = token.getUsername();
        }

        if ( token.getDescription() != null ) {
            description = token.getDescription();
        }

        if ( token.getProjectKey() != null ) {
            projectKey = token.getProjectKey();
        }

        // Argument order follows the record's components: scope comes before audience here even
        // though they were read in the other order.
        TokenWorkerModel.Token token1 = new TokenWorkerModel.Token(
            id,
            subject,
            owner,
            scope,
            audience,
            expirationTime,
            created,
            type,
            username,
            description,
            projectKey
        );

        return token1;
    }

    @Override
    public List<TokenWorkerModel.Token> mapTokens(final List<Token> tokens) {
        if ( tokens == null ) {
            return null;
        }

        // The result has the input's size and order, and a null element yields a null entry; for
        // example [a, null] maps to [mapped a, null].
        final List<TokenWorkerModel.Token> list = new ArrayList<>(tokens.size());
        for ( final Token token : tokens ) {
            list.add( mapToken( token ) );
        }

        return list;
    }

    private String tokenPayloadAudience(final Token token) {
        final TokenPayload payload = token.getPayload();
        if ( payload == null ) {
            return null;
        }
        return payload.getAudience();
    }

    private String tokenPayloadScope(final Token token) {
        final TokenPayload payload = token.getPayload();
        if ( payload == null ) {
            return null;
        }
        return payload.getScope();
    }
}
