/*
 * Hands out long IDs from named sequences and keeps one lazily created generator per sequence name
 * in a concurrent map. Each request first prefixes the name with the current tenant id when there
 * is one, so each tenant gets its own map entry. On first use a RangeBasedIdGenerator is created
 * and initialized, and later calls reuse it. The no-argument form uses the "general" sequence.
 */
package org.jalrenor.access.server.db.service;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.AccessStorageException;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.storage.JFrogDataSource;
import org.jalrenor.storage.id.IdGenerator;
import org.jalrenor.storage.id.RangeBasedIdGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * Basic multi-tenant generated ID service
 *
 */
@Repository
@Primary
public class IdGeneratorServiceImpl implements IdGeneratorService {

    private static final Logger log = LoggerFactory.getLogger(IdGeneratorServiceImpl.class);
    public static final String GENERAL_INDEX = "general";
    public static final String TABLE_NAME = "access_unique_ids";

    private final JFrogDataSource dataSource;
    private final ConcurrentMap<String, IdGenerator> idGenerators;
    private final long step;
    private final int maxRetries;
    private final MultiTenantService multiTenantService;

    @Autowired
    public IdGeneratorServiceImpl(@Qualifier("accessUniqueIdsDataSource") JFrogDataSource dataSource, MultiTenantService multiTenantService) {
        this.dataSource = dataSource;
        this.multiTenantService = multiTenantService;
        this.idGenerators = new ConcurrentHashMap<>();
        // The block size and retry limit are fixed here and passed unchanged to every
        // RangeBasedIdGenerator created below.
        this.step = 1000;
        this.maxRetries = 30;
    }

    @Override
    public long nextId() {
        return getOrCreateGenerator(GENERAL_INDEX).nextId();
    }

    @Override
    public long nextId(@Nonnull String indexType) {
        return getOrCreateGenerator(indexType).nextId();
    }

    private IdGenerator getOrCreateGenerator(@Nonnull String indexType) {
        String updatedIndexType = resolveIndexTypeWithTenantId(indexType);
        // computeIfAbsent applies the creator at most once per key, so concurrent first calls
        // share one initialized generator. If initialization fails, the exception propagates and
        // no entry is stored, so the next call tries again.
        return idGenerators.computeIfAbsent(updatedIndexType, it -> {
            log.debug("Creating and initializing ID generator for index type '{}'", updatedIndexType);
            try {
                IdGenerator idGenerator = new RangeBasedIdGenerator(dataSource, this.step, TABLE_NAME, updatedIndexType, this.maxRetries);
                idGenerator.initialize();
                return idGenerator;
            } catch (SQLException e) {
                // The checked SQLException is wrapped because the mapping function cannot throw
                // checked exceptions.
                throw new AccessStorageException("Failed to create and initialize ID generator for '" + updatedIndexType + "'", e);
            }
        });
    }

    // Prefixes the index type with the tenant id, if there is one
    private String resolveIndexTypeWithTenantId(String indexType){
        ArgUtils.requireNonBlank(indexType, "Index type is required (got: '" + indexType + "')");
        // Example: tenant id t1 with index type general gives the key t1_general; without a tenant
        // id, the index type is used as is.
        return multiTenantService.getId()
                .map(tenantId -> String.format("%s_%s", tenantId, indexType))
                .orElse(indexType);

    }
}
