/*
 * Queues an asset task, a file task on a missing archive and a duplicate that is refused. It then
 * pumps the main looper until the callback has seen both a success and a failure. Each callback
 * records an "id:event" string and its thread, so the assertions can check order, counts and the
 * reporting thread.
 */
package com.privotix.sevenzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 7z tasks report on the handler's looper; a failed task is retried once after the others. */
@RunWith(RobolectricTestRunner.class)
public class SevenZipManagerTest {
    /**
     * Callbacks append here and the test reads. The thread list lets the end check that every
     * event arrived on the main looper's thread.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private final List<Thread> mThreads = Collections.synchronizedList(new ArrayList<Thread>());
    /**
     * Set by the failed and succeeded callbacks. The wait loop stops once both are set.
     */
    private SevenZipTask mFailed = null;
    private SevenZipTask mSucceeded = null;

    private final ISevenZipTaskCallback mCallback = new ISevenZipTaskCallback() {
        public void onSevenZipTaskStart(SevenZipTask task) { event("start", task); }
        public void onSevenZipTaskSetTotalFileCount(SevenZipTask task) { event("total" + task.getTotalFileCount(), task); }
        public void onSevenZipTaskSetProgress(SevenZipTask task) { event("progress", task); }
        public void onSevenZipTaskFailed(SevenZipTask task) { event("failed", task); mFailed = task; }
        public void onSevenZipTaskSucceeded(SevenZipTask task) { event("succeeded", task); mSucceeded = task; }
    };

    private void event(String name, SevenZipTask task) {
        mEvents.add(task.getId() + ":" + name);
        mThreads.add(Thread.currentThread());
    }

    @Test
    public void tasksReportOnTheLooperAndAFailedTaskIsRetriedOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File out = new File(context.getFilesDir(), "out");
        SevenZipManager manager = SevenZipManager.getInstance();
        // Reports are posted to this looper, so the wait loop below has to idle it for them to
        // arrive.
        manager.setHandlerCallback(Looper.getMainLooper(), mCallback);

        assertTrue(manager.addAssetTask(1, context.getAssets(), "Resources.dat", out.getPath() + "/a", 1024));
        // the missing archive fails at once, before the asset task ends
        assertTrue(manager.addFileTask(2, new File(out, "missing.7z").getPath(), out.getPath() + "/b", 0));
        // the same archive to the same place is refused
        assertEquals(false, manager.addAssetTask(3, context.getAssets(), "Resources.dat", out.getPath() + "/a", 1024));

        long end = System.currentTimeMillis() + 10000;
        // Each pass advances the looper by 20 ms and sleeps 10 ms of real time so the worker
        // threads progress. After ten seconds the assertions run anyway and print the events seen.
        while ((mFailed == null || mSucceeded == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(mEvents.toString(), mEvents.contains("1:succeeded"));
        assertTrue(mEvents.toString(), mEvents.contains("1:total5"));
        // The succeeded task counted all five files it announced in total5.
        assertEquals(5, mSucceeded.getCurrentFileCount());
        assertTrue(new File(out, "a/Document/android/BinaryPatchMD5.xml").exists());
        // the asset's copy beside the output is gone once the task ends
        assertEquals("[a]", java.util.Arrays.toString(out.list()));

        // the file task was held back, retried after the asset task, and only then reported
        assertEquals(1, Collections.frequency(mEvents, "2:failed"));
        assertTrue(mEvents.indexOf("2:failed") > mEvents.indexOf("1:succeeded"));
        // Two starts show the single retry, and the failure is reported only after it.
        assertEquals(2, Collections.frequency(mEvents, "2:start"));
        assertEquals(1, mFailed.getRetryCount());
        assertEquals(SevenZipTask.ERROR_OPEN, mFailed.getErrorCode());
        for (Thread thread : mThreads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }
}
