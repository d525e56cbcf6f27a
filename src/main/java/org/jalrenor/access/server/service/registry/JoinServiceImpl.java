/*
 * Handles join requests in which services and routers prove they hold a shared join key and
 * receive access tokens in return. Each request carries a compact JWT, which is parsed, checked
 * for age and verified against the join keys found for its kid claim. Router joins can also probe
 * the router's check URL and guard against node-id clashes in the stored topology. They then
 * register the node, may sign a TLS certificate for it, and return a new JWT signed with the same
 * join key. The only state shared between calls is the topology database, where a REGISTERING row
 * claims a node id.
 */
package org.jalrenor.access.server.service.registry;

import com.jalrenor.access.v1.serviceregistry.Serviceregistry;
import com.nimbusds.jose.JWSAlgorithm;

import io.vavr.control.Try;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.time.DateTimeException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.model.EndpointImpl;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.model.ServiceNodeImpl;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.db.TopologyStorageService;
import org.jalrenor.access.server.startup.JoinKeyAccess;
import org.jalrenor.access.token.JoinCustomClaims;
import org.jalrenor.access.token.JoinKeyHashPair;
import org.jalrenor.access.token.JwsAccessTokenHeader;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtToken;
import org.jalrenor.access.token.JwtTokenImpl;
import org.jalrenor.access.util.JoinKeyUtils;
import org.jalrenor.common.ClockUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.Predicates.instanceOf;

@Component
@Slf4j
public class JoinServiceImpl implements JoinService {

    /**
     * Largest allowed gap, in seconds, between the token's issued-at time and the server clock;
     * validateNotOutOfDateToken turns it into 30,000 ms.
     */
    private static final int MAX_REQUEST_AGE_IN_SECONDS = 30;
    private final ServiceTokenProvider serviceTokenProvider;
    private final JoinKeyAccess joinKeyAccess;
    private final CertificateService certificateService;
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final TopologyStorageService topologyStorageService;
    private final MultiTenantService multiTenantService;

    @Autowired
    public JoinServiceImpl(ServiceTokenProvider serviceTokenProvider,
                           JoinKeyAccess joinKeyAccess,
                           CertificateService certificateService,
                           InternalConfigurationServicePool internalConfigurationServicePool,
                           TopologyStorageService topologyStorageService,
                           MultiTenantService multiTenantService) {
        this.serviceTokenProvider = serviceTokenProvider;
        this.joinKeyAccess = joinKeyAccess;
        this.certificateService = certificateService;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.topologyStorageService = topologyStorageService;
        this.multiTenantService = multiTenantService;
    }

    /**
     * Plain service join: the token must pass signature and age checks before registerWith is
     * called; no check URL, topology or certificate work is done.
     */
    public JwtToken join(String jwtStr, String userAgent) {
        JwtToken jwt = getValidatedJwtToken(jwtStr);
        return registerWith(jwt, userAgent);
    }

    /**
     * The order matters: the token is verified first, so the check-URL probe and the topology
     * insert only run for callers holding a valid join key. Registration comes before certificate
     * creation, so a later certificate failure can leave the node already registered with the
     * token provider.
     */
    public JwtToken joinRouter(String jwtStr, String userAgent, boolean override) {
        JwtToken receivedJoinToken = getValidatedJwtToken(jwtStr);
        // In multi-tenant mode the outbound check-URL probe is skipped entirely.
        if (!multiTenantService.isEnabled()) {
            validateCheckUrl(receivedJoinToken);
        }

        // With override set, the node-id check and the REGISTERING insert are both skipped, so a
        // router can join under a node id that is still live in the topology.
        if (!override) {
            if (useAccessTopology()) {
                validateNodeIdAndIP(receivedJoinToken);
            } else {
                log.info("Router join request: using external topology so skipping router NodeId and IP validation");
            }
        } else {
            log.info("Router join request: overriding old router");
        }

        JwtAccessToken accessAdminToken = registerWith(receivedJoinToken, userAgent);
        Certificate signedCertificate = createTLSCertForJoiningServer(receivedJoinToken);
        return combineTokenAndCertificate(receivedJoinToken, accessAdminToken, signedCertificate);
    }

    /**
     * True unless the system configuration says the topology is kept externally; only then can the
     * local topology table be used for conflict checks.
     */
    private boolean useAccessTopology() {
        return !internalConfigurationServicePool.getSystemConfiguration().getUseExternalTopology();
    }

