/*
 * Adds a "username" to tokens in the backup by extracting it from each token's "subject" through
 * the shared database-migration helper. A missing or empty tokens list returns at once, and a
 * token keeps no username when extraction fails or gives a blank name.
 */
package org.jalrenor.access.server.service.backup.migration.v5;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.db.migration.AbstractV3_16__AddUserNameTypeToToken;
import org.springframework.util.CollectionUtils;

/**
 * Sets the {@code username} of tokens, extracted from their subject.
 */
public class V5TokenConverter implements JsonConfigConverter {

    @Override
    public void convert(JsonConfig config) {
        List<Map<String, String>> tokens = config.get("tokens");
        if (CollectionUtils.isEmpty(tokens)) {
            return;
        }
        // The token maps are edited in place; the username is written only from the success
        // branch, after the blank filter.
        tokens.forEach(token ->
            AbstractV3_16__AddUserNameTypeToToken.tryExtractUserName(() -> token.get("subject"))
                    .filter(StringUtils::isNotBlank)
                    .onSuccess(username -> token.put("username", username))
        );
    }
}
