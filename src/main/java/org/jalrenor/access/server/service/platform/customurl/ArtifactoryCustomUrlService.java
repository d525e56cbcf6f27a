package org.jalrenor.access.server.service.platform.customurl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.platform.ArtifactoryConfigurationClient;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ArtifactoryCustomUrlService {
    private static final String CUSTOM_URL_KEY = "custom_url";
    private final ArtifactoryConfigurationClient artifactoryClient;
    private final Cache<String, Optional<String>> customUrlCache;

    public ArtifactoryCustomUrlService(ArtifactoryConfigurationClient artifactoryClient) {
        this.artifactoryClient = artifactoryClient;
        // Only one key is ever used, hence a size of one. Values are Optionals because Guava
        // caches reject nulls, so an absent URL is cached too.
        this.customUrlCache = CacheBuilder.newBuilder()
                .maximumSize(1)
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .build();
    }

    public Optional<String> getCustomBaseUrl() {
        try {
            // A failed load stores nothing, so the next call tries again.
            return customUrlCache.get(CUSTOM_URL_KEY, artifactoryClient::getCustomBaseUrl);
        } catch (ExecutionException | UncheckedExecutionException e) {
            //Failing to fetch custom url should not interrupt access server functioning
            log.warn("Unable to fetch custom url.", e);
            return Optional.empty();
        }
    }
}
