/* Stand-in for the maker's HTTP client library (HttpClient 5): client builder that refuses requests to denied hosts. */
package org.jalrenor.client5.http;

import com.google.common.cache.Cache;
import com.jalrenor.sysconf.SysConfig;

import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.net.URIAuthority;
import org.jalrenor.client5.util.DenylistLoader;
import org.jalrenor.client5.util.DenylistValidator;

/**
 * Every request, redirected ones included, is checked against the system.yaml deny list before it
 * is sent; a denied host fails the request with an IOException.
 */
public class DenylistHttpBuilder<T extends DenylistHttpBuilder<T>> extends HttpBuilderBase<T> {

    private final DenylistValidator validator;

    public DenylistHttpBuilder(SysConfig sysConfig, Cache<String, Boolean> denyCache) {
        this.validator = new DenylistValidator(new DenylistLoader(sysConfig).getDenylist(), denyCache);
    }

    @Override
    protected void configure(HttpClientBuilder builder) {
        builder.addRequestInterceptorFirst((request, entity, context) -> {
            URIAuthority authority = request.getAuthority();
            if (authority != null) {
                validator.validate(authority.getHostName());
            }
        });
    }
}
