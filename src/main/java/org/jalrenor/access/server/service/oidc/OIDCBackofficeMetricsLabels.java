/*
 * Label-name constants used as keys in OIDC metric label maps; the private constructor keeps the
 * class from being instantiated.
 */
package org.jalrenor.access.server.service.oidc;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class OIDCBackofficeMetricsLabels {
    /**
     * PROVIDER_NAME and MAPPING_NAME label the identity mapping create and delete metrics in
     * IdentityMappingService.
     */
    public static final String PROVIDER_NAME = "provider_name";
    public static final String PROJECT_KEY = "project_key";
    public static final String MAPPING_NAME = "mapping_name";
    public static final String PROVIDER_TYPE = "provider_type";
    public static final String PROVIDER_TYPE_CLI = "provider_type_cli";
    public static final String ISSUER = "issuer";
    public static final String TOKEN_ISSUER = "token_issuer";
    public static final String TOKEN_SCOPE = "token_scope";
    public static final String TOKEN_EXPIRATION_IN_SECONDS = "token_expiration_in_seconds";
    public static final String ORGANIZATION = "organization";
    public static final String JOB_ID = "job_id";
    public static final String RUN_ID = "run_id";
    public static final String WORKFLOW_REF = "workflow_ref";
    public static final String WORKFLOW_UID = "workflow_uid";
    public static final String REPOSITORY = "repository";
    public static final String REPO = "repo";

}
