/*
 * Client interceptor that copies a trace id, fixed at construction, into the uber-trace-id ASCII
 * metadata header of each call it wraps.
 */
package org.jalrenor.access.server.service.communication.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.apache.commons.lang3.StringUtils;

public class AccessGrpcTraceInterceptor implements ClientInterceptor {

  private final String traceId;

  public AccessGrpcTraceInterceptor(String traceId) {
    this.traceId = traceId;
  }

  @Override
  public <R, T> ClientCall<R, T> interceptCall(final MethodDescriptor<R, T> method, final CallOptions callOptions,
                                               final Channel next) {
    return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
      @Override
      public void start(final Listener<T> responseListener, final Metadata headers) {
        // A null or blank trace id adds no header, so the call goes out unchanged. The header must
        // be set before super.start, which hands the headers to the call.
        if (StringUtils.isNotBlank(traceId)) {
          headers.put(Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER), traceId);
        }
        super.start(responseListener, headers);
      }
    };
  }
}
