/*
 * Maps a created signed token and a token type into a TokenResponseModel via its builder. Each
 * value nested inside the token is read through a small helper that returns null when the object
 * holding it is absent, so a partial token still yields a model with the missing fields left null.
 * The expiry value goes through mapExpiresIn, and the username through getUsername.
 */
package org.jalrenor.access.server.service.token;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.token.JwtAccessToken;

public class TokenResponseModelMapperImpl implements TokenResponseModelMapper {

    @Override
    public TokenResponseModel fromCreatedSignedToken(CreatedSignedToken token, String tokenType) {
        // Null is returned only when both inputs are null; a null token with a non-null type still
        // produces a model carrying just the type and username.
        if (token == null && tokenType == null) {
            return null;
        }

        TokenResponseModel.TokenResponseModelBuilder tokenResponseModel = TokenResponseModel.builder();

        if (token != null) {
            tokenResponseModel.accessToken(tokenAccessTokenTokenValue(token));
            tokenResponseModel.expiresIn(mapExpiresIn(tokenTokenSpecExpiresIn(token)));
            tokenResponseModel.projectKey(tokenTokenProjectKey(token));
            tokenResponseModel.description(tokenTokenDescription(token));
            tokenResponseModel.refreshToken(token.getRefreshToken());
            tokenResponseModel.scope(token.getScope());
            tokenResponseModel.referenceToken(token.getReferenceToken());
        }
        tokenResponseModel.tokenType(tokenType);
        // This call sits outside the null check, so getUsername receives the token even when it is
        // null.
        tokenResponseModel.username(getUsername(token));

        return tokenResponseModel.build();
    }

    /**
     * Each helper guards one nested object (access token, token spec, or stored token) and returns
     * null if that object is missing.
     */
    private String tokenAccessTokenTokenValue(CreatedSignedToken createdSignedToken) {
        JwtAccessToken accessToken = createdSignedToken.getAccessToken();
        if (accessToken == null) {
            return null;
        }
        return accessToken.getTokenValue();
    }

    private Long tokenTokenSpecExpiresIn(CreatedSignedToken createdSignedToken) {
        TokenSpec tokenSpec = createdSignedToken.getTokenSpec();
        if (tokenSpec == null) {
            return null;
        }
        return tokenSpec.getExpiresIn();
    }

    private String tokenTokenProjectKey(CreatedSignedToken createdSignedToken) {
        Token token = createdSignedToken.getToken();
        if (token == null) {
            return null;
        }
        return token.getProjectKey();
    }

    private String tokenTokenDescription(CreatedSignedToken createdSignedToken) {
        Token token = createdSignedToken.getToken();
        if (token == null) {
            return null;
        }
        return token.getDescription();
    }
}
