/*
 * Drives the launch path under Robolectric. The launcher activity extracts its content and starts
 * MobaGameUnityActivity from an intent, and that activity then copies the logic library, starts
 * the game and reports each step to a ReportServer opened on the report port for each test. The
 * single test then acts as the engine through the static MobaGameUnityActivity entry points. It
 * checks the effects in the report records, in the listener's event list and in the messages that
 * the UnityPlayer class records. setUp clears the cached persistent data path first, so no path
 * resolved in an earlier test carries over.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.privotix.standin.ReportServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

/** The Unity activity prepares the logic and starts the game. */
@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private ReportServer mServer;

    @Before
    public void setUp() throws Exception {
        DeviceEnvironment.ClearPersistentDataPathCache();
        mServer = new ReportServer(AppInfo.getReportPort());
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    /**
     * Advances the main looper by 50 ms of simulated time and sleeps 10 ms, over and over, until
     * the real-time deadline. Work posted to the main thread and work on background threads both
     * get to run, and idle(4000) takes about four real seconds.
     */
    static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Launches the launcher, lets it extract, and creates the Unity activity from its intent. */
    static ActivityController<MobaGameUnityActivity> startGame() throws Exception {
        // The deep-link extra is percent-encoded, and the test later expects the game to receive
        // it decoded as event?id=7.
        Intent launch = LauncherTest.launchIntent().putExtra("__DEEP_LINK_TAG_", "event%3Fid%3D7");
        MobaGameMainActivityWithExtractor launcher = LauncherTest.launch(launch).get();
        // Waits up to 30 s for the launcher to start its next activity. The intent it started is
        // what the Unity activity is built from, so the deep-link extra carries over.
        Intent started = LauncherTest.runUntilStarted(launcher, 30000);
        assertNotNull(started);
        // setup() takes the activity through create, start and resume and makes it visible, all
        // before returning.
        return Robolectric.buildActivity(MobaGameUnityActivity.class, started).setup();
    }

    /**
     * Searches the view tree depth first and returns the first UnityPlayer found. It returns null
     * when none is attached.
     */
    static UnityPlayer findPlayer(android.view.View view) {
        if (view instanceof UnityPlayer) {
            return (UnityPlayer) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                UnityPlayer player = findPlayer(group.getChildAt(i));
                if (player != null) {
                    return player;
                }
            }
        }
        return null;
    }

    @Test
    public void theGameStartsAfterTheLogoAndTheLogicCopy() throws Exception {
        // The listener is registered statically before the activity exists, so the onStart that
        // runs inside setup() is recorded.
        final List<String> events = new ArrayList<String>();
        MobaGameUnityActivity.AddGameActivityEventListener(new GameActivityEventListener() {
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result" + requestCode); }
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { events.add("permissions" + requestCode); }
            public void onSplashPlayFinished() { events.add("splash"); }
        });
        ActivityController<MobaGameUnityActivity> controller = startGame();
        MobaGameUnityActivity activity = controller.get();
        // Four real seconds give the copy, the verify and the StartGame steps time to finish
        // before the checks.
        idle(4000);

        // the logic was moved into the app lib dir and verified, the player view is back
        assertTrue(MobaGameUnityActivity.CopySOToAppLib());
        assertTrue(new File(MobaGameUnityActivity.GetSOPath()).exists());
        assertNotNull(findPlayer(activity.getWindow().getDecorView()));
        assertTrue(NativeLogin.isInitialized());
        // Each start step appears as a record containing the step name between pipes. await
        // signals failure only by returning null, hence assertNotNull.
        for (String step : new String[]{"|Unity-OnCreate|", "|UnityPlayer-NativeRenderFirstFrameStart|",
                "|Unity-CopySOToAppLibImplDone|", "|Unity-StartGame|", "|Unity-PlaySplashVideo|"}) {
            assertNotNull(step, mServer.await(step, 5000));
        }
        assertTrue(mServer.await("|Unity-StartGameDone|", 5000).contains("|RepackIL2CPP-0|"));

        // the engine's side: there is no splash video, so it ends once the game names its callback
        assertTrue(MobaGameUnityActivity.IsSplashVedioPlaying());
        // The call returns false while the splash has not ended, and it names the class and method
        // that StopSplashScreenFromCSharp then messages as GameEntry.OnSplashVideoFinished().
        assertFalse(MobaGameUnityActivity.GetSplashVideoFinished("GameEntry", "OnSplashVideoFinished"));
        MobaGameUnityActivity.StopSplashScreenFromCSharp();
        // The stop takes effect only after the main looper has run, so the test idles before
        // reading IsSplashVedioPlaying again.
        idle(200);
        assertFalse(MobaGameUnityActivity.IsSplashVedioPlaying());
        assertEquals("GameEntry.OnSplashVideoFinished()", UnityPlayer.getMessages().get(UnityPlayer.getMessages().size() - 1).toString());
        assertTrue(events.toString(), events.contains("start") && events.contains("splash"));

        // the inner deep link of the launch reaches the game once, decoded
        assertEquals("event?id=7", MobaGameUnityActivity.getDeepLinkURI());
        // A second read returns an empty string, because the deep link is handed out only once.
        assertEquals("", MobaGameUnityActivity.getDeepLinkURI());

        MobaGameUnityActivity.ReportColdStartForUnity("C#-GameMainStart");
        // A step reported from C# carries a 0 field. The engine variant below splits its argument
        // at the comma into the step name and an extra field, abc.
        assertTrue(mServer.await("|C#-GameMainStart|", 5000).contains("|0|"));
        MobaGameUnityActivity.ReportColdStartForUnityEngine("Engine-il2cpp_init,abc");
        assertTrue(mServer.await("|Engine-il2cpp_init|", 5000).contains("|abc|"));
        assertEquals(3, MobaGameUnityActivity.GetGCMaxTimeSlice());
        assertTrue(MobaGameUnityActivity.SetCPUArchitecture(3));
        assertTrue(MobaGameUnityActivity.GetSOPath().endsWith("/liblogic.so"));

        // the native video player and the route trace report back to the game
        MobaGameUnityActivity.PlayNativeVideoLandscape("/sdcard/intro.mp4", 3, "Skip", "Video", "OnDone", "OnClose");
        idle(100);
        // Robolectric records started activities without launching them, so the test builds
        // NativeVideoPlayerActivity itself from the recorded intent.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        NativeVideoPlayerActivity player = Robolectric.buildActivity(NativeVideoPlayerActivity.class, video).setup().get();
        // After 3.1 s the back press sends the close method named in the call, Video.OnClose(), as
        // the last message and finishes the player.
        idle(3100);
        player.onBackPressed();
        assertEquals("Video.OnClose()", UnityPlayer.getMessages().get(UnityPlayer.getMessages().size() - 1).toString());
        assertTrue(player.isFinishing());
        // The trace result is sent from another thread, so the test polls the recorded messages
        // for up to 10 s. Loopback answers at the first hop, so the text holds a hop-1 line and no
        // hop-2 line.
        MobaGameUnityActivity.TraceRt("127.0.0.1", 5, "NetCheck");
        long end = System.currentTimeMillis() + 10000;
        while (!UnityPlayer.getMessages().toString().contains("NetCheck.OnTraceRtFinished") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(UnityPlayer.getMessages().toString(), UnityPlayer.getMessages().toString().contains("NetCheck.OnTraceRtFinished(traceroute 127.0.0.1 (127.0.0.1)\n1  127.0.0.1  "));
        assertFalse(UnityPlayer.getMessages().toString(), UnityPlayer.getMessages().toString().contains("\n2  "));
        MobaGameUnityActivity.TraceStop(true);

        // every listener and module gets activity results and permission answers
        activity.onActivityResult(7001, android.app.Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        // Both calls fan out to the registered listener and, as JSON messages, to each of the
        // three named modules. In the permission map, a grant result of 0 (PERMISSION_GRANTED)
        // becomes true.
        activity.onRequestPermissionsResult(7002, new String[]{"android.permission.CAMERA"}, new int[]{0});
        assertTrue(events.toString(), events.contains("result7001") && events.contains("permissions7002"));
        String messages = UnityPlayer.getMessages().toString();
        for (String module : new String[]{"FacebookManager", "SDKImageHelper", "InAppUpdateProxy"}) {
            assertTrue(messages, messages.contains(module + ".OnActivityResult({\"requestCode\":7001"));
        }
        assertTrue(messages, messages.contains("PermissionManager.OnRequestPermissionsResult({\"requestCode\":7002,\"permissions\":{\"android.permission.CAMERA\":true}})"));

        // tag 6000 (ExitGame/ReStart) ends the game activity
        controller.newIntent(new Intent(activity, MobaGameUnityActivity.class).putExtra("__ACTIVITY_TAG_", 6000));
        idle(200);
        assertTrue(activity.isFinishing());
    }
}