    /**
     * Synchronized so that, within this instance, reading the topology and inserting the
     * REGISTERING row happen as one step; a second concurrent join for the same node id then sees
     * the first one's row and is rejected.
     */
    private synchronized void validateNodeIdAndIP(JwtToken jwt) {
        String nodeId = jwt.getCustomClaimString(JoinCustomClaims.nodeId.getClaimName());
        String ip = jwt.getCustomClaimString(JoinCustomClaims.nodeIp.getClaimName());
        String serviceId = jwt.getCustomClaimString(JoinCustomClaims.serviceId.getClaimName());
        String errorMsg = "Requested Router Join for nodeId: " + nodeId + " at: " + ip;
        List<ServiceNode> topology = topologyStorageService.getTopology();
        // An IP clash is only logged as a warning, while a node-id clash throws, so two live nodes
        // may share an IP but not a node id.
        reportIfHaveConflictingIP(topology, errorMsg, ip);
        rejectConflictingNodeId(topology, errorMsg, nodeId);
        recordRegisteringNode(nodeId, ip, serviceId);
    }

    private void reportIfHaveConflictingIP(List<ServiceNode> topology, String errorMsg, String ip) {
        topology
                .stream()
                .filter(node -> isConflictingNode(ip, node, ServiceNode::getIp)).findAny()
                .ifPresent(conflictingNode -> log.warn("{} conflicts (IP) with existing node: {}", errorMsg, conflictingNode));
    }

    private void rejectConflictingNodeId(List<ServiceNode> topology, String errorMsg, String nodeId) {
        topology
                .stream()
                .filter(node -> isConflictingNode(nodeId, node, ServiceNode::getNodeId))
                .findAny()
                .ifPresent(serviceNode -> {
                    throw new AlreadyExistsException(errorMsg + " conflicts (node id) with existing node: " + serviceNode);
                });
    }

    /**
     * A node counts as a conflict only if it is fresh (not stale), not in SHUTTING_DOWN state, and
     * its property equals the requested value; Objects.equals makes a null request value match
     * nodes whose property is also null.
     */
    private <T> boolean isConflictingNode(T nodeProperty, ServiceNode node, Function<ServiceNode, T> nodePropertyGetter) {
        return !isStale(node) && !Objects.equals(node.getState(), Serviceregistry.ServiceState.SHUTTING_DOWN.name()) && Objects.equals(nodeProperty, nodePropertyGetter.apply(node));
    }

    /**
     * Read from configuration on every call, so changes to the stale window take effect without a
     * restart.
     */
    public long getStaleMillis() {
        return internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getSecurity().getTopologyStaleMillis();
    }

    /**
     * Example: lastUpdated 1,000, stale window 60,000 and now 70,000 give 61,000 < 70,000, so the
     * node is stale and ignored when looking for conflicts.
     */
    private boolean isStale(ServiceNode node) {
        return node.getLastUpdated() + getStaleMillis() < ClockUtils.epochMillis();
    }

    private void recordRegisteringNode(String nodeId, String ip, String serviceId) {
        // We add the REGISTERING node to the database to mark the node as taken and avoid duplications in multithreaded scenarios
        long now = ClockUtils.epochMillis();
        // Placeholder endpoint for the node while it is registering
        EndpointImpl registerEndpoint = EndpointImpl.builder().port(999999999).secure(false).paths(List.of("ignore")).build();
        // The router id is set to the node id, and created and lastUpdated share one timestamp, so
        // the row counts as fresh for a full stale window.
        ServiceNodeImpl registeringServiceNode = ServiceNodeImpl.builder()
                .ip(ip)
                .nodeId(nodeId)
                .routerId(nodeId)
                .serviceId(ServiceId.fromFormattedName(serviceId))
                .lastUpdated(now)
                .created(now)
                .state("REGISTERING")
                .endpoints(List.of(registerEndpoint))
                .build();

        topologyStorageService.insertServiceNode(registeringServiceNode);
    }

