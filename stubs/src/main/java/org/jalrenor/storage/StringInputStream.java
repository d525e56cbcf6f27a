// Stand-in for the maker's JDBC library (org.jalrenor.storage): an input stream over a string's UTF-8 bytes.
package org.jalrenor.storage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class StringInputStream extends ByteArrayInputStream {
    public StringInputStream(String content) {
        super(content.getBytes(StandardCharsets.UTF_8));
    }
}
