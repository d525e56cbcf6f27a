package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.db.ProjectsStorageService;
import org.jalrenor.access.server.service.security.SecurityEntity;

/**
 * Pages entities grouped by project: projects in ascending key order, entities sorted by the
 * comparator within each project. Whole projects are refetched on each page and no state is kept
 * between calls. Example with limit 3, project a (a1, a2) and project b (b1, b2): the first page
 * is a1, a2, b1. Cursor b1 gives b2. Cursor b2 gives an empty page, which ends this provider.
 */
@Slf4j
public abstract class ProjectScopedFederationProviderBase<T extends SecurityEntity> extends FederationEntityProviderBase<T> {
    protected final ProjectsStorageService projectsStorageService;
    private final Comparator<T> entityComparator;

    protected ProjectScopedFederationProviderBase(Class<? extends T> implementationBeanClass, ProjectsStorageService projectsStorageService, Comparator<T> entityComparator) {
        super(implementationBeanClass);
        this.projectsStorageService = projectsStorageService;
        this.entityComparator = entityComparator;
    }

    @Override
    protected List<T> getBatch(T cursor, Long limit) {
        if (cursor == null) {
            return collectFirstBatch(limit);
        }
        return collectAfterCursor(cursor, limit);
    }

    private List<T> collectFirstBatch(Long limit) {
        List<T> entities = new ArrayList<>();
        List<String> projectKeys = new ArrayList<>(projectsStorageService.getAllProjectKeys());
        // Natural String order, which is case-sensitive. Both collect methods must use the same
        // order, or the cursor's index would point into a different sequence.
        projectKeys.sort(String::compareTo);

        for (String projectKey : projectKeys) {
            List<T> projectEntities = getEntitiesForProject(projectKey);
            entities.addAll(projectEntities);

            // A null limit returns every entity. Otherwise the list is cut to exactly limit,
            // possibly mid-project, and the next page resumes inside that project.
            if (limit != null && entities.size() >= limit) {
                // subList returns a view of entities, not a copy.
                return entities.subList(0, limit.intValue());
            }
        }
        return entities;
    }

    private List<T> collectAfterCursor(T cursor, Long limit) {
        List<T> entities = new ArrayList<>();
        String cursorProjectKey = getProjectKey(cursor);

        List<String> allProjectKeys = new ArrayList<>(projectsStorageService.getAllProjectKeys());
        allProjectKeys.sort(String::compareTo);

        int cursorProjectIndex = allProjectKeys.indexOf(cursorProjectKey);
        // If the cursor's project no longer exists, continue with the projects sorted after its key.
        if (cursorProjectIndex < 0) {
            log.warn("project key '{}' not found among existing projects.", cursorProjectKey);
            int insertionPoint = -Collections.binarySearch(allProjectKeys, cursorProjectKey) - 1;
            List<T> subsequents = collectEntitiesFromSubsequentProjects(limit, insertionPoint - 1, allProjectKeys, entities);
            return subsequents != null ? subsequents : entities;
        }

        List<T> cursorProjectEntities = getEntitiesForProject(cursorProjectKey);
        for (T entity : cursorProjectEntities) {
            // Entities are collected by comparator position after the cursor, not by equals().
            // Any entity that compares equal to the cursor is skipped. If the cursor entity was
            // removed, collection still resumes at the entities sorted after it.
            if (entityComparator.compare(entity, cursor) > 0) {
                entities.add(entity);
                if (limit != null && entities.size() >= limit) {
                    return entities;
                }
            }
        }

        // Continue with the subsequent projects
        List<T> subsequents = collectEntitiesFromSubsequentProjects(limit, cursorProjectIndex, allProjectKeys, entities);
        // Null means the limit was not reached. The entities list was still filled in place,
        // so both branches return the same list.
        if (subsequents != null) {
            return subsequents;
        }

        return entities;
    }

    /**
     * Appends to the given list in place. Returns it as soon as it reaches limit, or null after
     * the last project.
     */
    private List<T> collectEntitiesFromSubsequentProjects(Long limit, int cursorProjectIndex, List<String> allProjectKeys, List<T> entities) {
        for (int i = cursorProjectIndex + 1; i < allProjectKeys.size(); i++) {
            String projectKey = allProjectKeys.get(i);
            List<T> projectEntities = getEntitiesForProject(projectKey);
            for (T entity : projectEntities) {
                entities.add(entity);
                if (limit != null && entities.size() >= limit) {
                    return entities;
                }
            }
        }
        return null;
    }

    /**
     * Fetches and sorts entities for a project
     *
     * @param projectKey project key
     * @return a list of sorted entities for the given project key.
     */
    protected List<T> getEntitiesForProject(String projectKey) {
        // This sort makes page order and the cursor search independent of storage order.
        // Stream.toList returns an unmodifiable list.
        return fetchEntitiesForProject(projectKey).stream().sorted(entityComparator).toList();
    }

    /**
     * fetches entities for a given project
     *
     * @param projectKey project key
     * @return entities for the given project key
     */
    protected abstract List<T> fetchEntitiesForProject(String projectKey);

    /**
     * extracts the project key from an entity
     *
     * @param entity entity
     * @return entity project key
     */
    protected abstract String getProjectKey(T entity);
}
