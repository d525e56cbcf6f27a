package org.jalrenor.access.server.service.cloud.aws;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import jakarta.ws.rs.BadRequestException;

import java.util.Map;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.access.server.testsupport.perms.Principals;
import org.jalrenor.stubs.aws.AwsStsStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * AWS IAM roles on users, the caller identity asked of STS (a stand-in at access.aws.sts.url) and the token exchange.
 */
class AwsJobTest {

    private static final ConfigurableApplicationContext context = AccessTestServer.context();
    private static final String ROLE = "arn:aws:iam::123456789012:role/aws-erin-role";

    @Test
    void iamRoleCallerIdentityAndTokenExchange() throws Exception {
        AwsService aws = context.getBean(AwsService.class);
        Principals.createUser(context, "aws-erin");
        Principals.createUser(context, "aws-frank");
        aws.setUserIamRole("aws-erin", ROLE);
        assertThat(aws.getUserIamRole("aws-erin")).isEqualTo(ROLE);
        assertThatThrownBy(() -> aws.setUserIamRole("aws-frank", ROLE)).isInstanceOf(AlreadyExistsException.class);

        try (AwsStsStandIn sts = new AwsStsStandIn(AccessTestServer.STS_PORT)) {
            sts.addSession("aws-session-1", "arn:aws:sts::123456789012:assumed-role/aws-erin-role/build-42");
            AwsClient client = context.getBean(AwsClient.class);
            Map<String, String> signed = Map.of("x-amz-security-token", "aws-session-1", "x-amz-date", "20250101T000000Z",
                    "authorization", "AWS4-HMAC-SHA256 Credential=ASIA/20250101/us-east-1/sts/aws4_request");
            assertThat(client.getCallerIdentity(signed, "us-east-1").getCallerIdentityResponse().getCallerIdentityResult().arn())
                    .isEqualTo("arn:aws:sts::123456789012:assumed-role/aws-erin-role/build-42");
            assertThatThrownBy(() -> client.getCallerIdentity(Map.of("x-amz-security-token", "unknown"), null))
                    .isInstanceOf(BadRequestException.class);
        }

        TokenResponseModel token = aws.tokenExchange("aws-erin", null, null);
        assertThat(token.getAccessToken()).isNotBlank();
        assertThat(token.getRefreshToken()).isNull();
        assertThat(token.getExpiresIn()).isEqualTo(3600L);
        assertThat(token.getScope()).isEqualTo("applied-permissions/user");

        aws.removeUserIamRole("aws-erin");
        assertThat(aws.hasUserIamRole("aws-erin")).isFalse();
    }
}
