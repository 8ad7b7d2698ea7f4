/*
 * Creates unstarted threads, all at one clamped priority, each named with that priority and a
 * per-factory counter that starts at 1.
 */
package com.privotix.wifip2p;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads of the given priority (1 to 10) for the transfer pools.
 */
public class HighPriorityThreadFactory implements ThreadFactory {
    private final int mPriority;
    private final AtomicInteger mCount = new AtomicInteger(0);

    public HighPriorityThreadFactory(int priority) {
        // The priority is clamped to 1..10, so 15 gives 10 and 0 gives 1, instead of making
        // setPriority throw.
        mPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "P2PTransfer-" + mPriority + "-" + mCount.incrementAndGet());
        thread.setPriority(mPriority);
        return thread;
    }
}
