/* Stand-in for the maker's common library: a configuration holds values that are not allowed. */
package org.jalrenor.common;

public class InvalidConfigurationValuesException extends Exception {

    public InvalidConfigurationValuesException(String message) {
        super(message);
    }
}
