// Stand-in for the platform's support-bundle library: text content produced by a collector.
package org.jalrenor.support.common.utils;

import lombok.Value;

@Value
public class StringBuilderWrapper {
    CharSequence content;
}
