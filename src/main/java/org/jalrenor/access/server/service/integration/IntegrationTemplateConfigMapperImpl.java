/*
 * Copies a configuration integration template into a new IntegrationTemplateEntity. It returns
 * null for null input and transfers each of the six fields only when the source value is non-null.
 */
package org.jalrenor.access.server.service.integration;

import org.jalrenor.access.server.config.immutable.ConfigIntegrationTemplate;
import org.jalrenor.access.server.model.IntegrationTemplateEntity;
import org.springframework.stereotype.Component;

@Component
public class IntegrationTemplateConfigMapperImpl implements IntegrationTemplateConfigMapper {
    @Override
    public IntegrationTemplateEntity toIntegrationTemplateEntity(ConfigIntegrationTemplate integrationEntity) {
        // Null input yields null rather than an empty entity.
        if (integrationEntity == null) {
            return null;
        }

        IntegrationTemplateEntity.IntegrationTemplateEntityBuilder integrationTemplateEntity = IntegrationTemplateEntity.builder();

        // Each field is skipped when it is null, so the builder's own value for that field stays
        // in place; for example, a null getInternal() leaves internal unset on the builder.
        if (integrationEntity.getId() != null) {
            integrationTemplateEntity.id(integrationEntity.getId());
        }
        if (integrationEntity.getName() != null) {
            integrationTemplateEntity.name(integrationEntity.getName());
        }
        if (integrationEntity.getRedirectUri() != null) {
            integrationTemplateEntity.redirectUri(integrationEntity.getRedirectUri());
        }
        if (integrationEntity.getScope() != null) {
            integrationTemplateEntity.scope(integrationEntity.getScope());
        }
        if (integrationEntity.getInternal() != null) {
            integrationTemplateEntity.internal(integrationEntity.getInternal());
        }
        if (integrationEntity.getCustom() != null) {
            integrationTemplateEntity.custom(integrationEntity.getCustom());
        }

        return integrationTemplateEntity.build();
    }
}
