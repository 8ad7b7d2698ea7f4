/*
 * Drives the whole start in one test. It launches the extractor activity, waits for the intent it
 * hands off, builds the Unity activity from that intent and calls the engine's static entry
 * points. It then runs a second start with override prefs, a two-service transfer over loopback
 * and the game's other calls, in that order. Results are printed through say rather than asserted,
 * so the test fails only when a call throws. Every phase runs inside the report server's try
 * block, so the server is closed on the early return too.
 */
package com.privotix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privotix.standin.ReportServer;
import com.lanrevo.sdk.DeviceInformation;
import com.privotix.standin.CalendarProvider;
import com.privotix.standin.VersionServer;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.CPUUsageChecker;
import com.privotix.unityplugin.CalendarManager;
import com.privotix.unityplugin.MetadataCheck;
import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.utils.HashUtils;
import com.privotix.wifip2p.IP2PAidlInterface;
import com.privotix.wifip2p.OnStateChangeListener;
import com.privotix.wifip2p.P2PTransferStatus;
import com.privotix.wifip2p.TransferClient;
import com.privotix.wifip2p.TransferServer;
import org.onepf.oms.appstore.AppGallery;
import com.privotix.unityplugin.DeviceEnvironment;
import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.privotix.unityplugin.MobaGameUnityActivity;
import com.privotix.unityplugin.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.time.Duration;

