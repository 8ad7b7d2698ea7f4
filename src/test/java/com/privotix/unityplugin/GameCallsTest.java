/*
 * Robolectric tests that call the plugin's remaining entry points directly and check what each
 * leaves behind. Each test builds a bare Activity and exercises one area: calendar rows through a
 * content provider registered at the calendar authority, a CPU sampler's summary map,
 * sampled-block comparison of two metadata files, the store's billing check on and off the main
 * thread, path and JSON helpers, a delayed local notification, and the intents that ExitGame and
 * ReStart post. Most timed behaviour is driven by advancing the main looper with idleFor, so the
 * assertions depend on the delays passed in. The CPU test instead spends real wall-clock time.
 * Several calls go through getInstance objects and stored preferences, so the order of calls
 * inside each test matters.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.privotix.standin.CalendarProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.AppGallery;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Device facts, calendar, CPU sampling, the metadata check, AppGallery and ExitGame/ReStart: the game's other calls into Java. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {

    /**
     * Builds the parameter map the calendar calls take. Only title, startTime and endTime vary, so
     * two maps made from the same three arguments describe the same event.
     */
    private static HashMap<String, String> event(String title, String start, String end) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("title", title);
        params.put("description", "guild war");
        params.put("startTime", start);
        params.put("endTime", end);
        // Two comma-separated reminder offsets, which is why one added event yields exactly 2 rows
        // in the reminders table below.
        params.put("alarmBeforeStartTime", "600,60");
        return params;
    }

    @Test
    public void calendarEventsAreAddedFoundAndDeleted() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        CalendarManager calendar = CalendarManager.getInstance();
        // a recurring event (no DTEND) stands before the game's events
        android.content.ContentValues weekly = new android.content.ContentValues();
        weekly.put("title", "Weekly");
        weekly.put("dtstart", 1800000000000L);
        activity.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), weekly);

        // Adds the event with its reminders. The identical map is then used to look it up, so a
        // match depends only on title, startTime and endTime.
        calendar.addCalendar(activity, event("Raid", "1900000000", "1900003600"));
        assertTrue(calendar.checkCalendarEvent(activity, event("Raid", "1900000000", "1900003600")));
        // matching takes the title and both times
        assertFalse(calendar.checkCalendarEvent(activity, event("Raid", "1900000000", "1900007200")));
        assertFalse(calendar.checkCalendarEvent(activity, event("Siege", "1900000000", "1900003600")));
        // An empty title does not match an event with the same times.
        assertFalse(calendar.checkCalendarEvent(activity, event("", "1900000000", "1900003600")));

        // Try-with-resources closes each cursor. The count of 2 comes from the two offsets in
        // alarmBeforeStartTime.
        try (Cursor reminders = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"), null, null, null, null)) {
            assertEquals(2, reminders.getCount());
        }
        // a second event reuses the calendar account
        calendar.addCalendar(activity, event("Siege", "1900100000", "1900103600"));
        // Two additions leave a single calendars row: the second addCalendar finds the account the
        // first one created rather than inserting another.
        try (Cursor calendars = activity.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), null, null, null, null)) {
            assertEquals(1, calendars.getCount());
        }

        // Deleting by the Raid map removes only that event. The Siege event, added under the same
        // calendar, is still found.
        calendar.deleteCalendar(activity, event("Raid", "1900000000", "1900003600"));
        assertFalse(calendar.checkCalendarEvent(activity, event("Raid", "1900000000", "1900003600")));
        assertTrue(calendar.checkCalendarEvent(activity, event("Siege", "1900100000", "1900103600")));
    }

    @Test
    public void cpuUsageIsSampledAndSummarised() throws Exception {
        // getInstance returns a shared checker. The sessions below therefore run one after another
        // on the same object, and each stop ends the session opened by the start before it.
        CPUUsageChecker checker = CPUUsageChecker.getInstance();
        checker.start(200);
        assertTrue(checker.isRunning());
        // Busy-waits for about 1300 ms of wall-clock time, so the process puts real CPU load on
        // the device while the sampler runs at the 200 interval given to start.
        long end = System.currentTimeMillis() + 1300;
        double x = 0;
        while (System.currentTimeMillis() < end) {
            x += Math.sqrt(x + 1); // keep this process busy
        }
        Map<String, String> summary = checker.stop();
        assertFalse(checker.isRunning());
        int count = Integer.parseInt(summary.get("count"));
        // Requiring at least 4 leaves slack below the number of 200 intervals that fit into the
        // 1300 ms loop, to allow for thread start-up and scheduling delays.
        assertTrue("count " + count, count >= 4);
        int cpus = Integer.parseInt(summary.get("cpuCount"));
        // The summary's cpuCount must equal what the runtime reports. It also bounds the per-core
        // keys cpu0, cpu1 and so on that the loop below reads.
        assertEquals(Runtime.getRuntime().availableProcessors(), cpus);
        float app = Float.parseFloat(summary.get("currentProcessRateAVG"));
        assertTrue("app " + app, app > 0 && app <= 100);
        float max = Float.parseFloat(summary.get("totalRateMax"));
        float min = Float.parseFloat(summary.get("totalRateMin"));
        float avg = Float.parseFloat(summary.get("totalRateAVG"));
        // The whole-device rates are percentages. The minimum must be above 0 because the process
        // was busy throughout, and min <= avg <= max <= 100 must hold.
        assertTrue(min + " <= " + avg + " <= " + max, min > 0 && min <= avg && avg <= max && max <= 100);
        float coreMinMax = 0;
        for (int i = 0; i < cpus; i++) {
            float coreMin = Float.parseFloat(summary.get("cpu" + i + "RateMin"));
            float coreAvg = Float.parseFloat(summary.get("cpu" + i + "RateAVG"));
            float coreMax = Float.parseFloat(summary.get("cpu" + i + "RateMax"));
            // Each core's values are parsed back from formatted strings, so 0.01 of slack absorbs
            // rounding that could put an average just past its minimum or maximum.
            assertTrue(coreMin + " <= " + coreAvg + " <= " + coreMax, coreMin <= coreAvg + 0.01f && coreAvg <= coreMax + 0.01f);
            coreMinMax = Math.max(coreMinMax, coreMin);
        }
        // the busy core's minimum is a real sample, not the array's 0
        assertTrue("core minimums " + coreMinMax, coreMinMax > 0);
        // Reading x keeps the loop's result in use, so its arithmetic cannot be dropped as dead
        // code.
        assertTrue(x > 0);
        // a stop without a start has nothing to summarise
        assertNull(checker.stop());

        // a sample still running at stop() adds nothing to the next session
        checker.start(1000);
        // 100 ms is short of the 1000 interval, so no sample completes before stop and count is
        // "0".
        Thread.sleep(100);
        assertEquals("0", checker.stop().get("count"));
        // 1300 ms is under the new 5000 interval, so the only sample that could be counted here is
        // the one left running from the 1000 session. The expected "0" shows that sample was not
        // added.
        checker.start(5000);
        Thread.sleep(1300);
        assertEquals("0", checker.stop().get("count"));
    }

    /**
     * Replaces the whole file with data, creating parent folders first.
     */
    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Truncating before writing lets a shorter rewrite, such as the 100-byte copy below,
            // replace the old 9000 bytes instead of overwriting only their start.
            raf.setLength(0);
            raf.write(data);
        }
    }

    @Test
    public void metadataCopiesAreComparedBySampledBlocks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        File base = new File(activity.getFilesDir(), "assets/");
        // mobaBase carries a trailing separator and unityBase does not. Both are passed to
        // checkMD5Validate in this form, with the copy under mobaBase + UnityData_NEW/ and the
        // original under unityBase.
        String mobaBase = base.getPath() + "/";
        String unityBase = new File(activity.getFilesDir(), "apk/UnityData").getPath();
        byte[] data = new byte[9000];
        for (int i = 0; i < data.length; i++) {
            // i * 31 truncated to a byte gives a repeating pattern, so a single flipped byte
            // changes the content of the block that holds it.
            data[i] = (byte) (i * 31);
        }
        write(new File(unityBase, "Managed/Metadata/global-metadata.dat"), data);
        File copy = new File(mobaBase, "UnityData_NEW/Managed/Metadata/global-metadata.dat");
        write(copy, data);

        // Stores the check flags before initialize reads them. "0;1;1" turns the md5 comparison
        // on, and "0;0;0" further down turns it off.
        Utile.SetSharedPreferences(activity, "_Java_Check_Metadata_", "0;1;1", true);
        UnityMetadata.initialize(activity);
        // Both files hold the same 9000 bytes, so every sampled block matches.
        assertTrue(UnityMetadata.checkMD5Validate(mobaBase, unityBase));

        // a byte changed inside the last sampled block fails
        data[8999] ^= 1;
        write(copy, data);
        assertFalse(UnityMetadata.checkMD5Validate(mobaBase, unityBase));
        // a byte changed between the blocks is not sampled
        data[8999] ^= 1;
        // Byte 8999 is restored first, so only the change at 3000 remains.
        data[3000] ^= 1;
        write(copy, data);
        assertTrue(UnityMetadata.checkMD5Validate(mobaBase, unityBase));
        // a copy of another length fails, a missing copy fails
        write(copy, new byte[100]);
        assertFalse(UnityMetadata.checkMD5Validate(mobaBase, unityBase));
        copy.delete();
        assertFalse(UnityMetadata.checkMD5Validate(mobaBase, unityBase));

        // the flags are read once: the next initialize finds them cleared, and everything passes
        UnityMetadata.initialize(activity);
        assertTrue(UnityMetadata.checkMD5Validate(mobaBase, unityBase));
        // with the md5 flag off nothing is compared
        Utile.SetSharedPreferences(activity, "_Java_Check_Metadata_", "0;0;0", true);
        UnityMetadata.initialize(activity);
        assertTrue(UnityMetadata.checkMD5Validate(mobaBase, unityBase));
    }

    @Test
    public void appGalleryAnswersThreeWays() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The store is built around the activity. Only isBillingAvailable and isPackageInstaller
        // are exercised here.
        final AppGallery store = new AppGallery(activity, activity, "key");
        try {
            // The test thread is Robolectric's main thread, so this call must throw
            // IllegalStateException. Reaching the next line means it did not.
            store.isBillingAvailable("com.mobile.legends");
            throw new AssertionError("allowed on the UI thread");
        } catch (IllegalStateException expected) {
        }
        // Off the main thread the call answers false while the package named by
        // AppGallery.ANDROID_INSTALLER is not installed.
        assertFalse(offMainThread(store));
        assertFalse(store.isPackageInstaller("com.mobile.legends"));

        android.content.pm.PackageInfo installer = new android.content.pm.PackageInfo();
        installer.packageName = AppGallery.ANDROID_INSTALLER;
        // Installing that package through the shadow package manager lets the check go on to the
        // billing query.
        shadowOf(activity.getPackageManager()).installPackage(installer);
        // the billing stand-in answers unpaid
        assertFalse(offMainThread(store));
        // This switch on IabHelper is static. The finally block resets it so later tests see
        // billing unavailable again.
        IabHelper.setBillingAvailableForTest(true);
        try {
            assertTrue(offMainThread(store));
        } finally {
            IabHelper.setBillingAvailableForTest(false);
        }
    }

    /**
     * Runs isBillingAvailable on a new thread to get past the main-thread guard, and carries back
     * either its Boolean result or whatever it threw.
     */
    private static boolean offMainThread(final AppGallery store) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Any Throwable is stored rather than left to end the worker thread, where the
                    // test would never see it.
                    result.set(store.isBillingAvailable("com.mobile.legends"));
                } catch (Throwable e) {
                    result.set(e);
                }
            }
        });
        thread.start();
        // join waits for the answer and also makes the worker's write to result visible on this
        // thread.
        thread.join();
        if (result.get() instanceof Throwable) {
            // Rethrown as an AssertionError on the test thread, so a failure inside the worker
            // fails the test with its cause attached.
            throw new AssertionError((Throwable) result.get());
        }
        return (Boolean) result.get();
    }

    @Test
    public void deviceChecksAndPersistentPath() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // SetupEnvironment gives DeviceEnvironment the activity to resolve paths from. Clearing
        // the cache afterwards makes the next read compute the path instead of returning a cached
        // one.
        ActivityInstanceManager.SetupEnvironment(activity);
        DeviceEnvironment.ClearPersistentDataPathCache();
        String path = DeviceEnvironment.GetPersistentDataPath();
        // With nothing set, the persistent path is the activity's external files dir.
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), path);
        assertTrue(DeviceEnvironment.IsPathWriteable(path));
        // An empty path and a path that does not exist both report not writeable.
        assertFalse(DeviceEnvironment.IsPathWriteable(""));
        assertFalse(DeviceEnvironment.IsPathWriteable("/proc/no/such/dir"));

        File other = new File(activity.getFilesDir(), "other");
        // Setting a new path creates its directory. The assets path is derived from it by
        // appending dragon2017/assets/ with a trailing slash.
        DeviceEnvironment.SetPersistentDataPath(other.getPath());
        assertTrue(other.isDirectory());
        assertEquals(other.getPath() + "/dragon2017/assets/", DeviceEnvironment.GetPersistentAssetsDataPath());
        // clearing the cache finds the path saved in the preferences again
        DeviceEnvironment.ClearPersistentDataPathCache();
        assertEquals(path, DeviceEnvironment.GetPersistentDataPath());

        assertFalse(Utils.isRoot());
        // jsonToMap turns nested JSON objects into Maps and arrays into Lists.
        Map<String, Object> map = Utils.jsonToMap(new JSONObject("{\"a\":1,\"b\":{\"c\":[1,\"x\"]}}"));
        // Compared against a boxed Integer, so this passes only if the number 1 stayed an Integer.
        assertEquals(1, map.get("a"));
        assertEquals("x", ((List<?>) ((Map<?, ?>) map.get("b")).get("c")).get(1));
        // Robolectric's device is neither an emulator build nor rooted
        assertFalse(Utils.CheckEmulatorBuild(activity));
    }

    @Test
    public void aLocalPushShowsAfterItsDelayAndOpensTheLauncher() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // init gives the push object the activity it posts notifications through, and AddPush
        // below relies on that.
        PushNotification.getInstance().init(activity);
        HashMap<String, String> push = new HashMap<String, String>();
        push.put("name", "99");
        push.put("title", "Ready");
        push.put("body", "Resources extracted");
        // Delay "2" is checked below at two points: no notification after 1500 ms of looper time,
        // and the notification present after another 600 ms, at 2100.
        push.put("delay", "2");
        PushNotifacationManager.AddPush(push);
        android.app.NotificationManager manager = activity.getSystemService(android.app.NotificationManager.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, shadowOf(manager).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The notification id comes from the "name" value 99.
        android.app.Notification notification = shadowOf(manager).getNotification(99);
        assertEquals("Ready", shadowOf(notification).getContentTitle().toString());
        // The intent saved in the content PendingIntent is what a tap opens: the launcher
        // activity, with the push values under the NotificationClickReceiver-bundle extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MobaGameMainActivityWithExtractor.class.getName(), tap.getComponent().getClassName());
        assertEquals("99", tap.getBundleExtra("NotificationClickReceiver-bundle").getString("name"));
    }

    @Test
    public void exitGameAndRestartSendTheirTags() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Set before ExitGame and checked afterwards, to show that ExitGame leaves this preference
        // as it was.
        Utile.SetSharedPreferences(activity, "__pending__", "1");
        AndroidUtileImpl.ExitGame(activity);
        // Nothing starts synchronously. The starts are posted to the main looper.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 250 ms of looper time is enough to pass ExitGame's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Started intents come back in the order they were issued: the Unity activity with tag
        // 6000 first, then the launcher with tag 600.
        Intent unity = shadowOf(activity).getNextStartedActivity();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobaGameMainActivityWithExtractor.class.getName(), main.getComponent().getClassName());
        assertEquals(600, main.getIntExtra("__ACTIVITY_TAG_", 0));
        assertEquals(MobaGameUnityActivity.class.getName(), unity.getComponent().getClassName());
        assertEquals(6000, unity.getIntExtra("__ACTIVITY_TAG_", 0));
        assertEquals("1", Utile.GetSharedPreferences(activity, "__pending__"));

        // ReStart with a delay of 10. It starts the same two activities as ExitGame, but with tags
        // 6000 and then 3000.
        AndroidUtile.ReStart(activity, 10);
        // the restart waits the delay it is given, not ExitGame's 200 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(6000, shadowOf(activity).getNextStartedActivity().getIntExtra("__ACTIVITY_TAG_", 0));
        assertEquals(3000, shadowOf(activity).getNextStartedActivity().getIntExtra("__ACTIVITY_TAG_", 0));
    }
}
