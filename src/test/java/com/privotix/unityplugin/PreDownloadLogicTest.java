package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotix.standin.VersionServer;
import com.privotix.unityplugin.utils.HashUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Slow-update and pre-download overrides, with the version server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreDownloadLogicTest {
    private Activity mActivity;
    private File mOverride;
    private File mPersistent;
    private VersionServer mServer;
    private String mResult;

    private final PreDownloadLogic.CheckResult mCallback = new PreDownloadLogic.CheckResult() {
        public void onFailed(PreDownloadLogic.kResultCode code, String message) { mResult = code.toString(); }
        public void onSucceeded() { mResult = "OK"; }
    };

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).create().get();
        mOverride = new File(mActivity.getFilesDir(), "override");
        mPersistent = new File(mActivity.getFilesDir(), "persistent");
        // as the launcher leaves it after extracting
        assertTrue(Utils.CopyAsset(mActivity.getAssets(), "version/android/realversion.xml",
                new File(mPersistent, "version/android").getPath(), "realversion.xml"));
        PreDownloadLogic.setLoggable(true);
        PreDownloadLogic.setPersistentAssetsDataPath(mPersistent.getPath());
        mServer = new VersionServer();
        // the installed resources are 1.8.20.8271
        assertEquals("1.8.20.8271", AppInfo.getExternalClientVersion(mPersistent.getPath()));
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private void pref(String key, String value) {
        Utile.SetSharedPreferences(mActivity, key, value, true);
    }

    /** A prepared folder for the type, with its PatchFileList_SDK.xml; returns the payload. */
    private byte[] prepare(String versions, boolean goodMd5) throws Exception {
        File folder = new File(mOverride, versions);
        byte[] payload = ("bundle for " + versions).getBytes();
        File bundle = new File(folder, "Bundles/ui.unity3d");
        bundle.getParentFile().mkdirs();
        Files.write(bundle.toPath(), payload);
        String md5 = goodMd5 ? HashUtils.FileMD5(bundle.getPath(), null) : "00000000000000000000000000000000";
        Files.write(new File(folder, "PatchFileList_SDK.xml").toPath(),
                ("<root><item name=\"Bundles/ui.unity3d\" md5=\"" + md5 + "\"/><item name=\"PatchFileList_SDK.xml\"/></root>").getBytes());
        return payload;
    }

    /** Runs a check that starts its work, and returns what the callback got. */
    private String check(String expectedType) throws Exception {
        mResult = null;
        assertEquals(expectedType, PreDownloadLogic.check(mActivity, mCallback));
        long end = System.currentTimeMillis() + 8000;
        while (mResult == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return mResult;
    }

    /** Runs a check that starts nothing (returns ""), and returns the code it stored. */
    private String failure() throws Exception {
        mResult = null;
        assertEquals("", PreDownloadLogic.check(mActivity, mCallback));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // no callback, not even an earlier check's: the caller goes on at once
        assertEquals(null, mResult);
        String error = Utile.GetSharedPreferences(mActivity, "__SDKOverrideError__");
        return error.isEmpty() ? "" : error.substring("errorCode: ".length(), error.indexOf(','));
    }

    @Test
    public void slowUpdateMovesAndVerifiesThePreparedFolder() throws Exception {
        byte[] payload = prepare("20.8271--20.8300", true);
        pref("__SDKOverrideAssetsPath__", mOverride.getPath());
        pref("__SDKOverrideVersionSlowUpdate__", "20.8271--20.8300");

        assertEquals("OK", check("SlowUpdate"));
        assertArrayEquals(payload, Files.readAllBytes(new File(mPersistent, "Bundles/ui.unity3d").toPath()));
        assertFalse(new File(mOverride, "20.8271--20.8300/Bundles/ui.unity3d").exists());
        // done once: the version key is gone
        assertEquals("", Utile.GetSharedPreferences(mActivity, "__SDKOverrideVersionSlowUpdate__"));
    }

    @Test
    public void preDownloadCopiesOnlyWhenTheServerListsTheTargetVersion() throws Exception {
        byte[] payload = prepare("20.8271--20.8300", true);
        pref("__SDKOverrideAssetsPath__", mOverride.getPath());
        pref("__SDKOverrideZoneId__", "9");
        pref("__SDKOverrideTimeStart__", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        pref("__SDKOverrideServerHttpUrl__", mServer.url());
        pref("__SDKOverrideServerHttpTimeoutMS__", "3000");

        // the server has not released 20.8300 for this zone yet
        mServer.setVersions(AppInfo.getChannel(), "9", "1.8.0.20.8290");
        pref("__SDKOverrideVersionPreDownload__", "20.8271--20.8300");
        assertEquals("SDKOverride_ServerVersionsNotMatched", check("PreDownload"));
        assertTrue(new File(mOverride, "20.8271--20.8300/Bundles/ui.unity3d").exists());

        // nothing for another zone
        pref("__SDKOverrideZoneId__", "10");
        assertEquals("SDKOverride_ServerVersionsEmpty", check("PreDownload"));

        pref("__SDKOverrideZoneId__", "9");
        mServer.setVersions(AppInfo.getChannel(), "9", "1.8.0.20.8290", "1.8.0.20.8300");
        assertEquals("OK", check("PreDownload"));
        assertArrayEquals(payload, Files.readAllBytes(new File(mPersistent, "Bundles/ui.unity3d").toPath()));
        assertEquals("", Utile.GetSharedPreferences(mActivity, "__SDKOverrideVersionPreDownload__"));
        assertEquals("", Utile.GetSharedPreferences(mActivity, "__SDKOverrideTimeStart__"));
    }

    @Test
    public void eachFailureIsReported() throws Exception {
        // failures before any work starts are stored and reported; check returns ""
        assertEquals("SDKOverride_AssetsPathEmpty", failure());
        pref("__SDKOverrideAssetsPath__", new File(mOverride, "missing").getPath());
        assertEquals("SDKOverride_AssetsPathNotExists", failure());
        mOverride.mkdirs();
        pref("__SDKOverrideAssetsPath__", mOverride.getPath());
        assertEquals("SDKOverride_VersionEmpty", failure());

        // versions that do not start from the installed one, or are malformed, are dropped
        pref("__SDKOverrideVersionSlowUpdate__", "20.8000--20.8300");
        pref("__SDKOverrideVersionPreDownload__", "bad");
        assertEquals("SDKOverride_ClientRealVersionNotMatched", failure());
        assertEquals("", Utile.GetSharedPreferences(mActivity, "__SDKOverrideVersionSlowUpdate__"));
        assertEquals("", Utile.GetSharedPreferences(mActivity, "__SDKOverrideVersionPreDownload__"));
        // without its prepared folder the version is dropped too (the last failure, PreDownload's, is kept)
        pref("__SDKOverrideVersionSlowUpdate__", "20.8271--20.8300");
        assertEquals("SDKOverride_VersionEmpty", failure());
        assertEquals("", Utile.GetSharedPreferences(mActivity, "__SDKOverrideVersionSlowUpdate__"));

        // a prepared folder whose files do not match their list; then one without the list
        prepare("20.8271--20.8300", false);
        pref("__SDKOverrideVersionSlowUpdate__", "20.8271--20.8300");
        assertEquals("SDKOverride_AssetsPathMD5Invalid", check("SlowUpdate"));
        new File(mOverride, "20.8271--20.8300/PatchFileList_SDK.xml").delete();
        pref("__SDKOverrideVersionSlowUpdate__", "20.8271--20.8300");
        assertEquals("SDKOverride_AssetsPathPatchListMD5Missing", check("SlowUpdate"));
        // a check that finds no assets path calls back no earlier check's caller
        pref("__SDKOverrideAssetsPath__", "");
        assertEquals("SDKOverride_AssetsPathEmpty", failure());
        pref("__SDKOverrideAssetsPath__", mOverride.getPath());

        // pre-download needs a start time, a server and a zone
        pref("__SDKOverrideVersionPreDownload__", "20.8271--20.8300");
        assertEquals("SDKOverride_ClientTimestampEmpty", failure());
        pref("__SDKOverrideVersionPreDownload__", "20.8271--20.8300");
        pref("__SDKOverrideTimeStart__", "1");
        assertEquals("SDKOverride_ServerHTTPUrlEmpty", failure());
        pref("__SDKOverrideServerHttpUrl__", mServer.url());
        assertEquals("SDKOverride_ClientZoneIdEmpty", failure());
        // a start time still ahead waits quietly, keeping the keys (the error is SlowUpdate's)
        pref("__SDKOverrideZoneId__", "9");
        pref("__SDKOverrideTimeStart__", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        assertEquals("SDKOverride_VersionEmpty", failure());
        assertEquals("20.8271--20.8300", Utile.GetSharedPreferences(mActivity, "__SDKOverrideVersionPreDownload__"));
        assertEquals(null, mResult);
    }
}
