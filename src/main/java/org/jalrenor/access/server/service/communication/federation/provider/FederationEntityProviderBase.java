/*
 * Shared provider behaviour: a subclass fetches a page of entities after a cursor, and each entity
 * is wrapped as a syncBaseline change of the provider's type. Adapt returns the change unchanged
 * and no additional changes are collected unless a subclass overrides them.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.List;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.communication.federation.FederationChangeType;
import org.jalrenor.access.server.service.security.SecurityEntity;

public abstract class FederationEntityProviderBase<T extends SecurityEntity> implements FederationEntityProvider<T> {
    protected final Class<? extends T> implementationBeanClass;

    protected FederationEntityProviderBase(Class<? extends T> implementationBeanClass) {
        this.implementationBeanClass = implementationBeanClass;
    }

    @Override
    public List<FederationChange> getEntitiesBatch(T cursor, Long limit) {
        // Cursor and limit are passed through unchanged; the subclass decides what a null cursor
        // or null limit means.
        List<T> batch = getBatch(cursor, limit);
        return batch.stream()
                .map(
                        entity -> new FederationChange(getType(), FederationChangeType.syncBaseline, entity)
                ).toList();
    }

    protected abstract List<T> getBatch(T cursor, Long limit);

    @Override
    public Class<? extends T> getImplementationBeanClass() {
        return implementationBeanClass;
    }

    @Override
    public FederationChange adapt(FederationChange federationChange) {
        return federationChange;
    }


    @Override
    public List<FederationChange> collectAdditionalChanges(FederationChange sourceFederationChange) {
        // List.of() gives an immutable empty list.
        return List.of();
    }
}
