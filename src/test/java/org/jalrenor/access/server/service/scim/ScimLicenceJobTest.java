/*
 * Checks that ScimService refuses user creation, user and group listing, group creation and schema
 * reads with ScimForbiddenException, and that no user is provisioned afterwards.
 */
package org.jalrenor.access.server.service.scim;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.jalrenor.access.server.testsupport.AccessTestServer.bean;

import java.util.Set;

import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.scim.errors.ScimForbiddenException;
import org.jalrenor.access.server.service.scim.models.ScimUserCreateModel;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.testsupport.auth.ServiceAdmin;
import org.junit.jupiter.api.Test;

/**
 * SCIM user and group provisioning needs a licence (or the SCIM entitlement); the program has neither, so every
 * SCIM call is refused and provisions nothing.
 */
class ScimLicenceJobTest {

    @Test
    void scimUsersAndGroupsAreRefusedWithoutALicence() {
        // The service admin is logged in first, so the refusals cannot be put down to a missing
        // login.
        ServiceAdmin.login();
        ScimService scim = bean(ScimService.class);
        // A minimal active user with one primary email, enough for a create request.
        ScimUserCreateModel user = ScimUserCreateModel.builder().userName("s-sara").active(true)
                .emails(Set.of(ScimUserCreateModel.ScimUserEmail.builder().value("sara@example.com").primary(true).build())).build();

        // Only the create call also checks the message, which names the licence as the reason.
        assertThatThrownBy(() -> scim.createUser(user)).isInstanceOf(ScimForbiddenException.class).hasMessageContaining("license");
        // Reads are refused as well as writes.
        assertThatThrownBy(() -> scim.getUsersByPagination(null, 1, 10)).isInstanceOf(ScimForbiddenException.class);
        assertThatThrownBy(() -> scim.createGroup(GroupSpec.builder().name("s-team").build(), Set.of()))
                .isInstanceOf(ScimForbiddenException.class);
        assertThatThrownBy(() -> scim.getGroupsByPagination(null, 1, 10)).isInstanceOf(ScimForbiddenException.class);
        assertThatThrownBy(scim::getAllSchemas).isInstanceOf(ScimForbiddenException.class);
        // The refused create left no user behind.
        assertThat(bean(UsersService.class).findOptionalUser("s-sara")).isEmpty();
    }
}
