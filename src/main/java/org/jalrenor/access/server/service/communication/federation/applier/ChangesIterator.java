/*
 * Pages through federation changes provider by provider, in list order. Each provider is asked for
 * ascending batches that start after a cursor, which is the data of the last change returned. When
 * a provider returns null or empty, the cursor resets and iteration moves on to the next provider.
 */
package org.jalrenor.access.server.service.communication.federation.applier;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jalrenor.access.server.service.communication.federation.FederationChange;
import org.jalrenor.access.server.service.security.SecurityEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangesIterator implements Iterator<List<FederationChange>> {
    private static final Logger log = LoggerFactory.getLogger(ChangesIterator.class);
    private final List<FederationProvider> providers;
    private final long batchSize;
    private int providerIndex;
    /**
     * Null means start from the beginning of the current provider.
     */
    private SecurityEntity cursor;

    public ChangesIterator(List<FederationProvider> providers, long batchSize) {
        this.providers = providers;
        this.batchSize = batchSize;
        providerIndex = 0;
    }

    public boolean hasNext() {
        return providerIndex < providers.size();
    }

    public List<FederationChange> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        FederationProvider provider = providers.get(providerIndex);
        // Batches are always requested in ascending order.
        List<FederationChange> changes = provider.getEntitiesBatch(cursor, batchSize, false);
        if (changes == null || changes.isEmpty()) {
            providerIndex++;
            log.debug("No changes, moving to next provider - {}", providerIndex);
            cursor = null;
            // Recursion skips empty providers. If the last provider is empty, an empty list is
            // returned; for example with providers [A, B] where B is empty, the call after A's
            // last batch returns an empty list.
            return providerIndex >= providers.size() ? Collections.emptyList() : next();
        }

        log.debug("Providing next {} federation changes of type {}", changes.size(), provider.getImplementationBeanClass());
        // The next call resumes after this entity.
        cursor = changes.get(changes.size() - 1).getData();
        return changes;
    }
}
