/*
 * Checks on the shared server that an IAM role ARN can be set on one user and read back, is
 * refused for a second user, and can be removed.
 */
package org.jalrenor.access.server.service.cloud.aws;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.jalrenor.stubs.aws.AwsStsStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * AWS IAM roles on users: one role per user, and no role held by two users.
 */
class AwsJobTest {

    private static final ConfigurableApplicationContext context = AccessTestServer.context();
    private static final String ROLE = "arn:aws:iam::123456789012:role/aws-erin-role";

    @Test
    void iamRoleIsSetOnOneUserOnlyAndRemoved() {
        AwsService aws = context.getBean(AwsService.class);
        Principals.createUser(context, "aws-erin");
        Principals.createUser(context, "aws-frank");
        aws.setUserIamRole("aws-erin", ROLE);
        assertThat(aws.getUserIamRole("aws-erin")).isEqualTo(ROLE);
        // The same ARN on a second user fails with AlreadyExistsException, so one role belongs to
        // at most one user.
        assertThatThrownBy(() -> aws.setUserIamRole("aws-frank", ROLE)).isInstanceOf(AlreadyExistsException.class);

        aws.removeUserIamRole("aws-erin");
        // After removal the user no longer has a role.
        assertThat(aws.hasUserIamRole("aws-erin")).isFalse();
    }
}
