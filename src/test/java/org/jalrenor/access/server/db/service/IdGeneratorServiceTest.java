package org.jalrenor.access.server.db.service;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.junit.jupiter.api.Test;

/**
 * The program's IdGeneratorService refuses a blank index type before it reaches the id table.
 */
class IdGeneratorServiceTest {

    @Test
    void blankIndexTypeIsRefused() {
        IdGeneratorService ids = AccessTestServer.bean(IdGeneratorService.class);
        assertThatThrownBy(() -> ids.nextId(" ")).isInstanceOf(IllegalArgumentException.class);
    }
}
