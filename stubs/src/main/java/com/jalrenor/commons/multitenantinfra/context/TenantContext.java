// Stand-in for the platform's multi-tenancy library (com.jalrenor.commons.multitenantinfra), which is not published.
// What the tenant registry holds about one tenant.
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class TenantContext {
    String id;
    String jpdUrl;
    String masterKey;
    @Singular
    Map<String, String> additionalProperties;
}
