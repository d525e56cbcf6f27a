/*
 * Declares a MapStruct mapper whose generated Spring bean copies same-named properties from a
 * configuration template into an integration template entity. It checks each source value for null
 * before setting it and fills collections through adder methods where the target has them.
 */
package org.jalrenor.access.server.service.integration;

import org.jalrenor.access.server.config.immutable.ConfigIntegrationTemplate;
import org.jalrenor.access.server.model.IntegrationTemplateEntity;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * Spring component mapper from generated YAML based ConfigIntegrationTemplate model entity to the service layer IntegrationTemplateEntity
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        componentModel = "spring")
public interface IntegrationTemplateConfigMapper {
    /**
     * A null template yields null, by MapStruct's default. Target properties with no matching
     * source stay unset, because unmapped targets are ignored.
     */
    IntegrationTemplateEntity toIntegrationTemplateEntity(ConfigIntegrationTemplate template);
}
