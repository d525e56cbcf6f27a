/*
 * Runs worker handlers for access events and executes requests through a worker client kept per
 * tenant. runWorkers picks each registered handler whose action matches the payload and invokes
 * it, passing this service along. execute looks up or lazily creates the client for the current
 * tenant, or one shared client when no tenant id is present, and forwards the request. Client
 * configuration is built once under a lock on first use and shared by every client. Batches run
 * their payloads in parallel, loading the tenant context inside each task. Clients are closed when
 * their tenant is removed and on shutdown.
 */
package org.jalrenor.access.server.service.worker;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.validation.constraints.NotNull;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.token.InternalTokenService;
import org.jalrenor.access.server.service.worker.client.WorkerClientHolder;
import org.jalrenor.access.server.service.worker.client.WorkerClientHolderFactory;
import org.jalrenor.access.server.service.worker.client.WorkerConfigHolder;
import org.jalrenor.access.server.service.worker.handler.WorkerHandler;
import org.jalrenor.access.server.service.worker.handler.WorkerPayload;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.opentracing.TraceHeaderInjectorImpl;
import org.jalrenor.worker.WorkerClient;
import org.jalrenor.worker.models.WorkerClientExecutionRequest;
import org.jalrenor.worker.models.WorkerClientExecutionResponse;
import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({
        "applicationContext",
        "multiTenantService",
        "accessNodeIdProvider",
        "configurationService",
        "workerHandlers",
        "workerClientHolderFactory"
}))
public class WorkerServiceImpl implements WorkerService {
    private static final String FAILED_TO_RUN_MULTIPLE_WORKERS = "Failed to run multiple JFrog Workers";

    private final ApplicationContext applicationContext;
    private final MultiTenantService multiTenantService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final AccessInternalConfigurationService configurationService;
    private final List<WorkerHandler<?, ?, ?>> workerHandlers;
    private final WorkerClientHolderFactory workerClientHolderFactory;

    // Maps tenant id to client holder. An entry is created on the first execute in that tenant and
    // removed by handleTenantRemoved.
    private final ConcurrentHashMap<String, WorkerClientHolder> workerClientsMap = new ConcurrentHashMap<>();
    // Guards lazy creation of workerConfigHolder and singleTenantClientHolder.
    private final Object lock = new Object();
    // Built once by getConfigHolder and then reused for the life of the bean.
    private WorkerConfigHolder workerConfigHolder;
    private WorkerClientHolder singleTenantClientHolder;
    // Becomes true once the Guava logger filter is installed, so later batches skip
    // initFuturesLogger.
    private final AtomicBoolean futuresLoggerInitialized = new AtomicBoolean(false);

    @Override
    public <F, E, R> WorkerClientExecutionResponse<R> execute(@NotNull WorkerClientExecutionRequest<F, E, R> request) {
        // A null client means the request is skipped. Like every failure path below, this returns
        // null rather than throwing.
        WorkerClient workerClient = getClient();
        if (workerClient == null) {
            log.debug("Skipping execution request for action: {}", request.getEventType());
            return null;
        }
        log.debug("Executing the request if possible for action: {}", request.getEventType());
        // Any exception from the client is logged and swallowed, so callers only ever see null.
        // The stack trace is logged only at debug level.
        try {
            Optional<WorkerClientExecutionResponse<R>> response = workerClient.execute(request);
            if (response.isEmpty()) {
                log.debug("Got empty response for the {} action. No workers to execute.", request.getEventType());
                return null;
            }
            return response.get();
        } catch (Exception e) {
            log.warn("Failed to execute JFrog Worker request for action {}", request.getEventType());
            log.debug("", e);
            return null;
        }
    }

    @Override
    public <F, E, R> void runWorkers(WorkerPayload<F, E, R> payload) {
        // The enabled flag is read from configuration on every call, so disabling workers affects
        // the next call.
        if (!configurationService.getSystemConfiguration().getWorkerConfig().getEnabled()) {
            log.debug("JFrog Worker is disabled. Skipping execution");
            return;
        }
        // Matching handlers run in list order, and no match is a silent no-op. A synchronous
        // handler's failure throws out of forEach, so the remaining handlers do not run.
        workerHandlers.stream()
                .filter(h -> Objects.equals(h.getAction(), payload.getAction()))
                .forEach(workerHandler -> runHandler(workerHandler, payload));
    }

