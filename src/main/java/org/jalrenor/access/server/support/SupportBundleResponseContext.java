package org.jalrenor.access.server.support;

import java.io.InputStream;

import lombok.Builder;
import lombok.Value;

/**
 * A generated support bundle: its file name and its open archive stream, which the receiver closes.
 */
@Value
@Builder
public class SupportBundleResponseContext {
    String fileName;
    InputStream content;
}