    /**
     * Picks one of two token-provider calls from the skipNodeRegistration claim; a missing claim
     * is treated as false, so the node is registered by default.
     */
    private JwtAccessToken registerWith(JwtToken jwt, String userAgent) {
        String serviceId = jwt.getCustomClaimString(JoinCustomClaims.serviceId.getClaimName());
        boolean skipNodeRegistration = Optional.ofNullable(jwt.getCustomClaimBoolean(JoinCustomClaims.skipNodeRegistration.getClaimName()))
                .orElse(false);
        if (skipNodeRegistration) {
            return serviceTokenProvider.joinWithoutNodeRegistration(serviceId);
        } else {
            String nodeId = jwt.getCustomClaimString(JoinCustomClaims.nodeId.getClaimName());
            String version = null;
            String revision = null;
            // userAgent must be non-null here. Version and revision come from the third
            // slash-separated part: "a/b/1.2.3 r45" splits into ["a","b","1.2.3 r45"], giving
            // version "1.2.3" and revision "r45". With fewer than three parts both stay null.
            String[] userAgentSplit = userAgent.split("/");
            if (userAgentSplit.length > 2) {
                String[] serverInfo = userAgentSplit[2].split("\\s+");
                version = serverInfo[0];
                if (serverInfo.length > 1) {
                    revision = serverInfo[1];
                }
            }
            return serviceTokenProvider.join(serviceId, nodeId, version, revision);
        }
    }

