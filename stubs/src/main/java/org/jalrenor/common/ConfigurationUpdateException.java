/* Stand-in for the maker's common library: a configuration could not be updated. */
package org.jalrenor.common;

public class ConfigurationUpdateException extends RuntimeException {

    public ConfigurationUpdateException(Throwable cause) {
        super(cause);
    }
}
