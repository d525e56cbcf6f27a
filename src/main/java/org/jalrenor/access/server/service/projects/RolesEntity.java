/*
 * Mutable bean holding a list of roles, with a builder and with both no-args and all-args
 * constructors.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.jalrenor.access.server.model.project.RoleEntity;

/**
 * The global roles configuration ("roles.v2.global.configuration").
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RolesEntity {
    @Singular
    private List<RoleEntity> roles;
}
