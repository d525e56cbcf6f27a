/*
 * Compares a project's V1 member map with its V2 member map and reports differences only through
 * logs, returning nothing and changing nothing. Member names and role names are matched ignoring
 * case, and members present only in V2 are never reported.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.project.ProjectMembership;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MembersMigrationComparator {

    /**
     * Returns early when the maps are equal. Otherwise each V1 member goes through checks in
     * order: missing in V2, null V2 roles, different role counts, then each V1 role; the first
     * three stop further checks on that member.
     */
    public void compareMembers(Map<String, ProjectMembership> projectMembersV1, Map<String, ProjectMembership> projectMembersV2) {
        if (Objects.equals(projectMembersV1, projectMembersV2)) {
            log.debug("[PROJECT V2] no difference found between project members v1 and v2 for members: {}", projectMembersV1.keySet());
            return;
        }
        // Member names are compared case-insensitively
        Map<String, ProjectMembership> fixedProjectMembersV2 = projectMembersV2.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().toLowerCase(), Map.Entry::getValue, (first, second) -> first));

        projectMembersV1.forEach((name, projectMembership) -> {
            ProjectMembership projectMembershipV2 = fixedProjectMembersV2.get(name.toLowerCase());
            if (projectMembershipV2 == null) {
                log.warn("[PROJECT V2] project member {} not found in project v2", name);
                return;
            }
            if (projectMembershipV2.getRoles() == null) {
                log.warn("[PROJECT V2] project member {} roles not found in project v2", name);
                return;
            }
            // Counts must match before names are compared, so V1 roles [a, b] against V2 roles [a]
            // are reported only as a size mismatch.
            if (projectMembership.getRoles().size() != projectMembershipV2.getRoles().size()) {
                log.warn("[PROJECT V2] roles size mismatch for project member {} in project v2", name);
                log.debug("[PROJECT V2] roles v1: {}, roles v2: {}", projectMembership.getRoles(), projectMembershipV2.getRoles());
                return;
            }
            projectMembership.getRoles().forEach(role -> {
                // Each V1 role needs a V2 role equal to it ignoring case; with equal counts, V1
                // [a, b] against V2 [a, c] reports b as not found.
                if (projectMembershipV2.getRoles().stream().noneMatch(r -> r.equalsIgnoreCase(role))) {
                    log.warn("[PROJECT V2] role {} not found for project member {} in project v2", role, name);
                }
            });
        });
    }
}
