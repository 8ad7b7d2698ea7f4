/*
 * Robolectric tests that run MobaGameMainActivityWithExtractor end to end. A launch intent builds
 * and focuses the activity, then the main looper is advanced in small steps while extraction runs,
 * until the launcher starts its next activity. The first test follows a fresh extraction and
 * hand-off, then a second launch that hands off at once, and a third whose tag 600 finishes the
 * launcher. The second test blocks extraction with a file and checks the dialog, the stored result
 * and the settings intent. Persistent paths are cached statically, so each test clears that cache
 * first.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.privotix.unityplugin.ui.PromptDialog;

import java.io.File;
import java.time.Duration;

/** The launcher extracts Resources.dat and hands off to the Unity activity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        DeviceEnvironment.ClearPersistentDataPathCache();
    }

    /**
     * A MAIN/LAUNCHER intent aimed at the launcher class. Tests add data, extras or a tag to it.
     */
    static Intent launchIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.mobile.legends", MobaGameMainActivityWithExtractor.class.getName());
        return intent;
    }

    /** Runs the launcher's main looper until it starts an activity, at most timeoutMillis. */
    static Intent runUntilStarted(MobaGameMainActivityWithExtractor activity, long timeoutMillis) throws Exception {
        // Each round advances looper time by 50 ms and sleeps 10 ms of real time, so work on other
        // threads can progress and post back. The first started intent is returned; null means
        // none came within the timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        return null;
    }

    static ActivityController<MobaGameMainActivityWithExtractor> launch(Intent intent) {
        ActivityController<MobaGameMainActivityWithExtractor> controller =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, intent).setup();
        // Window focus is sent separately because setup() does not deliver it.
        controller.windowFocusChanged(true);
        return controller;
    }

    @Test
    public void firstLaunchExtractsThenStartsUnityAndSecondLaunchDoesNot() throws Exception {
        Intent intent = launchIntent();
        // The deep link and the push bundle travel on the launch intent and must reach the started
        // activity.
        intent.setData(Uri.parse("mlbb://open/event?id=7"));
        Bundle push = new Bundle();
        push.putString("name", "99");
        push.putString("test_id", "t1");
        intent.putExtra("NotificationClickReceiver-bundle", push);

        MobaGameMainActivityWithExtractor activity = launch(intent).get();
        assertEquals("RepackIL2CPP", UnityConfig.getScriptingBackend(activity));
        assertEquals("mlbb://open/event?id=7", MobaGameMainActivityWithExtractor.GetDeepLinkUrl());
        assertEquals("99", PushNotification.getInstance().getLaunchNotification());

        // Allows 30 s of real time for the first extraction.
        Intent started = runUntilStarted(activity, 30000);
        assertNotNull("the Unity activity was not started", started);
        // the extract screen was shown and reached 100%
        TextView label = activity.findViewById(R.id.progress_number_label);
        assertEquals("100%", label.getText().toString());

        String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
        assertTrue(new File(assets, "_extractor_").exists());
        assertTrue(new File(assets, "onceflag.dat").exists());
        assertTrue(new File(assets, "version/android/realversion.xml").exists());
        assertTrue(new File(assets, "UnityData/Managed/Metadata/global-metadata.dat").exists());
        // "0" is the stored result after a successful extraction. The failure test expects "1".
        assertEquals("0", Utile.GetSharedPreferences(activity, "__Extracted_Result__"));

        assertEquals(MobaGameUnityActivity.class.getName(), started.getComponent().getClassName());
        // The launcher stamps its hand-off to the Unity activity with tag 400.
        assertEquals(400, started.getIntExtra("__ACTIVITY_TAG_", 0));
        assertEquals(Uri.parse("mlbb://open/event?id=7"), started.getData());
        assertNotNull(started.getBundleExtra("NotificationClickReceiver-bundle"));

        // the next launch finds everything in place and hands off at once
        assertEquals("", UnityConfig.canStartUnity("test", "second", false));
        MobaGameMainActivityWithExtractor second = launch(launchIntent()).get();
        Intent again = runUntilStarted(second, 5000);
        assertNotNull(again);
        assertEquals(400, again.getIntExtra("__ACTIVITY_TAG_", 0));
        // The second launch never inflates the extract screen, so the progress label is absent.
        assertNull(second.findViewById(R.id.progress_number_label));

        // tag 600 (ExitGame) ends the launcher instead of starting the game
        Intent exit = launchIntent();
        exit.putExtra("__ACTIVITY_TAG_", 600);
        MobaGameMainActivityWithExtractor third = launch(exit).get();
        // A full second passes with no start. The launcher is finishing instead, and its intent's
        // tag has been set to -1.
        assertNull(runUntilStarted(third, 1000));
        assertTrue(third.isFinishing());
        assertEquals(-1, third.getIntent().getIntExtra("__ACTIVITY_TAG_", 0));
    }

    @Test
    public void failedExtractionShowsTheNoSpaceDialog() throws Exception {
        // a file where the archive's Document folder must go makes the extraction fail
        DeviceEnvironment.ClearPersistentDataPathCache();
        // This activity is built but not created. It serves only SetupEnvironment, so the assets
        // path can be resolved and the blocking file placed before the real launch.
        MobaGameMainActivityWithExtractor probe = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).get();
        ActivityInstanceManager.SetupEnvironment(probe);
        String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
        // A plain file named Document sits where extraction needs a folder of that name.
        assertTrue(new File(assets, "Document").createNewFile());

        MobaGameMainActivityWithExtractor activity = launch(launchIntent()).get();
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 s of real time for a dialog, advancing the looper in the same way as
        // runUntilStarted.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        PromptDialog dialog = (PromptDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertEquals(activity.getString(R.string.SpaceTips), ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        assertEquals("1", Utile.GetSharedPreferences(activity, "__Extracted_Result__"));
        // The _extractor_ marker is not written after the failure.
        assertFalse(new File(assets, "_extractor_").exists());

        // The positive button opens the internal storage settings screen, dismisses the dialog and
        // finishes the launcher.
        dialog.findViewById(R.id.btnPositive).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS, settings.getAction());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // no hand-off after a failed extraction
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
