/* Stand-in for the maker's common library: a read failure whose message leaves out the input text. */
package org.jalrenor.common;

public class JsonSensitiveDataException extends JsonParsingException {

    public JsonSensitiveDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