/**
 * The program's start under Robolectric (the Android host): the launcher is started from its
 * launch intent, extracts the packed resources and hands off to the Unity activity, which starts
 * the game; then the engine's part calls into Java as the game's C# does. The report server
 * stand-in runs throughout and prints every record it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunnerTest {

    private static void say(String text) {
        System.out.println("==> " + text);
    }

    /**
     * Pumps the main looper in real time. Each pass runs 50 ms of queued looper work, then sleeps
     * 10 ms so background threads can post back. idle(100) therefore makes at most about ten
     * passes and moves the looper clock up to about half a second.
     */
    private static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        try (ReportServer server = new ReportServer(AppInfo.getReportPort())) {
            say("report server stand-in on 127.0.0.1:" + AppInfo.getReportPort());

            // The launcher intent carries a data URI, so the launcher sees a deep link.
            // GetDeepLinkUrl later shows what it kept.
            Intent launch = new Intent(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            launch.setClassName("com.mobile.legends", MobaGameMainActivityWithExtractor.class.getName());
            launch.setData(Uri.parse("game://open/event?id=7"));
            say("starting the launcher: " + launch);
            // setup drives the activity through creation to visible, and the focus change is
            // delivered after that.
            MobaGameMainActivityWithExtractor launcher = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, launch)
                    .setup().windowFocusChanged(true).get();

            Intent started = null;
            String shown = "";
            long end = System.currentTimeMillis() + 30000;
            // Polls for up to 30 s and prints the progress label only when its text changes.
            // getNextStartedActivity takes the next intent the launcher started, so the loop ends
            // at the first hand-off.
            while (started == null && System.currentTimeMillis() < end) {
                idle(100);
                View label = launcher.findViewById(R.id.progress_number_label);
                if (label != null && !shown.equals(((TextView) label).getText().toString())) {
                    shown = ((TextView) label).getText().toString();
                    say("extract screen: " + shown);
                }
                started = shadowOf(launcher).getNextStartedActivity();
            }
            String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
            say("extracted into " + assets + ":");
            // Each expected file is listed with its size or as MISSING. A missing file is only
            // reported, never failed.
            for (String name : new String[]{"_extractor_", "onceflag.dat", "version/android/realversion.xml",
                    "Document/android/BinaryPatchMD5.xml", "UnityData/Managed/Metadata/global-metadata.dat"}) {
                File file = new File(assets, name);
                say("  " + name + (file.exists() ? " (" + file.length() + " bytes)" : " MISSING"));
            }
            say("deep link: " + MobaGameMainActivityWithExtractor.GetDeepLinkUrl());
            // Without a hand-off the later phases are skipped, but the try block still closes the
            // server.
            if (started == null) {
                say("the launcher did not hand off");
                return;
            }
            say("the launcher started " + started.getComponent().getShortClassName()
                    + " with tag " + started.getIntExtra("__ACTIVITY_TAG_", 0) + " and data " + started.getData());

            say("creating the Unity activity from that intent");
            // The Unity activity gets the very intent the launcher sent, so it sees the same tag
            // extra and data.
            Robolectric.buildActivity(MobaGameUnityActivity.class, started).setup();
            idle(4000);
            say("logic in the app lib dir: " + MobaGameUnityActivity.GetSOPath()
                    + " (copied: " + MobaGameUnityActivity.CopySOToAppLib() + ")");
            say("splash video playing: " + MobaGameUnityActivity.IsSplashVedioPlaying());

            say("the engine's part (C# calls):");
            say("  GetSplashVideoFinished(GameEntry, OnSplashVideoFinished) = "
                    + MobaGameUnityActivity.GetSplashVideoFinished("GameEntry", "OnSplashVideoFinished"));
            // The video state is read again only after 200 ms of idling, so work queued on the
            // main looper by the stop has run.
            MobaGameUnityActivity.StopSplashScreenFromCSharp();
            idle(200);
            say("  after StopSplashScreenFromCSharp, video playing: " + MobaGameUnityActivity.IsSplashVedioPlaying());
            MobaGameUnityActivity.ReportColdStartForUnity("C#-GameEntryStart");
            MobaGameUnityActivity.ReportColdStartForUnity("C#-LStep_GameInitStart");
            say("  GetGCMaxTimeSlice() = " + MobaGameUnityActivity.GetGCMaxTimeSlice());
            say("  getSDPath() = " + MobaGameUnityActivity.getSDPath());
            say("  getDeepLinkURI() = '" + MobaGameUnityActivity.getDeepLinkURI() + "'");
            MobaGameUnityActivity.PlaySplashVideo("Audio/android/", "splash.mp4", "GameEntry", "OnSplashVideoFinished");
            idle(300);
            say("  PlaySplashVideo without a video file, playing: " + MobaGameUnityActivity.IsSplashVedioPlaying());
            say("messages the game's scripts received: " + UnityPlayer.getMessages());

            secondRunWithOverrides(launcher, started);
            transferOverLoopback(launcher);
            gameCalls(launcher);
            // Gives queued reports time to reach the server before its records are counted.
            idle(2500);
            say("records at the report server: " + server.records().size());
        }
    }

    /** The game leaves SlowUpdate and PreDownload prefs and prepared folders; the next run applies them. */
    private void secondRunWithOverrides(Activity activity, Intent started) throws Exception {
        say("--- second run: SlowUpdate and PreDownload ---");
        // The version server lists two versions for the channel in zone 9, and its URL is stored
        // as the server override. The time-start pref is written in seconds, 10 s in the past.
        try (VersionServer versions = new VersionServer()) {
            // Each prepared folder is named by the version range stored in the matching pref. So
            // 20.8271--20.8280 holds the slow update and 20.8271--20.8300 holds the pre-download.
            File override = new File(activity.getFilesDir(), "override");
            prepare(new File(override, "20.8271--20.8280"), "slow");
            prepare(new File(override, "20.8271--20.8300"), "pre");
            versions.setVersions(AppInfo.getChannel(), "9", "1.8.0.20.8290", "1.8.0.20.8300");
            set(activity, "__SDKOverrideAssetsPath__", override.getPath());
            set(activity, "__SDKOverrideZoneId__", "9");
            set(activity, "__SDKOverrideAccountId__", "1001");
            set(activity, "__SDKOverrideVersionSlowUpdate__", "20.8271--20.8280");
            set(activity, "__SDKOverrideVersionPreDownload__", "20.8271--20.8300");
            set(activity, "__SDKOverrideTimeStart__", String.valueOf(System.currentTimeMillis() / 1000 - 10));
            set(activity, "__SDKOverrideServerHttpUrl__", versions.url());
            say("version server stand-in at " + versions.url() + " lists 1.8.0.20.8290 and 1.8.0.20.8300 for zone 9");

            // A second Unity activity is built from a copy of the hand-off intent, so this start
            // sees the same extras and data as the first.
            Robolectric.buildActivity(MobaGameUnityActivity.class, new Intent(started)).setup();
            idle(5000);
            String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
            // Two prefs that the start writes back show whether the override ran and what its last
            // error text was.
            say("override applied this run: " + Utile.GetSharedPreferences(activity, "__SDKOverrideExec__")
                    + ", last error: '" + Utile.GetSharedPreferences(activity, "__SDKOverrideError__") + "'");
            for (String name : new String[]{"Bundles/slow.unity3d", "Bundles/pre.unity3d"}) {
                say("  " + name + ": " + (new File(assets, name).exists() ? "in place" : "missing"));
            }
            say("game started again, logic copied: " + MobaGameUnityActivity.CopySOToAppLib());
        }
    }

    private static void set(Context context, String key, String value) {
        Utile.SetSharedPreferences(context, key, value, true);
    }

    /**
     * Writes a bundle whose text is "bundle " plus its name, then a PatchFileList_SDK.xml that
     * names the bundle with its MD5. The MD5 is computed after the write, so the list matches the
     * content. mkdirs on the parent also creates the folder itself.
     */
    private static void prepare(File folder, String name) throws Exception {
        File bundle = new File(folder, "Bundles/" + name + ".unity3d");
        bundle.getParentFile().mkdirs();
        Files.write(bundle.toPath(), ("bundle " + name).getBytes());
        Files.write(new File(folder, "PatchFileList_SDK.xml").toPath(), ("<root><item name=\"Bundles/" + name
                + ".unity3d\" md5=\"" + HashUtils.FileMD5(bundle.getPath(), null) + "\"/></root>").getBytes());
    }

    /** The game binds both transfer services, as on two devices; here over 127.0.0.1. */
    private void transferOverLoopback(Activity activity) throws Exception {
        say("--- Wi-Fi P2P transfer over 127.0.0.1 ---");
        File root = new File(activity.getFilesDir(), "p2p");
        File sender = new File(root, "sender"), zip = new File(root, "zip"), save = new File(root, "save");
        save.mkdirs();
        // Writes three files of 20000, 40000 and 60000 bytes, 120000 in all, which is the
        // totalBytes both intents carry. Seeding Random with i makes their content the same on
        // every run.
        for (int i = 1; i <= 3; i++) {
            File file = new File(sender, "Bundles/part" + i + ".unity3d");
            file.getParentFile().mkdirs();
            byte[] data = new byte[20000 * i];
            new java.util.Random(i).nextBytes(data);
            Files.write(file.toPath(), data);
        }
        zip.mkdirs();
        Files.write(new File(zip, "diffP2PfileList.txt").toPath(),
                "3001\n/Bundles/part1.unity3d\n/Bundles/part2.unity3d\n3002\n/Bundles/part3.unity3d\n".getBytes());

        Intent serverIntent = new Intent(activity, TransferServer.class).putExtra("threadCount", 2).putExtra("port", 36876)
                .putExtra("savePath", save.getPath() + "/").putExtra("persistentDataPath", new File(root, "receiver").getPath() + "/")
                .putExtra("totalBytes", 120000L).putExtra("receiverIP", "127.0.0.1");
        Intent clientIntent = new Intent(activity, TransferClient.class).putExtra("receiverIP", "127.0.0.1")
                .putExtra("receiverPort", 36876).putExtra("persistentDataPath", sender.getPath()).putExtra("threadCount", 2)
                .putExtra("zipPath", zip.getPath() + "/").putExtra("totalBytes", 120000L);
        // The latch has one count per side, each taken on TransferSuccess. await gives up after 20
        // s without failing, and the files are checked either way.
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(2);
        bindTransfer(TransferServer.class, serverIntent, "server", done);
        // The server gets half a second to start before the client is bound.
        Thread.sleep(500);
        bindTransfer(TransferClient.class, clientIntent, "client", done);
        done.await(20, java.util.concurrent.TimeUnit.SECONDS);
        for (int i = 1; i <= 3; i++) {
            // Arrivals are expected under save with a .pdl suffix and are compared byte for byte
            // with the sent .unity3d file.
            File got = new File(save, "Bundles/part" + i + ".pdl");
            boolean same = got.exists() && java.util.Arrays.equals(Files.readAllBytes(got.toPath()),
                    Files.readAllBytes(new File(sender, "Bundles/part" + i + ".unity3d").toPath()));
            say("  arrived " + got.getName() + ": " + (got.exists() ? got.length() + " bytes, same as sent: " + same : "missing"));
        }
    }

    private static void bindTransfer(Class<? extends Service> type, Intent intent, final String who,
                                     final java.util.concurrent.CountDownLatch done) throws Exception {
        // The service is created, then bound with the same intent that carries its settings. Both
        // ends live in one process, so asInterface returns the service's own implementation.
        Service service = Robolectric.buildService(type, intent).create().get();
        IP2PAidlInterface.Stub.asInterface(service.onBind(intent)).registerCallback(new OnStateChangeListener.Stub() {
            public void onStateChange(int state, String message) {
                say("  " + who + " state " + state + " " + message);
                // Only the TransferSuccess state counts down. Other states and all progress are
                // just printed.
                if (state == P2PTransferStatus.TransferSuccess.getValue()) {
                    done.countDown();
                }
            }
            public void onProgress(long transBytes, long totalBytes, double speed) {
                say("  " + who + " progress " + transBytes + "/" + totalBytes);
            }
            public void onDivideFileAsync(String fileName, String allFileName, boolean divide) {
                say("  " + who + (divide ? " splits " : " receives ") + fileName);
            }
            public void onLogReport(String log) {
            }
        });
    }

    /** The game's other calls: CPU sampling, a calendar reminder, the metadata check, the store. */
    private void gameCalls(final Activity activity) throws Exception {
        say("--- the game's other calls ---");
        // Sampling starts with 300 and is stopped 1.5 s later. The returned map is copied into a
        // TreeMap so its keys print in sorted order.
        CPUUsageChecker.getInstance().start(300);
        Thread.sleep(1500);
        say("CPU usage over 1.5 s: " + new java.util.TreeMap<String, String>(CPUUsageChecker.getInstance().stop()));

        // The calendar provider is registered under its authority before CalendarManager uses it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("title", "Guild war");
        event.put("description", "Saturday final");
        // Times are in seconds since the epoch. The event starts a day ahead (86400 s) and ends
        // 3600 s after that, at 90000.
        event.put("startTime", String.valueOf(System.currentTimeMillis() / 1000 + 86400));
        event.put("endTime", String.valueOf(System.currentTimeMillis() / 1000 + 90000));
        event.put("alarmBeforeStartTime", "900");
        CalendarManager.getInstance().addCalendar(activity, event);
        say("calendar event added, found: " + CalendarManager.getInstance().checkCalendarEvent(activity, event));
        CalendarManager.getInstance().deleteCalendar(activity, event);
        say("after delete, found: " + CalendarManager.getInstance().checkCalendarEvent(activity, event));

        String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
        Utile.SetSharedPreferences(activity, "_Java_Check_Metadata_", "1;1;1", true);
        MetadataCheck.run(activity, assets);

        AppGallery store = new AppGallery(activity, activity, "public-key");
        final AppGallery fStore = store;
        final Object[] answer = new Object[1];
        // isBillingAvailable runs on a thread of its own, and the test thread joins it. The
        // one-element array carries the answer out of the anonymous class.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                answer[0] = fStore.isBillingAvailable(activity.getPackageName());
            }
        });
        thread.start();
        thread.join();
        say("AppGallery billing available: " + answer[0] + " (store installed: " + store.isPackageInstaller(activity.getPackageName()) + ")");
        say("device: " + DeviceInformation.LazyGetAll());
    }
}
