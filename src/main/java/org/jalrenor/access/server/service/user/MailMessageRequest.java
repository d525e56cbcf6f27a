package org.jalrenor.access.server.service.user;

import lombok.Value;

/**
 * An e-mail for the repository server to send.
 */
@Value
public class MailMessageRequest {
    String recipient;
    String subject;
    String body;
}
