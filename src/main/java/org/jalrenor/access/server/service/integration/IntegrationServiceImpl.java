/*
 * Runs OAuth-style client integrations on top of a JSON configuration store, token service and
 * login context. Templates come from internal configuration plus a built-in custom template.
 * Integration records are stored as JSON under a fixed key prefix, and creating one also returns a
 * signed secret token for the new client. In the authorization path, validateAuth checks an auth
 * URL and authorize mints a one-minute, possibly encrypted, JWT code for the logged-in user.
 * tokenExchange then turns that code into a refreshable user token while the client impersonates
 * the user, and refreshToken renews it. Other methods list or revoke a user's authorizations, and
 * bindTenantToIntegration posts tenant data to a configured central callback.
 */
package org.jalrenor.access.server.service.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nonnull;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.net.URLEncodedUtils;
import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.config.immutable.ConfigCentralIntegrationItem;
import org.jalrenor.access.server.config.immutable.ConfigIntegrationTemplate;
import org.jalrenor.access.server.config.mapping.ConfigIntegrationTemplateImpl;
import org.jalrenor.access.server.exception.DisabledException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.TokenNotFoundException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.CentralIntegrationEntity;
import org.jalrenor.access.server.model.IntegrationEntity;
import org.jalrenor.access.server.model.IntegrationTemplateEntity;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.entitlements.EntitlementService;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.metrics.backoffice.AccessBackofficeMetricsService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.access.server.service.system.SystemService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class IntegrationServiceImpl implements IntegrationService {

    /**
     * Prefix for generated client IDs; testClientContext requires the logged-in ID to start with
     * this prefix followed by "@".
     */
    public static final String APP_SUBJECT_PREFIX = "app";
    /**
     * Scope granted to every client secret; testClientContext accepts it as one of the two scopes
     * that prove a client context.
     */
    public static final String SCOPE_TOKEN_EXCHANGE = "system:oauth:x";
    /**
     * The ${client_id} placeholder is filled in by StrSubstitutor; assertCanDo appends single
     * permission letters to this prefix.
     */
    public static final String TEMPLATE_SCOPE_REFRESH_PREFIX = "system:accesstokens/${client_id}/*:";
    public static final String TEMPLATE_SCOPE_REFRESH = TEMPLATE_SCOPE_REFRESH_PREFIX + "w,d";
    /**
     * validateAuth rejects any auth URL whose response_type differs from this value.
     */
    public static final String RESPONSE_TYPE_CODE = "code";

    private final InternalConfigurationServicePool configurationService;
    private final IntegrationTemplateConfigMapper integrationMapper;
    private final JFConfigService jfConfigService;
    private final TokenService tokenService;
    private final SystemService systemService;
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final CryptoService cryptoService;
    private final MultiTenantService multiTenantService;
    private final IntegrationRestCommunicationHandler integrationRestCommunicationHandler;
    private final EntitlementService entitlementService;
    private final AccessBackofficeMetricsService metricsService;

    /**
     * Shared JSON helper used for integration records, auth extensions and JWT extension payloads.
     */
    private final JsonUtils jsonUtils = JsonUtils.getInstance();
    /**
     * Each integration record is stored under this prefix plus its client ID, e.g.
     * "integrations.configuration.app@abc".
     */
    private static final String INTEGRATIONS_CONF_KEY_PREFIX = "integrations.configuration.";
    /**
     * Feature name under which success (1) and failure (0) metrics of central binding are logged.
     */
    private static final String FEATURE_CENTRAL_INTEGRATION = "jfac_central_integration";
    /**
     * Wildcard form of the key prefix, used by listIntegrations to fetch every stored integration
     * at once.
     */
    public static final String INTEGRATIONS_CONF_KEY_PATTERN = INTEGRATIONS_CONF_KEY_PREFIX + "*";

    @Autowired
    public IntegrationServiceImpl(
            InternalConfigurationServicePool configurationService,
            IntegrationTemplateConfigMapper integrationMapper,
            JFConfigService jfConfigService,
            TokenService tokenService,
            SystemService systemService,
            AuthorizationService authorizationService,
            AuthenticationService authenticationService,
            CryptoService cryptoService,
            MultiTenantService multiTenantService,
            IntegrationRestCommunicationHandler integrationRestCommunicationHandler,
            EntitlementService entitlementService,
            AccessBackofficeMetricsService metricsService) {

        this.configurationService = configurationService;
        this.integrationMapper = integrationMapper;
        this.jfConfigService = jfConfigService;
        this.tokenService = tokenService;
        this.systemService = systemService;
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.cryptoService = cryptoService;
        this.multiTenantService = multiTenantService;
        this.integrationRestCommunicationHandler = integrationRestCommunicationHandler;
        this.entitlementService = entitlementService;
        this.metricsService = metricsService;
    }

    /**
     * Reads the configured templates, appends the custom template and maps each one to an entity.
     * validateNewIntegration looks templates up by ID in this result, so the custom template with
     * ID "0" can be chosen there.
     */
    public List<IntegrationTemplateEntity> listTemplates() {
        this.assertIntegrationsEnabled();

        List<? extends ConfigIntegrationTemplate> integrationTemplates =
                this.configurationService.getInternalConfigurationService().getConfiguration().getIntegrationTemplates();
        // The raw List cast is needed because the wildcard-typed list would not accept an add
        // call.
        addCustomIntegration((List) integrationTemplates);
        return integrationTemplates
                .stream()
                .map(this.integrationMapper::toIntegrationTemplateEntity)
                .collect(Collectors.toList());
    }

    /**
     * The "<custom callback URI>" placeholder never has to be matched, because
     * validateNewIntegration lets a custom entity on this custom template use its own redirect
     * URI.
     */
    private void addCustomIntegration(List<ConfigIntegrationTemplate> listIntegrationTemplates) {
        // Add a default template to be used for custom integrations and indicate in the template that it's custom
        ConfigIntegrationTemplateImpl customIntegration = ConfigIntegrationTemplateImpl.builder()
                .id("0")
                .name("Custom Integration")
                .redirectUri("<custom callback URI>")
                .scope("applied-permissions/user")
                .internal(false)
                .custom(true)
                .build();
        listIntegrationTemplates.add(customIntegration);
    }

    /**
     * Reads the flag from the current internal configuration on every call and throws
     * DisabledException when it is false.
     */
    private void assertIntegrationsEnabled() {
        if (!this.configurationService.getInternalConfigurationService().getConfiguration().getIntegrationsEnabled()) {
            throw new DisabledException("Integrations disabled");
        }
    }

    /**
     * Guards only the central binding path; it checks the nested central-integrations flag, not
     * the general integrations flag.
     */
    private void assertCentralIntegrationsEnabled() {
        if (!this.configurationService.getInternalConfigurationService().getConfiguration().getCentralIntegrations().getEnabled()) {
            throw new DisabledException("Central integrations are disabled");
        }
    }

    /**
     * Fetches all records that match the key pattern, deserializes each one and indexes it by
     * client ID. Two records with the same client ID would make Collectors.toMap throw
     * IllegalStateException.
     */
    public Map<String, IntegrationEntity> listIntegrations() {
        this.assertIntegrationsEnabled();

        List<ConfigModel> integrations = this.jfConfigService.getConfigByPattern(INTEGRATIONS_CONF_KEY_PATTERN);
        return integrations
                .stream()
                .map(model -> jsonUtils.readValue(model.getConfig(), IntegrationEntity.class))
                .collect(Collectors.toMap(IntegrationEntity::getClientId, Function.identity()));
    }

    /**
     * Returns an empty Optional when no record exists for the key; the other methods turn that
     * into NotFound or Unauthorized errors as needed.
     */
    public Optional<IntegrationEntity> getIntegration(String clientId) {
        this.assertIntegrationsEnabled();

        Optional<ConfigModel> integration = this.jfConfigService.getConfigOptional(INTEGRATIONS_CONF_KEY_PREFIX + clientId);
        return integration.map(entity -> jsonUtils.readValue(entity.getConfig(), IntegrationEntity.class));
    }

    /**
     * Validates the request, assigns a fresh client ID, stores the record with revision 1 and then
     * attaches a newly created secret to the returned entity.
     */
    public IntegrationEntity createIntegration(IntegrationEntity newIntegrationEntity) {
        this.assertIntegrationsEnabled();

        this.validateNewIntegration(newIntegrationEntity);

        IntegrationEntity.IntegrationEntityBuilder integrationEntityBuilder = newIntegrationEntity.toBuilder();
        // The generated ID becomes both the config key suffix and the subject of the client's
        // secret token.
        final String clientId = ServiceId.generateUniqueId(APP_SUBJECT_PREFIX).getFormattedName();
        integrationEntityBuilder.clientId(clientId);

        ConfigModel configModel = ConfigModel
                .newBuilder()
                .setConfigKey(INTEGRATIONS_CONF_KEY_PREFIX + clientId)
                .setConfig(jsonUtils.writeValueAsString(integrationEntityBuilder.build()))
                .setRevision(1L)
                .build();

        // The record is written before the secret is created, so if token creation throws, the
        // stored record stays.
        this.jfConfigService.setConfig(configModel);

        return integrationEntityBuilder
                .secret(this.createSecret(clientId))
                .build();
    }

    /**
     * Resolve the tenant ID and call the central integration callback with the tenantId, integration type & state.
     * @param req Object representing req body properties & url request props like the state and integration type
     * @return the redirectUrl
     */
    public String bindTenantToIntegration(CentralIntegrationEntity req) {
        // Uses the central flag only; the general integrations flag is not checked on this path.
        this.assertCentralIntegrationsEnabled();

        // Fails early with IllegalArgumentException unless exactly one configured integration
        // matches the requested type.
        var integrationConfig = findConfig(req.getType());

        // Falls back to the SaaS technical server name, or an empty string if it is absent; in
        // multi-tenant mode the tenant service's ID replaces it.
        String tenantId = this.configurationService.getSystemConfiguration().getSaasTechnicalServerName().orElse("");
        if (this.multiTenantService.isEnabled()) {
            tenantId = this.multiTenantService.getTenantId();
        }
        String centralAccessToken = getCentralAuthToken();

        String body = buildCallbackBody(req, tenantId);
        RestResponse resp;
        try {
            // The handler's ExecutionException is caught below; the message of its cause drives
            // the metric, the logs and the thrown error.
            resp = integrationRestCommunicationHandler.postCallResult(integrationConfig.getCallbackUri(), body, centralAccessToken);
        } catch (ExecutionException e) {
            String errorMsg= e.getCause().getMessage();
            metricsService.logMetric(FEATURE_CENTRAL_INTEGRATION, 0L, Map.of("error", errorMsg, "integration_type", integrationConfig.getType()));
            log.info("Error occurred while validating the integration, error: {}", errorMsg);
            // The callback URI and full body appear only at debug level; the info line above
            // carries just the error text.
            log.debug("Error occurred while validating the integration, error: {}, server URL: {}, body :{} ", errorMsg, integrationConfig.getCallbackUri(), body);
            throw new IllegalArgumentException("Error occurred while validating the integration, err: " + errorMsg);
        }

        // Only HTTP 201 Created counts as success, so even a 200 response is reported as a failed
        // validation.
        if (resp.getStatusCode() != HttpStatus.CREATED.value()) {
            String respBody = resp.getBody();

            log.info("Error occurred while validating the integration, got response code of {}, body {}", resp.getStatusCode(), respBody);
            log.debug("Error occurred while validating the integration, got response code of {}, respBody {}, reqServerURL: {}, reqBody :{}", resp.getStatusCode(), respBody, integrationConfig.getCallbackUri(), body);
            metricsService.logMetric(FEATURE_CENTRAL_INTEGRATION, 0L, Map.of("error", respBody, "integration_type", integrationConfig.getType()));
            throw new IllegalArgumentException("Error occurred while validating the integration, err: " + respBody);
        }

        log.info("Integration of type {} was created successfully", req.getType());
        metricsService.logMetric(FEATURE_CENTRAL_INTEGRATION, 1L, Map.of("type", integrationConfig.getType(), "name", integrationConfig.getName()));
        // On success the redirect comes from the matched configuration entry, not from the
        // request.
        return integrationConfig.getRedirectUri();
    }

    /**
     * A non-blank TEST_CENTRAL_AUTH_TOKEN environment variable takes precedence; otherwise the
     * token comes from the entitlement service.
     */
    private String getCentralAuthToken() {
        String testCentralAuthToken = System.getenv("TEST_CENTRAL_AUTH_TOKEN"); // only for tests
        if (StringUtils.isNotBlank(testCentralAuthToken)) {
            return testCentralAuthToken;
        }

        return this.entitlementService.getCentralAuthToken();
    }

    /**
     * Serialized with snake_case naming, so the JSON keys are state, tenant_id and type.
     */
    private String buildCallbackBody(CentralIntegrationEntity centralIntegrationEntity, String tenantId) {
        var reqBody = CentralIntegrationRequestBody.builder()
                .state(centralIntegrationEntity.getState())
                .type(centralIntegrationEntity.getType())
                .tenantId(tenantId)
                .build();
        return JsonUtils.getInstance().writeValueAsString(reqBody);
    }

    /**
     * Find & validate the central integration configuration by type.
     * Validate that the param type exists and is not duplicated in the config.
     * If the type isn't found or is duplicated throw an IAE as it indicates a config problem.
     * @param type the integration type of the central integration
     */
    @Override
    @Nonnull
    public ConfigCentralIntegrationItem findConfig(String type) {
        // Matching is case-insensitive, so configured types "Slack" and "slack" both match a
        // request for "SLACK"; size 2 then throws, and size 0 throws with the same message.
        List<? extends ConfigCentralIntegrationItem> integrationsConfig = this.configurationService.getInternalConfigurationService().getConfiguration().getCentralIntegrations().getIntegrations();
        var integration = integrationsConfig.stream()
                .filter(it -> StringUtils.equalsIgnoreCase(it.getType(), type))
                .toList();

        if (integration.size() != 1) {
            throw new IllegalArgumentException("Central integration does not exist or it has been defined multiple times and it can cause a conflict. Integration type: " + type);
        }
        return integration.getFirst();
    }

    /**
     * Runs the checks in a fixed order: required fields, then client ID and secret empty, template
     * lookup, exact scope match, redirect URI match, internal flag match and finally URI syntax.
     * The first failure throws IllegalArgumentException, except for the template lookup, which
     * first goes through listTemplates and its integrations check.
     */
    private void validateNewIntegration(IntegrationEntity integrationEntity) {
        ArgUtils.requireNonBlank(
                integrationEntity.getTemplateId(),
                "Provided new integration template ID must not be blank");

        ArgUtils.requireNonBlank(
                integrationEntity.getName(),
                "Provided new integration name must not be blank");

        ArgUtils.requireNonBlank(
                integrationEntity.getRedirectUri(),
                "Provided new integration redirectUri must not be blank");

        ArgUtils.requireNonBlank(
                integrationEntity.getScope(),
                "Provided new integration scope must not be blank");

        // The client ID is always generated by createIntegration, so a caller-supplied one is
        // rejected rather than ignored.
        if (!StringUtils.isBlank(integrationEntity.getClientId())) {
            throw new IllegalArgumentException(
                    "Provided new integration client ID must be blank. Provided: " + integrationEntity.getClientId());
        }

        if (!StringUtils.isBlank(integrationEntity.getSecret())) {
            throw new IllegalArgumentException(
                    "Provided new integration client secret must be blank.");
        }

        // Uses the same list the API exposes, including the appended custom template with ID "0".
        IntegrationTemplateEntity integrationTemplate = this
                .listTemplates()
                .stream()
                .filter(it -> StringUtils.equals(it.getId(), integrationEntity.getTemplateId()))
                .findFirst()
                .orElseThrow(
                        () -> new IllegalArgumentException("Integration template does not exist. ID: " + integrationEntity.getTemplateId()));

        // Case-sensitive exact comparison; "Applied-permissions/user" would not match
        // "applied-permissions/user".
        if (!StringUtils.equals(integrationTemplate.getScope(), integrationEntity.getScope())) {
            throw new IllegalArgumentException(
                    MessageFormat.format(
                            "Integration client scope does not match the template: {0}/{1}.",
                            integrationEntity.getTemplateId(),
                            integrationEntity.getScope()));
        }

        if (!StringUtils.equals(integrationTemplate.getRedirectUri(), integrationEntity.getRedirectUri())) {
            // If custom integration value must be different from template, allow it
            if (!integrationEntity.isCustom() || !integrationTemplate.isCustom()) {
                throw new IllegalArgumentException(
                        MessageFormat.format(
                                "Integration client redirect URI does not match the template: {0}/{1}.",
                                integrationEntity.getTemplateId(),
                                integrationEntity.getRedirectUri()));
            }
        }

        // The internal flag must equal the template's flag; getAuthorizations later lists
        // integrations by this flag.
        if (integrationTemplate.isInternal() != integrationEntity.isInternal()) {
            throw new IllegalArgumentException(
                    MessageFormat.format(
                            "Integration client `internal` does not match the template: {0}/{1}.",
                            integrationEntity.getTemplateId(),
                            integrationEntity.isInternal()));
        }

        // For non-custom templates the URI already equals the template's, so this parse matters
        // mainly for custom redirect URIs; a URISyntaxException becomes an
        // IllegalArgumentException.
        try {
            // validate the redirect uri
            new URIBuilder(integrationEntity.getRedirectUri(), StandardCharsets.UTF_8);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid redirect uri: " + integrationEntity.getRedirectUri());
        }
    }

    /**
     * Creates a non-refreshable token whose subject is the client ID, whose audience is the access
     * service and whose owner is a per-client path. It carries the exchange and refresh scopes,
     * and its expiry is the configured integration secret lifetime; the token value itself is the
     * secret.
     */
    private String createSecret(String clientId) {
        final CreatedSignedToken createdToken = this.tokenService.createToken(TokenSpec.create()
                // Subject
                .subject(clientId)

                .audience(this.systemService.getAccessServiceId().getFormattedName())

                .owner(this.getAccessServiceClientOwner(clientId))

                .refreshable(false)

                // exchange oauth token and refresh token
                .scope(Arrays.asList(SCOPE_TOKEN_EXCHANGE, this.createRefreshScope(clientId)))

                .expiresIn(this.configurationService.getInternalConfigurationService().getConfiguration().getToken().getIntegrationSecretExpirySecs()),

                true);

        return createdToken.getAccessToken().getTokenValue();
    }

    /**
     * For service ID "svc" and client "app@abc" the owner string is "svc/integrations/app@abc".
     */
    private String getAccessServiceClientOwner(String clientId) {
        return this.systemService.getAccessServiceId().getFormattedName() + "/integrations/" + clientId;
    }

    private String createRefreshScope(String clientId) {
        return StrSubstitutor.replace(TEMPLATE_SCOPE_REFRESH, Map.of("client_id", clientId));
    }

    /**
     * Test the logged in client authentication and scope
     */
    public void testClientContext() {
        // Checks, in order, that integrations are enabled, that a principal is authenticated, and
        // that its ID has the "app@" prefix.
        this.assertIntegrationsEnabled();

        String loggedInClientId = this.authorizationService.assertAuthenticated();
        if (!loggedInClientId.startsWith(APP_SUBJECT_PREFIX + "@")) {
            throw new IllegalArgumentException("Logged in principal is not a client");
        }

        // Either the exchange scope or this client's own refresh scope is enough.
        this.authorizationService.assertLoggedInHasAnyScope(Arrays.asList(
                        SCOPE_TOKEN_EXCHANGE,
                        this.createRefreshScope(loggedInClientId)));

        // A missing record gives UnauthorizedException here rather than NotFoundException, as the
        // caller is the client itself.
        if (this.getIntegration(loggedInClientId).isEmpty()) {
            throw new UnauthorizedException("Integration does not exist: " + loggedInClientId);
        }
    }

    /**
     * Parse the auth_url and validate that the integration configuration
     * exist and it matches the url.
     *
     * @param clientId the client ID
     * @param authUrl  the auth URL to validate
     * @return the integration of the specified client ID
     */
    public IntegrationEntity validateAuth(String clientId, String authUrl) {
        // The cheap URL and parameter checks run before the integration lookup, and the requested
        // scope is checked last against the stored record.
        this.assertIntegrationsEnabled();

        if (authUrl == null) {
            throw new IllegalArgumentException("auth_url query param does not exist");
        }

        final String queryParams;
        try {
            // URL.getQuery() returns null when the URL has no "?" part, which the next check turns
            // into an error.
            queryParams = new URL(authUrl).getQuery();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("auth_url has invalid format");
        }

        if (queryParams == null) {
            throw new IllegalArgumentException(MessageFormat.format("auth_url does not have query params: {0}", authUrl));
        }

        Map<String, String> paramsMap = parseQueryParams(queryParams);

        String clientIdParam = paramsMap.get("client_id");
        // Exact comparison; a null client_id parameter fails unless clientId is null too.
        if (!StringUtils.equals(clientId, clientIdParam)) {
            throw new IllegalArgumentException(MessageFormat.format("{0} do not match: {1}/{2}", "client_id", clientId, clientIdParam));
        }

        String responseTypeParam = paramsMap.get("response_type");
        if (!StringUtils.equals(responseTypeParam, RESPONSE_TYPE_CODE)) {
            throw new IllegalArgumentException(MessageFormat
                    .format("{0} do not match: {1}/{2}", "response_type", RESPONSE_TYPE_CODE, responseTypeParam));
        }

        IntegrationEntity integration = this.getIntegration(clientId)
                .orElseThrow(() -> new NotFoundException("Integration not found. clientId: " + clientId));

        String scopeParam = paramsMap.get("scope");
        // The requested scope must equal the stored scope exactly; authorize then copies this same
        // value into the auth code.
        if (!StringUtils.equals(scopeParam, integration.getScope())) {
            throw new IllegalArgumentException(MessageFormat.format("{0} do not match: {1}/{2}", "scope", clientId, scopeParam));
        }

        return integration;
    }

    /**
     * Validate the auth_url and return the redirect location string generated for
     * the authenticated user.
     *
     * @param clientId the client ID
     * @param authUrl  the auth URL to validate
     * @return the redirect location
     */
    @SneakyThrows
    public String authorize(String clientId, String authUrl) {
        this.assertIntegrationsEnabled();

        // Repeats the full validation, so every check in validateAuth also guards this method.
        IntegrationEntity integration = this.validateAuth(clientId, authUrl);

        // validateAuth has already proved a query part exists, so index 1 of the split is present.
        String[] split = authUrl.split("[?]");
        Map<String, String> paramsMap = parseQueryParams(split[1]);

        String loggedInUsername = this.authenticationService
                .getLoggedInPrincipal()
                .getName();

        // The scope in the extension equals the integration's stored scope, since validateAuth
        // compared them.
        final AuthExtension authExtension = new AuthExtension(true, paramsMap.get("scope"));

        final String encryptedToken = generateAuthorizedEncryptedToken(clientId, loggedInUsername, authExtension);

        String redirectLocation;
        try {
            // The redirect target is the stored redirect URI, never one taken from the auth URL;
            // the code and the caller's state are added as query parameters.
            redirectLocation = new URIBuilder(integration.getRedirectUri(), StandardCharsets.UTF_8)
                    .addParameter("code", encryptedToken)
                    .addParameter("state", paramsMap.get("state"))
                    .build()
                    .toString();
        } catch (URISyntaxException e) {
            throw e;
        }
        return redirectLocation;
    }

    /**
     * Builds a JWT whose subject is the client's service ID with path users/<username>. It expires
     * one minute after creation and carries the extension as JSON, e.g.
     * {"auth_code":true,"scope":"applied-permissions/user"}. No scope is set, which
     * validateAuthCode later requires.
     */
    private String generateAuthorizedEncryptedToken(String clientId, String loggedInUsername, AuthExtension authExtension) {

        final String tokenValue = JwtAccessTokenImpl
                .builder()
                .subject(new SubjectFQN(
                        ServiceId.valueOf(clientId),
                        new String[]{"users", loggedInUsername}).getFormattedName())
                .expirationTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)) // 1 min expiry
                .extension(this.jsonUtils.valueToString(authExtension))
                .build()
                .toJsonString();

        // tokenExchange reverses this with decryptIfNeeded before parsing the JSON.
        return this.cryptoService.encryptIfNeeded(tokenValue);
    }

    /**
     * Parse query params into a map
     */
    @NonNull
    public static Map<String, String> parseQueryParams(String queryParams) {
        // A parameter name that appears twice, e.g. "scope=a&scope=b", makes Collectors.toMap
        // throw IllegalStateException.
        List<NameValuePair> params = URLEncodedUtils.parse(queryParams, StandardCharsets.UTF_8);
        return params.stream().collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
    }

    /**
     * When called through the Spring proxy, the revocation and the new token creation commit or
     * roll back together.
     */
    @Transactional
    public CreatedSignedToken tokenExchange(String clientId, String authCode) {
        this.assertIntegrationsEnabled();

        ArgUtils.requireNonBlank(authCode, "Invalid request, code is missing");

        // Reverses the encryption applied in generateAuthorizedEncryptedToken; the result must be
        // the JWT JSON string.
        authCode = this.cryptoService.decryptIfNeeded(authCode);

        JwtAccessToken authCodeToken = JwtAccessTokenImpl.fromJsonString(authCode);

        // Checks the subject prefix, empty scope and expiry before the extension is parsed.
        this.validateAuthCode(clientId, authCodeToken);
        final AuthExtension authExtension = this.validateAuthExtension(authCodeToken.getExtension());

        // The caller must be logged in with a token; any other principal type makes this cast
        // fail.
        final TokenPrincipal clientTokenPrincipal = this.validateTokenPrincipal();

        // Replaces the login context with the user named in the code before tokens are revoked and
        // created.
        this.impersonateUser(clientTokenPrincipal, authCodeToken.getSubject());

        String username = SubjectFQN.extractUsername(authCodeToken.getSubject());
        // Existing tokens that match this subject and username are revoked before the new token is
        // issued.
        tokenService.revokeTokensBySubjectDbPatternAndUsername(authCodeToken.getSubject(), username);

        final TokenSpec spec = TokenSpec.create()
                .subject(authCodeToken.getSubject()) // Subject
                .audience("*@*")
                .owner(clientTokenPrincipal.getAccessToken().getIssuer())
                .scope(authExtension.getScope())
                .expiresIn(this.configurationService.getInternalConfigurationService().getConfiguration().getToken().getDefaultExpiry())
                .refreshable(true);

        return this.tokenService.createToken(spec, true);
    }

    /**
     * Any parse error, including a missing scope rejected by the non-null constructor check,
     * becomes a generic IllegalArgumentException; the raw text is logged only at debug level.
     */
    private AuthExtension validateAuthExtension(String authExtensionString) {
        ArgUtils.requireNonBlank(authExtensionString, "Missing auth extension");

        AuthExtension authExtension;
        try {
            authExtension = jsonUtils.readValue(authExtensionString, AuthExtension.class);
        } catch (Exception e) {
            log.debug("Error parsing auth extension: {}", authExtensionString);
            throw new IllegalArgumentException("Error parsing auth extension.");
        }

        // A missing auth_code property deserializes to false and is rejected like an explicit
        // false.
        if (!authExtension.isAuthCode()) {
            throw new IllegalArgumentException("Invalid auth code, auth_code flag is missing or false");
        }
        return authExtension;
    }

    /**
     * Returns the current principal as a TokenPrincipal; no further check is made here.
     */
    private TokenPrincipal validateTokenPrincipal() {
        return (TokenPrincipal) this.authenticationService.getLoggedInPrincipal();
    }

    private void impersonateUser(TokenPrincipal clientTokenPrincipal, String subject) {
        log.debug("Client impersonates user for token exchange. Subject: {}", subject);

        // Keeps the client's access token and origin IP but takes the username from the code
        // subject and grants only "applied-permissions/user".
        final TokenPrincipal impersonatePrincipal = new TokenPrincipal(
                clientTokenPrincipal.getAccessToken(), // NOTE: container/original client token principal
                SubjectFQN.extractUsername(subject),
                clientTokenPrincipal.getOriginUserInfo().getOriginUserIpAddress(),
                Set.of("applied-permissions/user"));

        this.authenticationService.login(impersonatePrincipal);
    }

    /**
     * The caller must hold both refresh permissions for this client, and the token found by the
     * refresh token must be owned by the client. The new token always gets
     * "applied-permissions/user", whatever scope the original had.
     */
    public CreatedSignedToken refreshToken(String clientId, String refreshToken) {
        this.assertIntegrationsEnabled();

        this.assertCanDo(clientId);

        final Token token = this.tokenService
                .getTokenByRefreshToken(refreshToken)
                .orElseThrow(() -> new TokenNotFoundException("Token not found"));

        this.validateClientIsOwner(clientId, token);

        final TokenSpec spec = TokenSpec.create()
                .subject(token.getSubject()) // Subject
                .audience("*@*")
                .owner(token.getOwner())
                .scope("applied-permissions/user")
                .expiresIn(this.configurationService.getInternalConfigurationService().getConfiguration().getToken().getDefaultExpiry())
                .refreshable(true);

        return this.tokenService.refreshToken(refreshToken, spec, true);
    }

    /**
     * The owner must equal the client ID itself, not the per-client owner path used for secrets.
     */
    private void validateClientIsOwner(String clientId, Token token) {
        if (!ArgUtils.areEqual(clientId, token.getOwner())) {
            throw new IllegalArgumentException(
                    String.format(
                            "Could not refresh token, Token was not issued by client %s",
                            clientId));
        }
    }

    private void assertCanDo(String clientId) {
        String strScope = StrSubstitutor.replace(TEMPLATE_SCOPE_REFRESH_PREFIX, Map.of("client_id", clientId));
        this.authorizationService.assertCanDo(PermissionScope.parse(strScope + "w"));
        this.authorizationService.assertCanDo(PermissionScope.parse(strScope + "d"));
    }

    private void validateAuthCode(String clientId, JwtAccessToken token) {
        // A prefix check: the code's subject must begin with the calling client's ID.
        if (!token.getSubject().startsWith(clientId)) {
            throw new IllegalArgumentException("Invalid auth code, wrong subject");
        }

        // Codes from authorize carry no scope, so any scope here means the token was not issued as
        // an auth code.
        if (!token.getScope().isEmpty()) {
            throw new IllegalArgumentException("Invalid auth code, wrong scope");
        }

        // NOTE: could be null
        if ((token.getExpirationTime() == null) || (token.getExpirationTime() < System.currentTimeMillis())) {
            throw new IllegalArgumentException("Invalid auth code, wrong expiration");
        }
    }

    /**
     * The pattern for user "alice" is "app@%/users/alice". The client ID of each token is the
     * subject before its first "/", e.g. "app@abc/users/alice" gives "app@abc".
     */
    public List<IntegrationEntity> getAuthorizations(String username, boolean includeInternal) {
        this.assertIntegrationsEnabled();

        final String subjectDbPattern = "app@%" + "/users/" + username;
        final List<Token> tokens = this.tokenService.getTokensBySubjectDbPatternAndUsername(subjectDbPattern, username);
        final Set<String> integrationsWithUserTokens = tokens.stream()
                .map(it -> it.getSubject().split("/")[0])
                .collect(Collectors.toSet());

        // Internal integrations appear only when includeInternal is true, whether or not the user
        // has tokens; non-internal ones appear only when the user holds tokens for them.
        return this.listIntegrations()
                .values()
                .stream()
                .filter(integrationEntity -> (integrationEntity.isInternal() && includeInternal)
                                || (!integrationEntity.isInternal()
                                && integrationsWithUserTokens.contains(integrationEntity.getClientId())))
                .collect(Collectors.toList());
    }

    /**
     * Throws NotFoundException for an unknown client, then deletes the record and revokes every
     * token whose subject starts with the client ID.
     */
    public void deleteIntegration(String clientId) {
        this.assertIntegrationsEnabled();

        log.debug("Revoke client configuration for client id `{}`", clientId);

        Optional<IntegrationEntity> integrationEntity = this.getIntegration(clientId);

        if (integrationEntity.isEmpty()) {
            throw new NotFoundException("Integration not found. clientId: " + clientId);
        }

        this.jfConfigService.deleteConfig(INTEGRATIONS_CONF_KEY_PREFIX + clientId);

        // The empty username together with the "%" suffix matches the tokens of all users of this
        // client.
        this.tokenService.revokeTokensBySubjectDbPatternAndUsername(clientId + "%", "");
    }

    /**
     * Keeps the integration record and revokes only the tokens of one user for this client.
     */
    public void deleteAuthorization(String clientId, String username) {
        this.assertIntegrationsEnabled();

        log.debug("Revoke client configuration for client id `{}` for user `{}`",
                clientId, username);

        Optional<IntegrationEntity> integrationEntity = this.getIntegration(clientId);

        if (integrationEntity.isEmpty()) {
            throw new NotFoundException("Integration not found. clientId: " + clientId);
        }

        // Builds the same subject form as generateAuthorizedEncryptedToken, so it matches tokens
        // issued through tokenExchange.
        this.tokenService.revokeTokensBySubjectDbPatternAndUsername(
                new SubjectFQN(
                        ServiceId.valueOf(clientId),
                        new String[]{"users", username}).getFormattedName(),
                username);
    }

    /**
     * Payload of an auth code's JWT extension. Jackson uses the all-args constructor and
     * snake_case names, so authCode is read from and written as "auth_code", and a null scope is
     * rejected on construction.
     */
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    @Value
    @Builder(toBuilder = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class AuthExtension {
        boolean authCode;
        @NonNull
        String scope;
    }

    /**
     * Body posted to the central callback; snake_case naming writes tenantId as "tenant_id".
     */
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    @Value
    @Builder(toBuilder = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class CentralIntegrationRequestBody {
        String state;
        String tenantId;
        String type;
    }
}
