/*
 * Supplies the event client with its subscriptions, parsed from the JSON of one platform config
 * entry and held in a one-entry Guava loading cache. The first read loads synchronously through
 * the nested loader. Later refreshes come from config-update events, explicit refresh calls, or
 * the daily refresh-after-write. These go through the loader's reload, which hands the lookup to
 * ExecutionUtils.submit, so the old list keeps being served until the new one is ready. A missing
 * config entry yields an empty list rather than an error.
 */
package org.jalrenor.access.server.service.jfevent;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;

import jakarta.annotation.Nonnull;

import java.time.Duration;
import java.util.ArrayList;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.proto.generated.ConfigModel;
import org.jalrenor.access.server.service.jfconfig.JFConfigService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.event.client.components.EventStoreClient;
import org.jalrenor.event.client.model.Subscription;

@Slf4j
class AccessServerEventStoreClient implements EventStoreClient {

    private static final String CONFIG_KEY = "event.subscriptions";
    /**
     * Only CONFIG_KEY is ever requested, so a single entry is enough.
     */
    private static final int CACHE_MAX_SIZE = 1;
    /**
     * Entries never expire; a day after loading, the next read starts a reload and still returns
     * the current list meanwhile.
     */
    private static final Duration CACHE_REFRESH = Duration.ofDays(1);
    private final LoadingCache<String, SubscriptionList> subscriptionsCache;

    public AccessServerEventStoreClient(JFConfigService jfConfigService) {
        this.subscriptionsCache = CacheBuilder.newBuilder()
                .refreshAfterWrite(CACHE_REFRESH)
                .maximumSize(CACHE_MAX_SIZE)
                .build(new AccessServerEventStoreClient.CacheLoader(jfConfigService));
    }

    @Override
    public Stream<Subscription> getSubscriptionStream() {
        // getUnchecked rethrows a failing first load, such as unparsable JSON, as an unchecked
        // exception instead of a checked ExecutionException.
        return subscriptionsCache.getUnchecked(CONFIG_KEY).stream();
    }

    public void onPlatformConfigUpdate(PlatformConfigUpdate event) {
        // Reacts to a change of this exact key or to a full invalidation; updates to any other key
        // are ignored.
        if (CONFIG_KEY.equals(event.getConfigKey()) || PlatformConfigUpdateType.FULL_INVALIDATION.equals(event.getType())) {
            refreshCache();
        }
    }

    @Override
    public void refreshCache() {
        // Loads the entry if nothing is cached yet, otherwise goes through reload; Guava logs and
        // swallows a failed refresh and keeps the previous list.
        subscriptionsCache.refresh(CONFIG_KEY);
    }

    /**
     * A concrete subclass gives readValue a class literal that carries the element type, which a
     * generic ArrayList could not provide after erasure.
     */
    private static class SubscriptionList extends ArrayList<Subscription> {
    }

    private static class CacheLoader extends com.google.common.cache.CacheLoader<String, SubscriptionList> {

        private final JFConfigService jfConfigService;

        public CacheLoader(JFConfigService jfConfigService) {
            this.jfConfigService = jfConfigService;
        }

        @Override
        public SubscriptionList load(@Nonnull String key) {
            return find(key);
        }

        @Nonnull
        private SubscriptionList find(String key) {
            // An absent config entry maps to an empty list, so callers see zero subscriptions
            // rather than a missing value.
            SubscriptionList subscriptionList = jfConfigService.getConfigOptional(key)
                    .map(ConfigModel::getConfig)
                    .map(config -> JsonUtils.getInstance().readValue(config, SubscriptionList.class))
                    .orElse(new SubscriptionList());
            log.trace("Found {} subscriptions", subscriptionList.size());
            return subscriptionList;
        }

        @Override
        public ListenableFuture<SubscriptionList> reload(String key, SubscriptionList oldValue) {
            // Overrides the default synchronous reload so a refresh returns a future instead of
            // blocking the caller.
            return ExecutionUtils.submit(() -> find(key));
        }
    }
}
