package org.jalrenor.access.server.service.projects;

import com.google.common.base.Predicates;

import java.util.Comparator;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.project.ProjectEntity;

/**
 * Static helpers for listing projects in a user context: ordering, cursor paging and request
 * validation. The ProjectModel and ProjectEntity variants follow the same rules.
 */
public class ProjectServiceUtil {
    private ProjectServiceUtil() {
    }

    /**
     * Project model comparator, ordered by request column, ascending or descending
     */
    static Comparator<ProjectModel> contextComparator(UserContextProjectsRequestModel request) {
        // Any column other than NAME or CREATED sorts by name.
        Comparator<ProjectModel> orderByProperty = switch (request.column()) {
            case NAME -> Comparator.comparing(ProjectModel::name);
            case CREATED -> Comparator.comparing(ProjectModel::created);
            default -> Comparator.comparing(ProjectModel::name);
        };

        // Only the column order is reversed. The current-first rule is added afterwards, so the
        // current project stays first in descending order too.
        if (request.desc()) {
            orderByProperty = orderByProperty.reversed();
        }

        // The current project sorts first, then the rest by column.
        return comparatorCurrent(request).thenComparing(orderByProperty);
    }

    /**
     * Ordering hack to always return current project first
     */
    private static Comparator<ProjectModel> comparatorCurrent(UserContextProjectsRequestModel request) {
        return (p1, p2) -> {
            // When neither project matches request.current(), this returns 0 and the column
            // comparator decides.
            if (p1.projectKey().equals(request.current())) {
                return -1;
            } else if (p2.projectKey().equals(request.current())) {
                return 1;
            } else {
                return 0;
            }
        };
    }

    /**
     * Project Entity comparator, ordered by request column, ascending or descending
     */
    static Comparator<ProjectEntity> contextComparatorEntities(UserContextProjectsRequestModel request) {
        Comparator<ProjectEntity> orderByProperty = switch (request.column()) {
            case NAME -> Comparator.comparing(ProjectEntity::getName);
            case CREATED -> Comparator.comparing(ProjectEntity::getCreated);
            default -> Comparator.comparing(ProjectEntity::getName);
        };

        if (request.desc()) {
            orderByProperty = orderByProperty.reversed();
        }

        return comparatorCurrentEntity(request).thenComparing(orderByProperty);
    }

    /**
     * Ordering hack to always return current project entity first
     */
    private static Comparator<ProjectEntity> comparatorCurrentEntity(UserContextProjectsRequestModel request) {
        return (p1, p2) -> {
            if (p1.getProjectKey().equals(request.current())) {
                return -1;
            } else if (p2.getProjectKey().equals(request.current())) {
                return 1;
            } else {
                return 0;
            }
        };
    }

    /**
     * Project model filter, filter requested page forward or back, depending on sort order and column
     */
    static Predicate<ProjectModel> contextFilter(UserContextProjectsRequestModel request) {
        Predicate<ProjectModel> filter = Predicates.alwaysTrue();

        // A blank cursor keeps every project. The cursor bound is exclusive: with cursor "b"
        // ascending, "c" is kept while "b" and "a" are dropped; descending keeps only "a".
        if (StringUtils.isNotBlank(request.cursor())) {
            if (request.column().equals(ProjectRequestSortField.NAME)) {
                filter = request.desc() ?
                        p -> request.cursor().compareTo(p.name()) > 0 :
                        p -> request.cursor().compareTo(p.name()) < 0;
            } else if (request.column().equals(ProjectRequestSortField.CREATED)) {
                // A CREATED cursor is parsed as a Long on each test. For example, cursor "1000"
                // descending keeps created 999 and drops 1000 and above.
                filter = request.desc() ?
                        p -> Long.valueOf(request.cursor()).compareTo(p.created()) > 0 :
                        p -> Long.valueOf(request.cursor()).compareTo(p.created()) < 0;
            }
        }

        // Always include current
        // The current project passes whatever the cursor, so it can appear on every page.
        return filter.or(p -> p.projectKey().equals(request.current()));
    }

    /**
     * Project Entity filter, filter requested page forward or back, depending on sort order and column
     */
    static Predicate<ProjectEntity> contextFilterEntities(UserContextProjectsRequestModel request) {
        Predicate<ProjectEntity> filter = Predicates.alwaysTrue();

        // Same cursor rules as contextFilter, applied to entity names and created values.
        if (StringUtils.isNotBlank(request.cursor())) {
            if (request.column().equals(ProjectRequestSortField.NAME)) {
                filter = request.desc() ?
                        p -> request.cursor().compareTo(p.getName()) > 0 :
                        p -> request.cursor().compareTo(p.getName()) < 0;
            } else if (request.column().equals(ProjectRequestSortField.CREATED)) {
                filter = request.desc() ?
                          p -> Long.valueOf(request.cursor()).compareTo(p.getCreated()) > 0 :
                          p -> Long.valueOf(request.cursor()).compareTo(p.getCreated()) < 0;
            }
        }

        // Always include current
        // The current project entity is kept whatever the cursor.
        return filter.or(p -> p.getProjectKey().equals(request.current()));
    }

    static void validateRequest(UserContextProjectsRequestModel request) {
        // Validate cursor fits column field
        if (request.cursor() != null && !request.cursor().isEmpty()) {
            // A NAME cursor must not parse as a number, and a CREATED cursor must parse as a Long.
            // For example, a NAME cursor "123" is rejected.
            if ((request.column().equals(ProjectRequestSortField.NAME) && isNumeric(request.cursor()))
                    || (request.column().equals(ProjectRequestSortField.CREATED) && !isLong(request.cursor()))) {
                throw new IllegalArgumentException("current must be numeric if column is created and not numeric if column is name");
            }
        }
    }

    private static boolean isLong(String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isNumeric(String str) {
        if (str == null || str.trim().isEmpty()) {
            return false;
        }
        try {
            // Double.parseDouble also accepts surrounding whitespace, "NaN", "Infinity" and forms
            // like "1e3", so such strings count as numeric.
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
