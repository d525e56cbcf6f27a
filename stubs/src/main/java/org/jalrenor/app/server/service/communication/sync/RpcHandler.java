/* Stand-in for the maker's application library: a named remote call this node serves, with its request type. */
package org.jalrenor.app.server.service.communication.sync;

import java.util.function.Function;

public class RpcHandler<T> {

    private final Function<T, Boolean> handler;
    private final String name;
    private final Class<T> requestType;

    public RpcHandler(Function<T, Boolean> handler, String name, Class<T> requestType) {
        this.handler = handler;
        this.name = name;
        this.requestType = requestType;
    }

    public String getName() {
        return name;
    }

    public Class<T> getRequestType() {
        return requestType;
    }

    public Boolean handle(T request) {
        return handler.apply(request);
    }
}
