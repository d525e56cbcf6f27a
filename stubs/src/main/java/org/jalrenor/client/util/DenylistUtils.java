/* Stand-in for the maker's HTTP client library (HttpClient 4): sends a request only when its host is not on the system.yaml deny list. */
package org.jalrenor.client.util;

import com.google.common.cache.CacheBuilder;
import com.jalrenor.sysconf.SysConfig;

import java.io.IOException;
import java.time.Duration;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.client5.util.DenylistLoader;
import org.jalrenor.client5.util.DenylistValidator;

public class DenylistUtils {

    private final DenylistValidator validator;

    public DenylistUtils(SysConfig sysConfig) {
        this.validator = new DenylistValidator(new DenylistLoader(sysConfig).getDenylist(),
                CacheBuilder.newBuilder().expireAfterWrite(Duration.ofHours(1)).build());
    }

    /**
     * @throws IOException when the host is denied or the request fails
     */
    public CloseableHttpResponse testConnection(HttpBuilder builder, HttpRequestBase request) throws IOException {
        validator.validate(request.getURI().getHost());
        return builder.build().execute(request);
    }
}