    private JwtToken getValidatedJwtToken(String jwtStr) {
        // Try catches any parse failure, and mapFailure rewraps it as "Wrong join key", using the
        // failure's own cause when it has one and otherwise the failure itself.
        JwtToken jwt = Try.<JwtToken>of(() -> JwtTokenImpl.parseTokenValue(jwtStr)).mapFailure(
                Case($(instanceOf(Throwable.class)), t -> new IllegalArgumentException("Wrong join key",
                        Optional.of(t).map(Throwable::getCause).orElse(t)))
        ).get();

        // verify if the token is not out-of-date
        validateNotOutOfDateToken(jwt);

        // getJoinKey already returns only a key whose signature check passed, so the check below
        // uses that same key.
        String relevantJoinKeyForJwt = getJoinKey(jwt);
        log.debug("Found join key for jwt with kid: {}", JoinKeyHashPair.getHash(relevantJoinKeyForJwt));

        // validate the signature
        byte[] byteValues = JoinKeyUtils.getSigningKey(relevantJoinKeyForJwt);
        // On mismatch the message adds a hex SHA-256 checksum of the key, so the client side can
        // compare keys without either side exposing them.
        if (!jwt.verify(getJoinTokenSigner(byteValues, jwt))) {
            String errorMsg = "JWT's signature does not match the server's join key (join key mismatch).";
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(relevantJoinKeyForJwt.getBytes(StandardCharsets.UTF_8));
                errorMsg += " Server's join key checksum: " + Hex.encodeHexString(hash);
            } catch (NoSuchAlgorithmException e) {
                log.trace("Problem getting checksum of server's join key", e);
            }
            throw new IllegalArgumentException("Wrong join key", new Throwable(errorMsg));
        }
        return jwt;
    }

    @Nonnull
    private String getJoinKey(JwtToken jwt) {
        // kid may be null or empty; what getJoinKeys returns then depends on JoinKeyAccess.
        String kid = jwt.getCustomClaimString(JoinCustomClaims.kid.getClaimName());
        List<String> keys = getJoinKeys(kid);
        log.debug("Found {} keys to check signature will attempt them one by one", keys.size());
        // Empty key list with a non-empty kid gives a specific unknown-kid error; with no kid, the
        // empty stream below falls through to the generic mismatch error instead.
        if (keys.isEmpty() && kid != null && !kid.isEmpty()) {
            log.error("The kid {} supplied doesn't match any join keys that this server has knowledge of", kid);
            throw new IllegalArgumentException("The kid:" + kid + " supplied doesn't match any join keys that this server has knowledge of ");
        }
        String errorMessage = "JWT's signature does not match the server's join key (join key mismatch).";
        // Keys are tried in the order JoinKeyAccess returns them, and the first key whose HMAC
        // verifies the token wins.
        return keys.stream()
                .filter((String keyVal) ->
                        jwt.verify(getJoinTokenSigner(JoinKeyUtils.getSigningKey(keyVal), jwt)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(errorMessage, new Throwable(errorMessage)));
    }

    private List<String> getJoinKeys(String kid) {
        return joinKeyAccess.getTokenSignatureVerifiers(kid);
    }

    /**
     * Only tokens older than the limit are rejected: issuedAt 10,000 with now 45,000 gives 35,000
     * > 30,000 and throws, while a token whose issuedAt lies ahead of the server clock gives a
     * negative gap and passes.
     */
    private void validateNotOutOfDateToken(JwtToken jwt) {
        long now = ClockUtils.epochMillis();
        long jwtCreatedTime = jwt.getIssuedAt();
        if (now - jwtCreatedTime > TimeUnit.SECONDS.toMillis(MAX_REQUEST_AGE_IN_SECONDS)) {
            throw new IllegalArgumentException(
                    "Could not validate request creation time on target, please check clocks synchronization",
                    new DateTimeException("Jwt is rejected since it is more then " + MAX_REQUEST_AGE_IN_SECONDS + " seconds old"));
        }
    }

    /**
     * The key bytes are tagged with the algorithm named in the token's own header, so the same
     * join key can check tokens signed with different HMAC variants.
     */
    private SecretKey getJoinTokenSigner(byte[] key, JwtToken jwt) {
        return new SecretKeySpec(key, extractJwtAlgorithm(jwt.getJwsHeader()));
    }

    /**
     * A missing header or a blank alg falls back to HS256.
     */
    private String extractJwtAlgorithm(JwsAccessTokenHeader jwsHeader) {
        if (jwsHeader == null || StringUtils.isBlank(jwsHeader.getAlgorithm())) {
            return JWSAlgorithm.HS256.getName();
        }
        return jwsHeader.getAlgorithm();
    }

    /**
     * Runs only when the token has a non-empty checkUrl claim. The router's answer must echo the
     * token's service id and node id in response headers, which ties the claimed identity to a
     * reachable endpoint.
     */
    private void validateCheckUrl(JwtToken jwt) {
        String checkUrl = jwt.getCustomClaimString(JoinCustomClaims.checkUrl.getClaimName());
        if (!StringUtils.isEmpty(checkUrl)) {
            RestTemplate restClient = getRestClient();
            // Only RestClientException and URISyntaxException are remapped here; the
            // IllegalArgumentException thrown by JoinKeyErrorResponseHandler on a 4xx/5xx status,
            // and any other failure, are rethrown by get() unchanged.
            ResponseEntity<String> result = Try.of(() -> restClient.getForEntity(new URI(checkUrl), String.class))
                    .mapFailure(
                            Case($(instanceOf(RestClientException.class)), t -> {
                                log.error("Could not validate router Check-url: {}", checkUrl);
                                return new IllegalArgumentException(String.format("Could not validate router Check-url: %s", checkUrl), t);
                            }),
                            Case($(instanceOf(URISyntaxException.class)), t -> {
                                log.error("Could not parse router Check-url: {}", checkUrl);
                                return new IllegalArgumentException(
                                        String.format("Could not parse router Check-url: %s", checkUrl), t);
                            }))
                    .get();
            HttpHeaders httpHeaders = result.getHeaders();
            String serviceIdFromHeaders = httpHeaders.getFirst("X-JFrog-Service-Id");
            String serviceId = jwt.getCustomClaimString(JoinCustomClaims.serviceId.getClaimName());
            // A missing header counts as a mismatch; the header value is the receiver of equals,
            // so a null serviceId claim also fails.
            if (serviceIdFromHeaders == null || !serviceIdFromHeaders.equals(serviceId)) {
                log.debug("Service ID from check url \"{}\" does not match service ID in join request \"{}\"",
                        serviceIdFromHeaders, serviceId);
                throw new IllegalArgumentException("Service ID mismatch",
                        new Throwable(String.format(
                                "Conflicting check-url/join-request service ids; Check url: \"%s\" check-url service id: \"%s\", join-request service id: \"%s\"",
                                checkUrl, serviceIdFromHeaders, serviceId)));
            }
            String nodeIdFromHeaders = httpHeaders.getFirst("X-JFrog-Node-Id");
            String nodeId = jwt.getCustomClaimString(JoinCustomClaims.nodeId.getClaimName());
            if (nodeIdFromHeaders == null || !nodeIdFromHeaders.equals(nodeId)) {
                log.debug("Node ID from check url \"{}\" does not match node ID in join request \"{}\"",
                        nodeIdFromHeaders, nodeId);
                throw new IllegalArgumentException("Node ID mismatch",
                        new Throwable(String.format(
                                "Conflicting check-url/join-request node ids; Check url: \"%s\" check-url node id: \"%s\", join-request node id: \"%s\"",
                                checkUrl, nodeIdFromHeaders, nodeId)));
            }
        }
    }

    @Nullable
    private Certificate createTLSCertForJoiningServer(JwtToken jwt) {
        // Without a publicKey claim no certificate is made and the signedCert claim is left out of
        // the response.
        String publicKeyEncoded = jwt.getCustomClaimString(JoinCustomClaims.publicKey.getClaimName());
        if (StringUtils.isBlank(publicKeyEncoded)) {
            // no public key supplied, assume no intention to create TLS certificate
            log.debug("Skipping the creation of router certificate because no public key was provided");
            return null;
        }
        String nodeIp = jwt.getCustomClaimString(JoinCustomClaims.nodeIp.getClaimName());
        log.debug("Creating router certificate...");
        // Every failure, including configuration lookups, is wrapped as IllegalStateException, so
        // a caller can tell certificate failures from the IllegalArgumentException used for bad
        // join requests.
        try {
            List<String> subjectAlternativeNames = internalConfigurationServicePool
                    .getInternalConfigurationService()
                    .getConfiguration()
                    .getSecurity()
                    .getTlsSubjectAlternativeNames();
            return certificateService.createAndSignTLSCertificate(nodeIp, publicKeyEncoded, subjectAlternativeNames);
        } catch (Exception e) {
            throw new IllegalStateException("Could not create router certificate", e);
        }
    }

    /**
     * Builds the response JWT: the access token, the Base64 DER of the CA certificate, the TLS
     * flag and, when present, the signed router certificate.
     */
    private JwtToken combineTokenAndCertificate(JwtToken receivedJoinToken, JwtToken adminToken, @Nullable Certificate signedCertificate) {
        Certificate caCertificate = certificateService.getCACertificate();
        try {
            JwtTokenImpl.Builder<?> jwtTokenBuilder = JwtTokenImpl.builder()
                            .issuedAt(ClockUtils.epochMillis())
                            .customClaim(JoinCustomClaims.token.getClaimName(), adminToken.getTokenValue())
                            .customClaim(JoinCustomClaims.rootCert.getClaimName(), Base64.encodeBase64String(caCertificate.getEncoded()))
                            .customClaim(JoinCustomClaims.tlsEnabled.getClaimName(), internalConfigurationServicePool
                                    .getInternalConfigurationService()
                                    .getConfiguration()
                                    .getSecurity()
                                    .getTls());

            if (signedCertificate != null) {
                jwtTokenBuilder.customClaim(JoinCustomClaims.signedCert.getClaimName(), Base64.encodeBase64String(signedCertificate.getEncoded()));
            }

            // The minimal TLS version claim is added only when TLS is enabled, so clients must
            // treat it as optional.
            if (internalConfigurationServicePool
                    .getInternalConfigurationService()
                    .getConfiguration()
                    .getSecurity()
                    .getTls()) {
                jwtTokenBuilder.customClaim(JoinCustomClaims.tlsMinimalVersion.getClaimName(), internalConfigurationServicePool
                        .getInternalConfigurationService()
                        .getConfiguration()
                        .getSecurity()
                        .getTlsMinimalVersion());
            }

            // The join key is looked up again from the received token rather than passed in. The
            // response is signed with it, using the algorithm from the received header and the key
            // id derived from the same key, so the router can check the reply with the key it
            // joined with.
            String joinKey = getJoinKey(receivedJoinToken);

            SecretKey secretKey = getJoinTokenSigner(JoinKeyUtils.getSigningKey(joinKey), receivedJoinToken);
            String secretKeyId = JoinKeyUtils.getKeyId(joinKey);

            return jwtTokenBuilder.buildAndSign(secretKey, secretKeyId);
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException("Could not create signed jwt containing token + certificate", e);
        }
    }

    /**
     * A new RestTemplate is built for each probe, so the connect timeout is read from
     * configuration for every join; no read timeout is set here.
     */
    private RestTemplate getRestClient() {
        return new RestTemplateBuilder()
                .connectTimeout(Duration.ofMillis(internalConfigurationServicePool
                        .getInternalConfigurationService()
                        .getConfiguration()
                        .getCluster()
                        .getJoin()
                        .getRouterCheckUrlTimeoutMillis()))
                .errorHandler(new JoinKeyErrorResponseHandler())
                .build();
    }

    /**
     * Treats every 4xx and 5xx response as an error and turns it into IllegalArgumentException, so
     * a failing check URL surfaces to the caller as a bad join request.
     */
    private static class JoinKeyErrorResponseHandler implements ResponseErrorHandler {
        @Override
        public boolean hasError(ClientHttpResponse result) throws IOException {
            return result.getStatusCode().is4xxClientError() || result.getStatusCode().is5xxServerError();
        }

        @Override
        public void handleError(URI url, HttpMethod method, ClientHttpResponse result) throws IOException {
            // The body is only logged at debug level and never put into the exception message.
            log.debug("Router check url returned an error status code {}. Body: {}", result.getStatusCode(), result.getBody());
            throw new IllegalArgumentException("Router check url returned an error status code " + result.getStatusCode());
        }
    }
}
