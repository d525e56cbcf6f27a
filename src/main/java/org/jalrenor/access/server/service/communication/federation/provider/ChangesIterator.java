/*
 * Walks a list of providers in order, handing out one batch of federation changes per next() call,
 * each passed through its provider's adapt step. The cursor holds the last entity of the previous
 * batch and is reset whenever a provider runs dry.
 */
package org.jalrenor.access.server.service.communication.federation.provider;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.security.SecurityEntity;

@Slf4j
public class ChangesIterator implements Iterator<List<FederationChange>> {

    private final List<FederationEntityProvider> providers;
    private final long batchSize;
    private int providerIndex;
    private SecurityEntity cursor;

    public ChangesIterator(List<FederationEntityProvider> providers, long batchSize) {
        this.providers = providers;
        this.batchSize = batchSize;
        this.providerIndex = 0;
    }

    @Override
    public boolean hasNext() {
        return providerIndex < providers.size();
    }

    @Override
    public List<FederationChange> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        FederationEntityProvider provider = providers.get(providerIndex);
        List<FederationChange> changes = provider.getEntitiesBatch(cursor, batchSize);
        if (changes == null || changes.isEmpty()) {
            providerIndex++;
            log.debug("No changes, moving to next provider - {}", providerIndex);
            cursor = null;
            // An empty batch advances to the next provider and recurses; once every provider is
            // exhausted an empty list is returned, so the last call may yield an empty batch.
            return providerIndex >= providers.size() ? Collections.emptyList() : next();
        }
        log.debug("Providing next {} federation changes of type {}", changes.size(), provider.getType().getConfigName());
        // Taken before adapt runs, so the provider's next query resumes from its own entity rather
        // than the adapted one.
        cursor = changes.get(changes.size() - 1).getData();
        return changes.stream().map(provider::adapt).toList();
    }
}
