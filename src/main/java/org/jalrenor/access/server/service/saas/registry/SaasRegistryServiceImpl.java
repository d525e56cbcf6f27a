/*
 * Reads tenant keys from an etcd registry through a jetcd client built once in the constructor.
 * Construction fails unless multi-tenant mode is on and the system configuration supplies
 * username, password and endpoints. getImpersonatedTenantKeysFromSystemTenant formats a key prefix
 * from the cell, current tenant and impersonated tenant ids, fetches every key under it with a
 * prefix get bounded by a three-second wait, and returns the keys with that prefix cut off, mapped
 * to their values.
 */
package org.jalrenor.access.server.service.saas.registry;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.GetOption;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.SaasRegistryException;
import org.jalrenor.access.server.service.configuration.SystemConfiguration;

@Slf4j
public class SaasRegistryServiceImpl implements SaasRegistryService {
    public static final String SERVICES_ACCESS_NAMESPACE = "services.access";
    private final SystemConfiguration systemConfig;
    private final MultiTenantService multiTenantService;
    private final Client etcdClient;
    /**
     * These are converted back to Duration in getClient: 5 s retry limit, 10 s connect timeout,
     * one-hour keepalive interval, one-minute keepalive timeout.
     */
    private static final long DEFAULT_RETRY_MAX_CONNECTION_SECS = Duration.ofSeconds(5).toSeconds();
    private static final long DEFAULT_DIAL_TIMEOUT_SEC = Duration.ofSeconds(10).toSeconds();
    private static final long DEFAULT_KEEPALIVE_TIME_SECS = Duration.ofHours(1).toSeconds();
    private static final long DEFAULT_KEEPALIVE_TIMEOUT_SECS = Duration.ofMinutes(1).toSeconds();
    private static final int RESPONSE_READ_TIMEOUT_SECONDS = 3;
    /**
     * Example: cell c1, tenant t1 and impersonated tenant t2 give .cells.c1.tenants.t1.keys.t2.,
     * so the key .cells.c1.tenants.t1.keys.t2.signing comes back as signing.
     */
    private static final String SYSTEM_TENANT_KEYS_PREFIX = ".cells.{0}.tenants.{1}.keys.{2}.";

    public SaasRegistryServiceImpl(MultiTenantService multiTenantService, SystemConfiguration systemConfig) {
        this.systemConfig = systemConfig;
        this.multiTenantService = multiTenantService;
        if (multiTenantService.isEnabled()) {
            log.debug("Initializing saas registry client");
            etcdClient = getClient();
        } else {
            throw new SaasRegistryException("Multi tenant is disabled");
        }
    }

    @SneakyThrows
    private Map<String, String> getValuesByPrefix(String searchPrefix, int prefixLengthToRemove) {
        CompletableFuture<GetResponse> tenantKeyValue = getEtcdKeyValueFromClient(searchPrefix);
        GetResponse getResponse = getResponseWithTimeout(tenantKeyValue);
        return getResponse.getKvs().stream().collect(Collectors.toMap(
                kv -> kv.getKey().toString().substring(prefixLengthToRemove),
                kv -> kv.getValue().toString()
        ));
    }

    /**
     * Checks multi-tenant mode on every call and returns an empty map when it is off; an empty map
     * also results when no key falls under the prefix.
     */
    @Override
    public Map<String, String> getImpersonatedTenantKeysFromSystemTenant(String impersonatedTenantId) {
        if (!multiTenantService.isEnabled()) {
            return Collections.emptyMap();
        }
        String prefix = MessageFormat.format(SYSTEM_TENANT_KEYS_PREFIX, multiTenantService.getCellId(),
                multiTenantService.getTenantId(),
                impersonatedTenantId);
        Map<String, String> impersonatedTenantKeys = getValuesByPrefix(prefix, prefix.length());
        log.info("Resolved impersonated tenant {} keys from saas registry", impersonatedTenantId);
        return impersonatedTenantKeys;
    }

    /**
     * Fails on an empty info map, then names every blank field in one message, e.g. blank username
     * and endpoints give "Missing the following saas registry client info: username endpoints".
     */
    private Client getClient() {
        Map<String, String> saasRegistryClientInfo = systemConfig.getSaasRegistryClientInfo();
        if (saasRegistryClientInfo.isEmpty()) {
            throw new SaasRegistryException("Saas registry client info is empty");
        }

        String username = saasRegistryClientInfo.getOrDefault("shared.multiTenant.saasRegistryClient.username", "");
        String password = saasRegistryClientInfo.getOrDefault("shared.multiTenant.saasRegistryClient.password", "");
        String endpointsString = saasRegistryClientInfo.getOrDefault("shared.multiTenant.saasRegistryClient.endpoints", "");
        if (username.isBlank() || password.isBlank() || endpointsString.isBlank()) {
            throw new SaasRegistryException("Missing the following saas registry client info: " +
                    (username.isBlank() ? "username " : "") +
                    (password.isBlank() ? "password " : "") +
                    (endpointsString.isBlank() ? "endpoints" : ""));
        }

        // Accepts a bracketed list: [h1:2379, h2:2379] loses its brackets, is split at commas and
        // trimmed into two endpoints.
        String endpointsFormatted = endpointsString.replaceAll("[\\[\\]]", "");
        List<String> endpoints = Arrays.stream(endpointsFormatted.split(",")).map(String::trim).toList();
        // Keys are read under this namespace, which falls back to services.access when the setting
        // is absent.
        String namespace = saasRegistryClientInfo.getOrDefault("shared.multiTenant.saasRegistryClient.namespace", SERVICES_ACCESS_NAMESPACE);
        log.debug("Saas registry client info: username: {}, endpoints: {}, namespace: {}", username, endpoints, namespace);
        // waitForReady(false) makes calls fail at once while the connection is not ready, and
        // maxInboundMessageSize lifts the response size cap so large prefix reads are not
        // rejected.
        return Client.builder()
                .user(ByteSequence.from(username.getBytes()))
                .password(ByteSequence.from(password.getBytes()))
                .endpoints(endpoints.toArray(new String[0]))
                .namespace(ByteSequence.from(namespace.getBytes()))
                .waitForReady(false)
                .retryMaxDuration(Duration.ofSeconds(DEFAULT_RETRY_MAX_CONNECTION_SECS))
                .connectTimeout(Duration.ofSeconds(DEFAULT_DIAL_TIMEOUT_SEC))
                .keepaliveTime(Duration.ofSeconds(DEFAULT_KEEPALIVE_TIME_SECS))
                .maxInboundMessageSize(Integer.MAX_VALUE)
                .keepaliveTimeout(Duration.ofSeconds(DEFAULT_KEEPALIVE_TIMEOUT_SECS))
                .build();
    }

    private CompletableFuture<GetResponse> getEtcdKeyValueFromClient(String key) {
        // isPrefix(true) matches every key starting with the given string, and withKeysOnly(false)
        // keeps the values that getValuesByPrefix maps to.
        final GetOption prefixOrExactMatchOption = GetOption.builder().isPrefix(true).withKeysOnly(false).build();
        return etcdClient.getKVClient().get(ByteSequence.from(key.getBytes(StandardCharsets.UTF_8)), prefixOrExactMatchOption);
    }

    private static GetResponse getResponseWithTimeout(CompletableFuture<GetResponse> keyValue) throws InterruptedException, ExecutionException {
        // orTimeout fails the future with TimeoutException after three seconds, which get()
        // rethrows wrapped in ExecutionException; the caller blocks until then.
        return keyValue.orTimeout(RESPONSE_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS).get();
    }
}
