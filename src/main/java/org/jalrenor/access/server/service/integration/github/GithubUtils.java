package org.jalrenor.access.server.service.integration.github;

import org.jalrenor.common.JsonUtils;

/**
 * Utility class for GitHub OIDC integration operations.
 * Provides helper methods for repository name formatting and JSON serialization.
 */
public final class GithubUtils {

    /**
     * Each pattern is its prefix followed by "*", so prefix and pattern must change together.
     */
    public static final String OIDC_GITHUB_CONF_KEY = "oidc.github.setting.";
    public static final String OIDC_GITHUB_CONF_KEY_PATTERN = "oidc.github.setting.*";
    public static final String OIDC_IM_GITHUB_CONF_KEY = "oidc.github.identitymapping.";
    public static final String OIDC_IM_GITHUB_CONF_KEY_PATTERN = "oidc.github.identitymapping.*";
    public static final String GITHUB_ISSUER_URL = "https://token.actions.githubusercontent.com";

    private GithubUtils() {}



    /**
     * Returns the full name of a repository in the format "organization/repository".
     * This is used as a unique identifier for repositories throughout the system.
     *
     * @param organization the GitHub organization name
     * @param repository the repository name (without organization prefix)
     * @return the full repository name in "organization/repository" format
     */
    public static String getRepoFullName(String organization, String repository) {
        // There is no validation or escaping. "org" and "repo" give "org/repo", and a null part
        // becomes the text "null". This string keys configs, identity mappings and duplicate
        // detection, so its format must stay stable.
        return organization + "/" + repository;
    }

    /**
     * Serializes an object to a JSON string.
     * Uses the centralized JsonUtils for consistent serialization across the system.
     *
     * @param config the object to serialize
     * @return JSON string representation of the object
     */
    public static String serialize(Object config) {
        return JsonUtils.getInstance().writeValueAsString(config);
    }

    /**
     * Deserializes a JSON string to an object of the specified class.
     * Uses the centralized JsonUtils for consistent deserialization across the system.
     *
     * @param json the JSON string to deserialize
     * @param clazz the target class for deserialization
     * @param <T> the type of the target class
     * @return deserialized object instance
     */
    public static <T> T deserialize(String json, Class<T> clazz) {
        return JsonUtils.getInstance().readValue(json, clazz);
    }
}
