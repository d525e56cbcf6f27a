package org.jalrenor.access.server.service.scim;

import lombok.Builder;
import lombok.Value;

/**
 * A patch operation whose value is a single string.
 */
@Value
@Builder
public class SingleValueOp {
    String op;
    String path;
    String value;
}
