/* Stand-in for the maker's common library: a JSON/YAML read or write failure. */
package org.jalrenor.common;

public class JsonParsingException extends RuntimeException {

    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
