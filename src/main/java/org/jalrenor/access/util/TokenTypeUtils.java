package org.jalrenor.access.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.token.TokenType;

/**
 * Reads what a token's extension JSON tells about the token, e.g. {"revocable": true, "session": true}.
 */
public final class TokenTypeUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private TokenTypeUtils() {
    }

    /**
     * {@link TokenType#SESSION} when the extension sets "session" to true, otherwise {@link TokenType#GENERIC}.
     */
    public static TokenType resolveTokenType(String extension) {
        return isFlagSet(extension, TokenType.SESSION.getValue()) ? TokenType.SESSION : TokenType.GENERIC;
    }

    /**
     * Whether the extension is a JSON object whose field holds true; false for a blank or non-JSON extension.
     */
    static boolean isFlagSet(String extension, String flag) {
        return parse(extension).map(node -> node.path(flag).asBoolean(false)).orElse(false);
    }

    private static Optional<JsonNode> parse(String extension) {
        if (StringUtils.isBlank(extension)) {
            return Optional.empty();
        }
        try {
            return Optional.of(MAPPER.readTree(extension));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
