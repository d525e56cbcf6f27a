/*
 * Issues two kinds of internal tokens for Connect agents: a pairing token bound to a project and a
 * device, and a device token with a caller-chosen lifetime. Each method first asserts internal
 * Connect authorization, then validates its arguments, builds a TokenSpec whose subject is the
 * device path under jfcapi@*, and has InternalTokenService create and sign it, returning only the
 * access token's value.
 */
package org.jalrenor.access.server.service.connect;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static org.jalrenor.common.ArgUtils.requireMaxLength;
import static org.jalrenor.common.ArgUtils.requireNonBlank;
import static org.jalrenor.common.ArgUtils.requireNonNegative;

@Service
@Slf4j
public class ConnectAgentPairingServiceImpl implements ConnectAgentPairingService {
    private final InternalTokenService tokenService;
    private final AuthorizationService authorizationService;

    @Autowired
    public ConnectAgentPairingServiceImpl(InternalTokenService tokenService, AuthorizationService authorizationService) {
        this.tokenService = tokenService;
        this.authorizationService = authorizationService;
    }

    @Override
    public String createConnectAgentPairingToken(String projectKey, String deviceUUID) {
        log.debug("createConnectAgentPairingToken start");

        // Authorization is checked before argument validation, so an unauthorized caller fails
        // before any input is inspected.
        authorizationService.assertInternalConnect();

        requireNonBlank(projectKey, "projectKey is required");
        requireNonBlank(deviceUUID, "deviceUUID is required");

        // The 40-character cap is checked after the blank checks; a 36-character UUID string
        // passes.
        requireMaxLength(projectKey, 40, "projectKey can't be longer than 40 characters");
        requireMaxLength(deviceUUID, 40, "deviceUUID can't be longer than 40 characters");

        log.debug("Creating Connect Agent Pairing Token for project '{}' and device '{}'", projectKey, deviceUUID);

        // Expiry is set to 0 and the project key is formatted into a JSON extension, so projectKey
        // "abc" yields {"projectKey": "abc"}; the token is not refreshable and gets no reference
        // token.
        TokenSpec tokenSpec = TokenSpec.create()
                .scope(List.of("internal:connect-agent-trust/pairing:x"))
                .subject("jfcapi@*/devices/%s".formatted(deviceUUID))
                .owner("jfcapi@*")
                .expiresIn(0L)
                .extension("""
                        {
                            "projectKey": "%s"
                        }
                        """.formatted(projectKey))
                .refreshable(false)
                .audience(List.of("jfcapi@*"))
                .includeReferenceToken(false)
                .description("Connect Agent Pairing Token for project '%s' and device '%s'".formatted(projectKey, deviceUUID))
                .projectKey(projectKey);

        // Only the signed access token's value is returned; the rest of CreatedSignedToken is
        // dropped.
        CreatedSignedToken token = tokenService.createInternalTokenWithoutAuthAndNotify(tokenSpec);

        return token.getAccessToken().getTokenValue();
    }

    @Override
    public String createDeviceToken(String deviceUUID, long expiresIn) {
        log.debug("createDeviceToken start");

        authorizationService.assertInternalConnect();

        requireNonBlank(deviceUUID, "deviceUUID is required");
        // Zero passes and only negative values are rejected; deviceUUID here is checked for
        // blankness but not for length.
        requireNonNegative(expiresIn, "expiresIn must be non-negative");

        log.debug("Creating Device Token for device '{}', expiresIn {}", deviceUUID, expiresIn);

        // The device token differs from the pairing token in scope, takes the caller's expiry, and
        // carries neither an extension nor a project key.
        TokenSpec tokenSpec = TokenSpec.create()
                .scope(List.of("internal:connect-agent-trust/device:x"))
                .subject("jfcapi@*/devices/%s".formatted(deviceUUID))
                .owner("jfcapi@*")
                .expiresIn(expiresIn)
                .refreshable(false)
                .audience(List.of("jfcapi@*"))
                .includeReferenceToken(false)
                .description("Device Token for device '%s'".formatted(deviceUUID));

        CreatedSignedToken token = tokenService.createInternalTokenWithoutAuthAndNotify(tokenSpec);

        return token.getAccessToken().getTokenValue();
    }
}
