// Stand-in for the platform's system configuration library (com.jalrenor.sysconf): thrown when a mandatory
// system.yaml key is absent.
package com.jalrenor.sysconf;

public class MissingKeyException extends RuntimeException {

    public MissingKeyException(String key) {
        super("Mandatory key '" + key + "' is missing from the system configuration");
    }
}
