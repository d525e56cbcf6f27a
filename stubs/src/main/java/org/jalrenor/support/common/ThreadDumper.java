// Stand-in for the platform's support-bundle library: a full thread dump of this JVM (all stack
// frames, held locks and synchronizers), in the familiar jstack-like text layout.
package org.jalrenor.support.common;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.time.Instant;

public class ThreadDumper {

    public CharSequence dumpThreads() {
        StringBuilder dump = new StringBuilder("Full thread dump at ").append(Instant.now()).append("\n\n");
        for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            dump.append('"').append(thread.getThreadName()).append("\" #").append(thread.getThreadId())
                    .append(thread.isDaemon() ? " daemon" : "").append(" prio=").append(thread.getPriority())
                    .append("\n   java.lang.Thread.State: ").append(thread.getThreadState()).append('\n');
            StackTraceElement[] stack = thread.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                dump.append("\tat ").append(stack[i]).append('\n');
                if (i == 0 && thread.getLockInfo() != null) {
                    dump.append("\t- waiting on ").append(thread.getLockInfo()).append('\n');
                }
                for (MonitorInfo monitor : thread.getLockedMonitors()) {
                    if (monitor.getLockedStackDepth() == i) {
                        dump.append("\t- locked ").append(monitor).append('\n');
                    }
                }
            }
            LockInfo[] synchronizers = thread.getLockedSynchronizers();
            if (synchronizers.length > 0) {
                dump.append("\n   Locked ownable synchronizers:\n");
                for (LockInfo synchronizer : synchronizers) {
                    dump.append("\t- ").append(synchronizer).append('\n');
                }
            }
            dump.append('\n');
        }
        return dump;
    }
}
