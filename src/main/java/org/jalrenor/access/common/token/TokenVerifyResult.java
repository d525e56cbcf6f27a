/*
 * Holds either a verified JwtAccessToken or a failure reason with an optional cause. Since the
 * constructor is private, only the three factories build one, so a success has a null reason and a
 * failure has a null token.
 */
package org.jalrenor.access.common.token;

import jakarta.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * The outcome of verifying a token: the verified token, or the reason it failed.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TokenVerifyResult {
    private final boolean successful;
    private final JwtAccessToken accessToken;
    private final String reason;
    private final Throwable cause;

    public static TokenVerifyResult success(@Nonnull JwtAccessToken accessToken) {
        return new TokenVerifyResult(true, accessToken, null, null);
    }

    public static TokenVerifyResult failure(@Nonnull String reason) {
        return new TokenVerifyResult(false, null, reason, null);
    }

    public static TokenVerifyResult failure(@Nonnull String reason, Throwable cause) {
        return new TokenVerifyResult(false, null, reason, cause);
    }

    /**
     * The reason with the message of its cause, if any.
     */
    public String getReasonFullMessage() {
        // A cause without a message adds nothing: "expired" with cause message "bad signature"
        // gives "expired: bad signature", but with a message-less cause it gives just "expired".
        if (cause == null || cause.getMessage() == null) {
            return reason;
        }
        return reason + ": " + cause.getMessage();
    }

    @Override
    public String toString() {
        return successful ? "successful" : "failed: " + getReasonFullMessage();
    }
}
