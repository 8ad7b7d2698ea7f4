package com.privotix.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privotix.standin.ReportServer;
import com.privotix.unityplugin.AppInfo;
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

            Intent launch = new Intent(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            launch.setClassName("com.mobile.legends", MobaGameMainActivityWithExtractor.class.getName());
            launch.setData(Uri.parse("game://open/event?id=7"));
            say("starting the launcher: " + launch);
            MobaGameMainActivityWithExtractor launcher = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, launch)
                    .setup().windowFocusChanged(true).get();

            Intent started = null;
            String shown = "";
            long end = System.currentTimeMillis() + 30000;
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
            for (String name : new String[]{"_extractor_", "onceflag.dat", "version/android/realversion.xml",
                    "Document/android/BinaryPatchMD5.xml", "UnityData/Managed/Metadata/global-metadata.dat"}) {
                File file = new File(assets, name);
                say("  " + name + (file.exists() ? " (" + file.length() + " bytes)" : " MISSING"));
            }
            say("deep link: " + MobaGameMainActivityWithExtractor.GetDeepLinkUrl());
            if (started == null) {
                say("the launcher did not hand off");
                return;
            }
            say("the launcher started " + started.getComponent().getShortClassName()
                    + " with tag " + started.getIntExtra("__ACTIVITY_TAG_", 0) + " and data " + started.getData());

            say("creating the Unity activity from that intent");
            Robolectric.buildActivity(MobaGameUnityActivity.class, started).setup();
            idle(4000);
            say("logic in the app lib dir: " + MobaGameUnityActivity.GetSOPath()
                    + " (copied: " + MobaGameUnityActivity.CopySOToAppLib() + ")");
            say("splash video playing: " + MobaGameUnityActivity.IsSplashVedioPlaying());

            say("the engine's part (C# calls):");
            say("  GetSplashVideoFinished(GameEntry, OnSplashVideoFinished) = "
                    + MobaGameUnityActivity.GetSplashVideoFinished("GameEntry", "OnSplashVideoFinished"));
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
            idle(2500);
            say("records at the report server: " + server.records().size());
        }
    }
}
