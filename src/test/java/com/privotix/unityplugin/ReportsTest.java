/*
 * Checks that report calls made through SDKReportClient, SDKReportClientBridge, SDKCommonReport
 * and SDKReportManager arrive at a ReportServer on the report port as pipe-delimited records, and
 * that DeviceInformation returns values taken from the Android Build fields. setUp opens the
 * server before it initialises AppInfo and the SDK client with a freshly created activity, so the
 * server is already listening when the client starts. tearDown closes the server after every test
 * so that the next test can open the same port again.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.lanrevo.sdk.DeviceInformation;
import com.lanrevo.sdk.SDKReportClient;
import com.privotix.standin.ReportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launch reports reach the report server; device facts are real. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private ReportServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // GameApplication.onCreate has read version.xml: the report server is on this machine
        assertEquals("127.0.0.1", AppInfo.getReportIP());
        mServer = new ReportServer(AppInfo.getReportPort());
        mActivity = Robolectric.buildActivity(Activity.class).create().get();
        AppInfo.InitActivity(mActivity, false);
        SDKReportClient.Init(mActivity, true);
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    @Test
    public void sendErrorArrivesAsALaunchRecord() throws Exception {
        SDKReportClient.SendError("disk check failed\nsecond line");
        String record = mServer.await("disk check failed", 8000);
        assertNotNull(record);
        // The limit of -1 keeps trailing empty fields, so the count of 38 includes any empty slots
        // at the end; without it String.split would drop them and the length would vary with the
        // content.
        String[] f = record.split("\\|", -1);
        assertEquals(38, f.length);
        assertEquals(AppInfo.getClientVersion(), f[1]);
        assertEquals("unity2017_launch_log", f[4]);
        assertEquals(AppInfo.getChannel() + "&" + AppInfo.getInstallUUID(), f[8]);
        // For an error, slot 11 holds "nil" and the text goes in slot 12; the log test below fills
        // the same two slots the other way round.
        assertEquals("nil", f[11]);
        // The newline in the error arrives as a backslash followed by n, so a multi-line message
        // stays inside one record.
        assertEquals("disk check failed\\nsecond line", f[12]);
        assertEquals(AppInfo.getAPKUUId(), f[32]);
        // This pins the version itself, since the slot-1 check above would pass for any value.
        assertEquals("1820", AppInfo.getClientVersion());
    }

    @Test
    public void sendLogCarriesTheExtraFields() throws Exception {
        SDKReportClientBridge.LogExtraInfo extra = new SDKReportClientBridge.LogExtraInfo();
        extra.mUnzipTotalTimeMS = 1234;
        extra.mUnzipErrorFile = "Resources.dat";
        extra.mThreadCount = 4;
        SDKReportClientBridge.SendLog("Extract Stop", extra);
        // The result of await is split directly, so a record that never arrives fails here with a
        // NullPointerException rather than an assertion message.
        String[] f = mServer.await("Extract Stop", 8000).split("\\|", -1);
        assertEquals("Extract Stop", f[11]);
        assertEquals("nil", f[12]);
        assertEquals("1234", f[13]);
        assertEquals("Resources.dat", f[14]);
        // The extra fields go in fixed slots: unzip time in 13, error file in 14, thread count in
        // 30.
        assertEquals("4", f[30]);
    }

    @Test
    public void commonReportAndColdStartArrive() throws Exception {
        SDKCommonReport.SendReport("105|1820|0", "push_click_log", "99|0|0");
        String record = mServer.await("push_click_log", 8000);
        assertTrue(record, record.startsWith("105|1820|0|"));
        assertTrue(record, record.endsWith("|push_click_log|99|0|0"));

        // The empty fifth argument still keeps its place as an empty field between zone9 and
        // SlowUpdate.
        SDKReportManager.getInstance().reportColdStartApp(mActivity, "SDKOverride", "acc1", "zone9", "", "SlowUpdate");
        String coldStart = mServer.await("sdk_coldstartapp_elapsedtime_log", 8000);
        assertNotNull(coldStart);
        assertTrue(coldStart, coldStart.contains("|SDKOverride|"));
        assertTrue(coldStart, coldStart.contains("|acc1|zone9||SlowUpdate|"));
    }

    @Test
    public void deviceInformationGivesRealValues() throws Exception {
        DeviceInformation.Init(mActivity.getApplicationContext(), mActivity, true);
        DeviceInformation.FatchWifiStateInfo(mActivity);
        // The collection may finish later. The loop polls IsFinished for up to 5 s, then asserts
        // anyway, so a slow collection fails on the values instead of hanging the run.
        long end = System.currentTimeMillis() + 5000;
        while (!DeviceInformation.IsFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Build.MODEL, DeviceInformation.GetParams("device_name"));
        assertEquals(Build.VERSION.RELEASE, DeviceInformation.GetParams("os_version"));
        assertEquals("android", DeviceInformation.GetParams("os_name"));
        // An unknown key gives an empty string, not null.
        assertEquals("", DeviceInformation.GetParams("no_such_key"));
        // LazyGetAll joins key=value pairs with &.
        String all = DeviceInformation.LazyGetAll();
        assertTrue(all, all.contains("device_manufacturer=" + Build.MANUFACTURER));
        assertTrue(all, all.contains("&"));
        assertTrue(DeviceInformation.GetParams("display_width").matches("[0-9]+"));
    }
}
