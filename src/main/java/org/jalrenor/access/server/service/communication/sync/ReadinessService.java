/*
 * Checks backend health by running a probe on a single background thread and waiting up to
 * PING_TIMEOUT seconds for it. The probe targets the Access database in single-tenant mode and the
 * tenant registry in multi-tenant mode. Each outcome is published as an application event: healthy
 * events carry the success time, and stale events mark failure. DB failures reach the caller as
 * DataSourceHealthException, while registry failures raise TenantRegistryException, which isReady
 * catches and logs. destroy stops the worker thread when the bean shuts down.
 */
package org.jalrenor.access.server.service.communication.sync;

import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.storage.DataSourceHealthException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ReadinessService implements DisposableBean {

    /**
     * Seconds to wait on each probe future before treating the backend as failed.
     */
    public static final long PING_TIMEOUT = 15;

    private final AccessJdbcHelper jdbcHelper;
    private final ApplicationEventPublisher publisher;
    protected static final String DB_FAILURE_MESSAGE = "Readiness database ping test failed with the following error: ";
    protected static final String ETCD_FAILURE_MESSAGE = "Readiness ETCD ping test failed with the following error: ";
    /**
     * A single thread runs every ping in turn. A timed-out DB get cancels its task. A timed-out
     * registry get does not, so a hung registry check keeps the thread busy and later checks queue behind it.
     */
    private final ExecutorService executorService;
    private final MultiTenantService multiTenantService;

    @Autowired
    public ReadinessService(AccessJdbcHelper jdbcHelper,
                            ApplicationEventPublisher publisher,
                            MultiTenantService multiTenantService) {
        this.jdbcHelper = jdbcHelper;
        this.publisher = publisher;
        this.multiTenantService = multiTenantService;
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void destroy() {
        // Interrupts any probe in progress; tasks submitted after this are rejected by the
        // executor.
        executorService.shutdownNow();
    }

    public void isReady() {
        try {
            // Only one backend is probed per call, chosen by tenant mode at call time.
            if (multiTenantService.isEnabled()) {
                log.debug("Start pinging Access ETCD");
                pingTenantRegistry();
            } else {
                log.debug("Start pinging Access DB");
                pingAccessDB();
            }
        } catch (TenantRegistryException e) {
            log.debug("Etcd readiness check failed: ", e);
        }
    }

    public void pingAccessDB() {
        Future<Boolean> future = executorService.submit(this::dbHealth);
        try {
            // dbHealth returns false when isValid fails or getConnection throws SQLException; both
            // cases get the same timeout wording in the message.
            if (Boolean.FALSE.equals(future.get(PING_TIMEOUT, TimeUnit.SECONDS))) {
                String failureMessage = DB_FAILURE_MESSAGE + "ping DB timeout exceeded";
                log.warn(failureMessage);
                publisher.publishEvent(new DBStaleEvent());
                throw new DataSourceHealthException(failureMessage);
            }
            log.debug("Readiness database ping success");
            publisher.publishEvent(new DBHealthyEvent(ClockUtils.epochMillis()));
        } catch (ExecutionException | TimeoutException e) {
            future.cancel(true);
            String message = handleFailure(e, true);
            throw new DataSourceHealthException(message, e);
        } catch (InterruptedException e) {
            handleFailure(e, true);
            Thread.currentThread().interrupt();
        }
    }

    protected String handleFailure(Exception e, boolean isDb) {
        // The exception message is appended as is, so a TimeoutException with no message yields
        // the prefix followed by "null".
        String message = isDb ? DB_FAILURE_MESSAGE + e.getMessage() : ETCD_FAILURE_MESSAGE + e.getMessage();
        // The stack trace appears only at trace level, while warn gets the message alone.
        log.trace(message, e);
        log.warn(message);
        publisher.publishEvent(isDb ? new DBStaleEvent() : new EtcdStaleEvent());
        return message;
    }

    // Validate that a connection can be obtained and is still valid
    public Boolean dbHealth() {
        try (Connection connection = jdbcHelper.getJdbcHelper().getDataSource().getConnection()) {
            // isValid waits at most 1 second, well inside PING_TIMEOUT, and try-with-resources
            // closes the connection on both return paths.
            return connection.isValid(1);
        } catch (SQLException e) {
            return false;
        }
    }

    public void pingTenantRegistry() throws TenantRegistryException {
        try {
            Future<Boolean> future = executorService.submit(multiTenantService::isTenantRegistryReady);
            // A false result publishes EtcdStaleEvent and throws, without the warn log that the DB
            // path writes.
            if (Boolean.FALSE.equals(future.get(PING_TIMEOUT, TimeUnit.SECONDS))) {
                String failureMessage = ETCD_FAILURE_MESSAGE + "ping DB timeout exceeded";
                publisher.publishEvent(new EtcdStaleEvent());
                throw new TenantRegistryException(failureMessage);
            }
            log.debug("ETCD readiness ping success");
            publisher.publishEvent(new EtcdHealthyEvent(ClockUtils.epochMillis()));
        } catch (ExecutionException | TimeoutException e) {
            String message = handleFailure(e, false);
            throw new TenantRegistryException(message);
        } catch (InterruptedException e) {
            handleFailure(e, false);
            Thread.currentThread().interrupt();
        }
    }
}
