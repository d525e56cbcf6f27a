package org.jalrenor.access.server.service.db;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenImpl;
import org.jalrenor.access.server.model.TokenPayloadImpl;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * Tokens (access_tokens) through the program's storage service on Derby.
 */
class TokensStorageTest {

    private final TokenStorageService tokens = AccessTestServer.bean(TokenStorageService.class);

    @Test
    void tokenIsFoundByIdReferenceAndRefreshHashThenExpires() {
        long now = System.currentTimeMillis();
        // The longest scope the tokens table keeps as it is (a longer one is stored hashed).
        String longScope = "applied-permissions/groups:" + "g".repeat(1024 - 27);
        tokens.createToken(token("tk-subject", now + 60_000, "refresh-hash-1", "ref-hash-1", longScope), now, "tk-1");
        tokens.createToken(token("tk-subject", now - 1_000, null, null, "applied-permissions/user"), now, "tk-2");

        Token found = tokens.findTokenById("tk-1").orElseThrow();
        assertThat(found.getScope()).isEqualTo(longScope);
        assertThat(found.getPayload().getIssuedAt()).isEqualTo(now);
        assertThat(found.getPayload().getTokenId()).isEqualTo("tk-1");
        assertThat(tokens.findTokenByReference("ref-hash-1")).map(Token::getId).hasValue("tk-1");
        assertThat(tokens.findTokenByRefreshTokenHash("refresh-hash-1")).map(Token::getId).hasValue("tk-1");
        assertThat(tokens.findTokensBySubject("tk-subject")).extracting(Token::getId)
                .containsExactlyInAnyOrder("tk-1", "tk-2");

        // Only expired tokens without a refresh token go; the refreshable one stays.
        assertThat(tokens.deleteAllTokensByExpiryAndRefreshable(now, false)).isEqualTo(1);
        assertThat(tokens.findTokenById("tk-2")).isEmpty();
        assertThat(tokens.deleteAllTokensByExpiryAndRefreshable(now, true)).isZero();

        tokens.updateLastUsedIfApplicable("tk-1", 0, "tk-subject");
        assertThat(tokens.findTokenById("tk-1").orElseThrow().getLastUsed()).isGreaterThanOrEqualTo(now);

        assertThat(tokens.deleteTokensByUsername("tk-user")).isEqualTo(1);
        assertThat(tokens.findTokenByIds(List.of("tk-1", "tk-2"))).isEmpty();
    }

    private static Token token(String subject, long expiry, String refreshHash, String referenceHash, String scope) {
        return TokenImpl.builder().subject(subject).owner("jfac@test").username("tk-user").type("generic")
                .expirationTime(expiry).refreshToken(refreshHash).hashedReference(referenceHash).scope(scope)
                .payload(TokenPayloadImpl.builder().subject(subject).scope(scope).build()).build();
    }
}