    @Override
    public <F, E, R> void runWorkers(List<? extends WorkerPayload<F, E, R>> payloads) {
        if (!configurationService.getSystemConfiguration().getWorkerConfig().getEnabled()) {
            log.debug("JFrog Worker is disabled. Skipping multiple workers execution");
            return;
        }
        // Cheap check before the synchronized initFuturesLogger, which checks the flag again under
        // its lock.
        if (!futuresLoggerInitialized.get()) {
            initFuturesLogger();
        }
        List<ListenableFuture<?>> futures = new ArrayList<>();
        // The tenant id is captured on the calling thread and passed into each task, which loads
        // it on its own thread before running.
        final String tenantID = multiTenantService.getTenantId();
        payloads.forEach(payload -> futures.add(ExecutionUtils.submit(() -> {
            if ("single_tenant".equals(tenantID)) {
                runWorkers(payload);
            } else {
                runWorkersInTenantContext(payload, tenantID);
            }
        })));

        try {
            // The cast to long comes before the multiplication, so the product cannot overflow
            // int. The wait grows with the batch: a 10-second connection timeout and 3 payloads
            // allow 30 seconds in all. An empty list gives a 0-second wait on a future that is
            // already complete.
            long connectionTimeoutSeconds = (long) getConfigHolder().getConnectionTimeoutSeconds() * futures.size();
            // allAsList fails as soon as any task fails, so the first failing payload's exception
            // is the one reported.
            Futures.allAsList(futures).get(connectionTimeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the exception, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new WorkerStopException(FAILED_TO_RUN_MULTIPLE_WORKERS, e);
        } catch (ExecutionException | TimeoutException e) {
            // For an ExecutionException the cause is the task's own exception, such as a
            // WorkerStopException from runHandler, and it becomes the cause of the new exception.
            // A TimeoutException without a cause is wrapped as it is.
            if (e.getCause() != null) {
                throw new WorkerStopException(FAILED_TO_RUN_MULTIPLE_WORKERS, e.getCause());
            }
            throw new WorkerStopException(FAILED_TO_RUN_MULTIPLE_WORKERS, e);
        }
    }

    private <F, E, R> void runWorkersInTenantContext(WorkerPayload<F, E, R> payload, String tenantID) {
        multiTenantService.loadTenantContext(tenantID);
        // The finally block clears the context even when a handler throws, so the pooled thread
        // does not keep this tenant.
        try {
            runWorkers(payload);
        } finally {
            multiTenantService.clearTenantContext();
        }
    }

    @PostConstruct
    public void afterInit() {
        // Automatically remove the worker clients of tenants when they are removed
        multiTenantService.listenToTenantRemoved(WorkerService.class.getSimpleName(), this::handleTenantRemoved);
    }

    @PreDestroy
    public void onDestroy() {
        // Properly close the clients upon application close
        workerClientsMap.values().forEach(WorkerClientHolder::closeClient);
        // Stays null unless execute ran at least once without a tenant id.
        if (singleTenantClientHolder != null) {
            singleTenantClientHolder.closeClient();
        }
    }

    // Double-checked lazy initialization. The unsynchronized read returns an existing holder
    // quickly, and the second check under the lock stops two threads from both building one.
    private WorkerConfigHolder getConfigHolder() {
        if (workerConfigHolder != null) {
            return workerConfigHolder;
        }
        synchronized (lock) {
            if (workerConfigHolder != null) {
                return workerConfigHolder;
            }
            // The injector receives a supplier, so the trace id is read from the MDC whenever the
            // supplier runs, not captured here.
            TraceHeaderInjectorImpl traceHeaderInjector = new TraceHeaderInjectorImpl(() -> MDC.get("uber-trace-id"));
            final var systemConfiguration = configurationService.getSystemConfiguration();
            final var workerConfig = systemConfiguration.getWorkerConfig();
            // The gRPC target is the local router port, for example router port 8046 gives
            // "localhost:8046". InternalTokenService is looked up from the application context at
            // this point rather than injected.
            workerConfigHolder = WorkerConfigHolder.builder()
                    .serviceId(accessNodeIdProvider.getAccessServerId().getFormattedName())
                    .grpcTarget("localhost:" + systemConfiguration.getRouterPort())
                    .headerInjector(traceHeaderInjector)
                    .tokenService(applicationContext.getBean(InternalTokenService.class))
                    .connectionTimeoutSeconds(workerConfig.getConnectionTimeoutSeconds())
                    .tokenRotationSeconds(workerConfig.getTokenRotationSeconds())
                    .build();
            return workerConfigHolder;
        }
    }

    private WorkerClient getClient() {
        // A present tenant id selects that tenant's client. Without one, the single shared client
        // is used.
        Optional<String> tenantIdOptional = multiTenantService.getId();
        if (tenantIdOptional.isPresent()) {
            String tenantId = tenantIdOptional.get();
            // computeIfAbsent on ConcurrentHashMap runs the factory at most once per tenant, even
            // under concurrent calls.
            return workerClientsMap.computeIfAbsent(tenantId, id -> workerClientHolderFactory.createWorkerClientHolder(getConfigHolder(), id)).getClient();
        }

        WorkerClientHolder holder;
        // The lock ensures only one single-tenant holder is created. The client itself is fetched
        // after the lock is released.
        synchronized (lock) {
            if (singleTenantClientHolder == null) {
                singleTenantClientHolder = workerClientHolderFactory.createWorkerClientHolder(getConfigHolder(), null);
            }
            holder = singleTenantClientHolder;
        }
        return holder.getClient();
    }

    private void handleTenantRemoved(String tenantId) {
        log.debug("Removing worker client for tenant: {}", tenantId);
        // The holder is removed before it is closed, so a concurrent execute for the same tenant
        // creates a new holder instead of reusing the one being closed.
        WorkerClientHolder clientHolder = workerClientsMap.remove(tenantId);
        if (clientHolder != null) {
            // Close failures are logged, not rethrown, so they do not reach the tenant-removal
            // listener.
            try {
                clientHolder.closeClient();
            } catch (Exception e) {
                log.warn("Error closing worker client for tenant '{}': {}", tenantId, e.getMessage());
            }
        }
    }

    /**
     * Installs a filter on the Guava AggregateFuture logger: records about more than one failed
     * input future are logged here as warnings, and all records are suppressed from that logger.
     */
    private synchronized void initFuturesLogger() {
        if (futuresLoggerInitialized.get()) {
            return;
        }
        // Guava's AggregateFuture logs through java.util.logging. The filter is set on that
        // JVM-wide logger, so it affects every AggregateFuture in the process, not only this
        // service's batches.
        java.util.logging.Logger aggregateFutureLogger = java.util.logging.Logger
                .getLogger("com.google.common.util.concurrent.AggregateFuture");
        aggregateFutureLogger.setFilter(logRecord -> {
            if (logRecord.getMessage() != null && logRecord.getMessage().contains("Got more than one input Future failure")) {
                log.warn(logRecord.getMessage(), logRecord.getThrown());
            }
            return false;
        });
        // Set only after the filter is installed. Because the method is synchronized, concurrent
        // first batches install it once.
        futuresLoggerInitialized.set(true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <F, E, R> void runHandler(WorkerHandler<?, ?, ?> handler, WorkerPayload<F, E, R> payload) {
        try {
            // The raw cast lets a payload with any type arguments reach a handler declared with
            // wildcards. invoke may throw any Throwable, which is why the catch is so broad.
            handler.getRunHandle().invoke((WorkerPayload) payload, this);
        } catch (Throwable e) {
            // A WorkerStopException from a synchronous handler is rethrown unchanged and unlogged,
            // keeping its own message.
            if (!handler.isAsync() && e instanceof WorkerStopException x) {
                throw x;
            }
            log.warn("Failed to run JFrog Worker handler {} for action {}", handler.getClass().getSimpleName(), payload.getAction());
            log.debug("", e);
            // Any other failure of a synchronous handler becomes a WorkerStopException, while
            // failures of async handlers are only logged.
            if (!handler.isAsync()) {
                throw new WorkerStopException(e.getMessage(), e);
            }
        }
    }

}
