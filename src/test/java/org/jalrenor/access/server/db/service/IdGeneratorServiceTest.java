package org.jalrenor.access.server.db.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.testsupport.AccessTestServer;
import org.jalrenor.storage.JFrogDataSource;
import org.junit.jupiter.api.Test;

/**
 * Unique ids from access_unique_ids through the program's IdGeneratorService, and a second generator on the same
 * table, as a second server of the cluster would have.
 */
class IdGeneratorServiceTest {

    @Test
    void idsFollowEachOtherAcrossReservedRanges() {
        IdGeneratorService ids = AccessTestServer.bean(IdGeneratorService.class);
        long first = ids.nextId("ids-sequence");
        // One range holds 1000 ids; the 1001st comes from the next range.
        for (int i = 1; i <= 1000; i++) {
            assertThat(ids.nextId("ids-sequence")).isEqualTo(first + i);
        }
        assertThatThrownBy(() -> ids.nextId(" ")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void twoServersNeverHandOutTheSameId() throws Exception {
        IdGeneratorService server1 = AccessTestServer.bean(IdGeneratorService.class);
        IdGeneratorService server2 = new IdGeneratorServiceImpl(
                AccessTestServer.context().getBean("accessUniqueIdsDataSource", JFrogDataSource.class),
                AccessTestServer.bean(MultiTenantService.class));
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try {
            List<Callable<List<Long>>> tasks = IntStream.range(0, 4)
                    .mapToObj(i -> (Callable<List<Long>>) () -> IntStream.range(0, 1500)
                            .mapToObj(n -> (i % 2 == 0 ? server1 : server2).nextId("ids-shared")).toList())
                    .toList();
            Set<Long> all = new HashSet<>();
            for (Future<List<Long>> ids : executor.invokeAll(tasks)) {
                all.addAll(ids.get());
            }
            assertThat(all).hasSize(4 * 1500);
        } finally {
            executor.shutdownNow();
        }
    }
}
