// Stand-in for the telemetry (JFMelt) client: an event was refused before sending (which field, why).
package com.jalrenor.jfmelt.client;

import lombok.Getter;

@Getter
public class ValidationException extends JFMeltException {
    private final String field;
    private final String reason;

    public ValidationException(String field, String reason) {
        super(field + ": " + reason);
        this.field = field;
        this.reason = reason;
    }
}
