package org.jalrenor.access.multitenant;

import org.springframework.context.ApplicationEvent;

/**
 * The trusted certificates given in a tenant's registry properties changed.
 */
public class TrustedCertificateChangedEvent extends ApplicationEvent {

    public TrustedCertificateChangedEvent(Object source) {
        super(source);
    }
}
