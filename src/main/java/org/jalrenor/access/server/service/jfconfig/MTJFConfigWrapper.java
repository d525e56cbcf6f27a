/*
 * Holds one JFConfig client bound to the tenant current at construction and turns its change
 * stream into Spring PlatformConfigUpdate events. When JFConfig is enabled, the constructor itself
 * blocks: it pings the backup client's migration status, retrying without limit, and after a
 * success registers handleChange as the key listener on an async task. handleChange runs under the
 * captured tenant's context and clears it afterwards, and close shuts the client down.
 */
package org.jalrenor.access.server.service.jfconfig;

import com.jalrenor.commons.multitenantinfra.utils.TenantTaskWrapper;

import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.control.Try;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.proto.generated.AffectedConfigsResponse;
import org.jalrenor.access.server.config.immutable.ConfigSync;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.jfconfig.client.JFConfigClient;
import org.jalrenor.access.server.service.jfconfig.client.token.TokenProvider;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.slf4j.event.Level;
import org.springframework.context.ApplicationEventPublisher;

@Getter
@Slf4j
public class MTJFConfigWrapper {

    private final JFConfigClient jfConfigClient;
    /**
     * Captured once at construction; handleChange loads this tenant, not whatever tenant the
     * notifying thread has.
     */
    private final String tenantId;
    private final ApplicationEventPublisher publisher;
    private final MultiTenantService multiTenantService;
    private final InternalConfigurationServicePool configurationService;
    private final TenantTaskWrapper taskWrapper;

    public MTJFConfigWrapper(TokenProvider tokenProvider, ApplicationEventPublisher publisher, MultiTenantService multiTenantService,
                             InternalConfigurationServicePool pool, TenantTaskWrapper taskWrapper) {
        this.publisher = publisher;
        this.multiTenantService = multiTenantService;
        // The client gets the router port, the JFConfig settings, the token provider, the
        // multi-tenancy flag and the tenant id read from the current context.
        this.jfConfigClient = new JFConfigClient(pool.getInternalConfigurationService().getSystemConfiguration().getRouterPort(),
                pool.getInternalConfigurationService().getSystemConfiguration().getJFConfigConfig(),
                tokenProvider,
                multiTenantService.isEnabled(),
                multiTenantService.getTenantId());
        this.tenantId = multiTenantService.getTenantId();
        this.configurationService = pool;
        this.taskWrapper = taskWrapper;
        // init runs last so that the client and tenantId are set before any waiting or listener
        // registration; with JFConfig disabled, the constructor returns without contacting it.
        init(pool.getInternalConfigurationService().getSystemConfiguration().getJFConfigConfig().isEnabled());
    }

    public void init(boolean enabled) {

        if (enabled) {
            log.info("[JFConfig] Initializing");
            waitForJFConfig();
            log.info("[JFConfig] Initialized");
        }
    }

    @SneakyThrows
    private void waitForJFConfig() {
        // The listener is registered only after a successful ping, on an async task wrapped with
        // tenant context, and get() holds the caller until that task finishes; since the ping is
        // retried indefinitely, this waits for as long as JFConfig stays unready.
        executePingWithRetries(this::pingJFConfig)
                .thenRunAsync(taskWrapper.addTenantContext(() ->
                        jfConfigClient.getConfigClient().listenForKeys(Set.of(), this::handleChange)))
                .get();
    }

    private CompletableFuture<?> executePingWithRetries(Retryable<?> retryableFunc) {
        // The backoff multiplier and the maximum delay are taken from the cluster sync settings,
        // and retryIndefinitely(true) asks for retries without limit.
        ConfigSync configSync = configurationService.getInternalConfigurationService().getConfiguration().getCluster().getSync();

        ExecutionUtils.RetryOptions retryOptions = ExecutionUtils.RetryOptions.builder()
                .exponentialBackoffMultiplier(configSync.getExponentialBackoffMultiplier())
                .backoffMaxDelay(configSync.getBackoffMaxDelayMillis())
                .retryIndefinitely(true)
                .bulkExceptionReportSize(30)
                .retryLog("Is JFConfig Ready: Retry ${RETRY}: JFConfig ping failed, will retry. ${ERROR}").failedLog("Is JFConfig Ready: JFConfig ping failed; ${ERROR}")
                .logLevel(Level.INFO).build();
        return ExecutionUtils.retry(retryableFunc,
                retryOptions, taskWrapper::addTenantContext);
    }


    private Void pingJFConfig() {
        // Retries are driven by exceptions only: any Exception from isReady, or a false result,
        // becomes a RetryException.
        return Try.run(() -> {
                    if (!isReady()) {
                        throw new IllegalStateException("JFConfig is not ready");
                    }
                })
                .mapFailure(
                        API.Case(API.$(Predicates.instanceOf(Exception.class)), this::convertToRetryException)
                ).get();
    }

    /**
     * Ready means the backup client reports migration done; an exception thrown here is turned
     * into a retry by pingJFConfig.
     */
    public boolean isReady() {
        return jfConfigClient.getBackupClient().isMigrationDone();
    }

    /**
     * Same mapping as in JFConfigService: the message is the cause's message, or empty when there
     * is no cause or no message.
     */
    private RetryException convertToRetryException(Exception e) {
        String error = Optional.ofNullable(e.getCause())
                .map(Throwable::getMessage)
                .orElse("");
        return new RetryException(error, e);
    }

    /**
     * Passed to listenForKeys as the change callback; the tenant context is loaded so that Spring
     * listeners of the published events run under this wrapper's tenant.
     */
    public void handleChange(AffectedConfigsResponse affectedConfigsModel) {
        try {
            if (multiTenantService.isEnabled()) {
                multiTenantService.loadTenantContext(tenantId);
            }

            switch (affectedConfigsModel.getType()) {
                case UPDATE:
                    // An UPDATE with a blank key is dropped; otherwise the key, value and revision
                    // are forwarded.
                    if (!affectedConfigsModel.getConfiguration().getConfigKey().isBlank()) {
                        this.publisher.publishEvent(PlatformConfigUpdate.builder().type(PlatformConfigUpdateType.UPDATE)
                                .configKey(affectedConfigsModel.getConfiguration().getConfigKey())
                                .config(affectedConfigsModel.getConfiguration().getConfig())
                                .revision(affectedConfigsModel.getConfiguration().getRevision())
                                .build());
                    }
                    break;
                // Invalidation and keep-alive events carry only their type.
                case FULL_INVALIDATION:
                    this.publisher.publishEvent(PlatformConfigUpdate.builder().type(PlatformConfigUpdateType.FULL_INVALIDATION).build());
                    break;
                case KEEP_ALIVE:
                    this.publisher.publishEvent(PlatformConfigUpdate.builder().type(PlatformConfigUpdateType.KEEP_ALIVE).build());
                    break;
                default:
                    // Any other type that has a key publishes a bare UPDATE with no key, value or
                    // revision.
                    if (!affectedConfigsModel.getConfiguration().getConfigKey().isBlank()) {
                        this.publisher.publishEvent(PlatformConfigUpdate.builder().type(PlatformConfigUpdateType.UPDATE).build());
                    }
                    break;
            }
        } finally {
            if (multiTenantService.isEnabled()) {
                multiTenantService.clearTenantContext();
            }
        }
    }


    /**
     * Given to clients in JFConfigService as the disposer for each wrapper.
     */
    public void close() {
        this.jfConfigClient.close();
    }
}
