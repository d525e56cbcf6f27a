/*
 * Rewrites the "projects" list of a migration config so that each V2 project whose storage quota
 * is exactly zero gets -1 instead, with a false storage email notification flag dropped.
 * fixProjectsV2 maps every list element through fixV2Project, which sends typed ProjectModel
 * records to a builder copy and raw maps to a LinkedHashMap copy, and passes any other element
 * through as is. Projects that need no change come back as the same instance, but the list itself
 * is replaced whenever "projects" exists.
 */
package org.jalrenor.access.server.service.backup.migration.v58;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.migration.api.json.JsonConfig;
import org.jalrenor.access.migration.api.json.JsonConfigConverter;
import org.jalrenor.access.server.service.projects.ProjectModel;

/**
 * Replaces a zero storage quota in V2 projects with {@code -1} and drops a {@code false}
 * storage email notification flag on those projects.
 */
@Slf4j
public class V58FixStorageQuota implements JsonConfigConverter {
    @Override
    public void convert(JsonConfig config) {
        fixProjectsV2(config);
    }

    private void fixProjectsV2(JsonConfig config) {
        Object projectsObj = config.get("projects");
        if (projectsObj == null) {
            return;
        }

        List<?> projects = (List<?>) projectsObj;
        // toList() returns an unmodifiable list, so later code must replace this list rather than
        // add to it.
        List<?> updated = projects.stream().map(this::fixV2Project).toList();
        config.set("projects", updated);
    }

    private Object fixV2Project(Object project) {
        if (project instanceof ProjectModel model) {
            return fixV2ProjectModel(model);
        }
        if (project instanceof Map<?, ?> map) {
            //noinspection unchecked
            return fixV2ProjectMap((Map<String, Object>) map);
        }
        return project;
    }

    private ProjectModel fixV2ProjectModel(ProjectModel model) {
        // Comparing from the constant side also covers a null quota: null or any non-zero value
        // leaves the model untouched.
        if (!Long.valueOf(0L).equals(model.storageBytes())) {
            return model;
        }

        var builder = model.toBuilder().storageBytes(-1L);
        if (Boolean.FALSE.equals(model.storageEmailNotification())) {
            builder.storageEmailNotification(null);
        }
        log.debug("Fixed storage quota in V2 project '{}'", model.projectKey());
        return builder.build();
    }

    private Map<String, Object> fixV2ProjectMap(Map<String, Object> project) {
        Object storageBytesObj = project.get("storageBytes");
        // The raw value may be an Integer or a Long, so a zero of either type counts; a Double 0.0
        // or a string "0" does not.
        boolean hadZeroStorageBytes = Integer.valueOf(0).equals(storageBytesObj)
                || Long.valueOf(0L).equals(storageBytesObj);
        if (!hadZeroStorageBytes) {
            return project;
        }

        // Working on a copy leaves the input map unchanged and keeps its key order.
        Map<String, Object> copy = new LinkedHashMap<>(project);
        copy.put("storageBytes", -1L);
        // Only an explicit false is removed; true or an absent key stays as it was.
        if (Boolean.FALSE.equals(copy.get("storageEmailNotification"))) {
            copy.remove("storageEmailNotification");
        }
        log.debug("Fixed storage quota in V2 project '{}'", project.get("projectKey"));
        return copy;
    }
}
