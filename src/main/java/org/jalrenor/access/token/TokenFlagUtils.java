package org.jalrenor.access.token;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.JsonParsingException;

/**
 * Writes token flags into a token's extension JSON.
 */
public final class TokenFlagUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private TokenFlagUtils() {
    }

    /**
     * An extension holding only the given flags, each set to true.
     */
    public static String toExtension(TokenFlag... flags) {
        return withFlags(MAPPER.createObjectNode(), flags);
    }

    /**
     * The given extension with the flags set to true; a blank extension starts empty.
     *
     * @throws JsonParsingException if the extension is not a JSON object
     */
    public static String toExtension(String extension, TokenFlag... flags) throws JsonParsingException {
        if (StringUtils.isBlank(extension)) {
            return toExtension(flags);
        }
        JsonNode node;
        try {
            node = MAPPER.readTree(extension);
        } catch (JsonProcessingException e) {
            throw new JsonParsingException(e.getOriginalMessage(), e);
        }
        if (!(node instanceof ObjectNode objectNode)) {
            throw new JsonParsingException("extension is not a JSON object: " + extension, null);
        }
        return withFlags(objectNode, flags);
    }

    private static String withFlags(ObjectNode node, TokenFlag... flags) {
        for (TokenFlag flag : flags) {
            node.put(flag.getName(), true);
        }
        return node.toString();
    }
}
