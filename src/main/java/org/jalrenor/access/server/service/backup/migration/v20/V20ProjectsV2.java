/*
 * Replaces the backup config's "projects" entry with ProjectModel objects, mapping each extracted
 * project entity through ProjectV2Mapper.
 */
package org.jalrenor.access.server.service.backup.migration.v20;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.backup.migration.ProjectsMigrationUtils;
import org.jalrenor.access.server.service.db.mappers.ProjectV2Mapper;
import org.jalrenor.access.server.service.projects.ProjectModel;
import org.mapstruct.factory.Mappers;

@Slf4j
public class V20ProjectsV2 implements JsonConfigConverter {
    private static final ProjectV2Mapper mapper = Mappers.getMapper(ProjectV2Mapper.class);

    @Override
    public void convert(JsonConfig config) {
        List<ProjectModel> projectModels = ProjectsMigrationUtils.extractProjectEntities(config, mapper::toModel);
        // When nothing is extracted, the existing "projects" entry is left as it is rather than
        // overwritten with an empty list.
        if (projectModels.isEmpty()) {
            return;
        }
        config.set("projects", projectModels);
    }
}
