// Stand-in for the platform's support-bundle library: a collector's settings are not usable.
package org.jalrenor.support.common.core.exceptions;

public class BundleConfigurationException extends Exception {
    public BundleConfigurationException(String message) {
        super(message);
    }
}
