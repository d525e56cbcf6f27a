/*
 * Implements TokenSpecMapper by copying each TokenSpec property into a local and building the
 * worker spec record from them. Nullable wrapper values fall back to defaults, while lists are
 * copied rather than shared.
 */
package org.jalrenor.access.server.service.worker.handler.token;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.service.token.TokenSpec;

public class TokenSpecMapperImpl implements TokenSpecMapper {

    @Override
    public TokenWorkerModel.TokenSpec mapTokenSpec(final TokenSpec tokenSpec) {
        if ( tokenSpec == null ) {
            return null;
        }

        // Token spec parameters
        String subject = null;
        String owner = null;
        List<String> scope = null;
        List<String> audience = null;
        long expiresIn = 0L;
        boolean refreshable = false;
        String extension = null;
        String description = null;
        boolean includeReferenceToken = false;

        if ( tokenSpec.getSubject() != null ) {
            subject = tokenSpec.getSubject();
        }

        if ( tokenSpec.getOwner() != null ) {
            owner = tokenSpec.getOwner();
        }

        final List<String> scopeList = tokenSpec.getScope();
        if ( scopeList != null ) {
            // Copying into a new ArrayList keeps later changes to the spec's list out of the
            // worker record; a null list stays null rather than becoming empty.
            scope = new ArrayList<String>( scopeList );
        }

        final List<String> audienceList = tokenSpec.getAudience();
        if ( audienceList != null ) {
            audience = new ArrayList<String>( audienceList );
        }

        // A null expiresIn leaves 0; the boolean flags below likewise default to false, so a spec
        // with refreshable unset maps to refreshable false.
        if ( tokenSpec.getExpiresIn() != null ) {
            expiresIn = tokenSpec.getExpiresIn();
        }

        if ( tokenSpec.getRefreshable() != null ) {
            refreshable = tokenSpec.getRefreshable();
        }

        if ( tokenSpec.getExtension() != null ) {
            extension = tokenSpec.getExtension();
        }

        if ( tokenSpec.getDescription() != null ) {
            description = tokenSpec.getDescription();
        }

        if ( tokenSpec.getIncludeReferenceToken() != null ) {
            includeReferenceToken = tokenSpec.getIncludeReferenceToken();
        }

        // Arguments follow the record's component order, so a reordering of the record must be
        // mirrored here.
        final TokenWorkerModel.TokenSpec tokenSpec1 = new TokenWorkerModel.TokenSpec(
            subject,
            owner,
            scope,
            audience,
            expiresIn,
            refreshable,
            extension,
            description,
            includeReferenceToken
        );

        return tokenSpec1;
    }
}
