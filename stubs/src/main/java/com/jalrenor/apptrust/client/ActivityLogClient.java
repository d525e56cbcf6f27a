// Stand-in for the application-trust client: sends activity-log entries to the service.
package com.jalrenor.apptrust.client;

import com.jalrenor.apptrust.entity.audit.ActivityLogResourceGrpc;
import com.jalrenor.apptrust.entity.audit.AuditRequest;
import com.jalrenor.apptrust.entity.audit.AuditResponse;

import io.grpc.Channel;

import java.util.concurrent.TimeUnit;

public class ActivityLogClient {
    private static final long DEADLINE_SECONDS = 30;

    private final Channel channel;

    ActivityLogClient(Channel channel) {
        this.channel = channel;
    }

    @SuppressWarnings("java:S100")
    public AuditResponse AddActivityLog(AuditRequest request) {
        return ActivityLogResourceGrpc.newBlockingStub(channel)
                .withDeadlineAfter(DEADLINE_SECONDS, TimeUnit.SECONDS)
                .addActivityLog(request);
    }
}
