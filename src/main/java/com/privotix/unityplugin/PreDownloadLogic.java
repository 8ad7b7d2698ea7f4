/*
 * Decides whether a staged asset folder may replace the app's persistent asset data for one of two
 * override kinds, SlowUpdate or PreDownload, and moves its files in after checksum checks. check
 * reads its settings from shared preferences and tests the stored "from--to" version pair against
 * the installed client version. SlowUpdate then starts copying at once, while PreDownload first
 * waits for a start time and asks a server which client versions it accepts. All state is static:
 * check fills the versions, paths, type, zone, account and callback that the later steps read, so
 * the persistent path should be set before check runs. Every outcome goes through onCheckSucceeded
 * or onCheckFailed, which store the error text, send a report and post the CheckResult call to the
 * main thread.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.privotix.unityplugin.network.http.HttpWebRequest;
import com.privotix.unityplugin.network.http.IAsyncCallback;
import com.privotix.unityplugin.network.http.IWebResponse;
import com.privotix.unityplugin.utils.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class PreDownloadLogic {
    /**
     * Each failure path passes one of these to CheckResult.onFailed and writes its name into the
     * stored error text. Success goes through onSucceeded instead, so SDKOverride_OK is not passed
     * by the shown code.
     */
    public enum kResultCode {
        SDKOverride_OK,
        SDKOverride_Error,//未知原因
        SDKOverride_VersionEmpty,
        SDKOverride_ClientRealVersionNotMatched,
        SDKOverride_AssetsPathEmpty,//check
        SDKOverride_AssetsPathNotExists,//check
        SDKOverride_AssetsPathFilesEmpty,//copy
        SDKOverride_AssetsPathBinaryPatchMD5Missing,
        SDKOverride_AssetsPathPatchListMD5Missing,
        SDKOverride_AssetsPathMD5Invalid,//md5 not matched
        SDKOverride_AssetsPathCopyFailed,
        SDKOverride_PersistentAssetsPathMD5Invalid,//md5 not matched
        SDKOverride_PersistentAssetsPathCopyFailed,
        SDKOverride_ClientTimestampEmpty,
        SDKOverride_ClientZoneIdEmpty,
        SDKOverride_ServerHTTPUrlEmpty,
        SDKOverride_ServerVersionsEmpty,//response, network
        SDKOverride_ServerVersionsNotMatched,//response, client
    }

    /**
     * Both methods run on the main looper about 50 ms after the outcome is known. The posted task
     * reads mCheckResult only when it runs, so a later check that clears the field also drops a
     * callback that is still pending.
     */
    public interface CheckResult {
        void onFailed(kResultCode code, String message);
        void onSucceeded();
    }

    /**
     * Gates logcat output only; reports sent through report do not depend on it.
     */
    private static boolean mDEBUG = false;

    private static String TAG = "PreDownloadLogic";

    /**
     * Kept so that the preference helpers and the report manager can be used from the copy thread
     * and the HTTP callback after check has returned.
     */
    private static Activity mActivity = null;
    /**
     * First half of the stored "from--to" value. check accepts it only if the installed client
     * version ends with it.
     */
    private static String mFromVersion = "";//replaced
    /**
     * Second half of the stored value. For PreDownload it has to appear in the server's list of
     * client versions before anything is copied.
     */
    private static String mToVersion = "";//new
    /**
     * Base override folder plus the whole stored version string, always ending in "/". Later steps
     * strip this prefix from absolute file paths to get the relative names used as keys in the XML
     * lists.
     */
    private static String mOverrideAssetsPath = "";
    /**
     * Set only when a type has passed its checks and work has started; check returns it, so ""
     * means nothing was started.
     */
    private static String mOverrideType = "";//for handle result
    private static String mOverrideZoneId = "";
    /**
     * Sent with every report together with the zone id; may be empty, which check only logs.
     */
    private static String mOverrideAccountId = "";//for report
    /**
     * Start time in seconds taken from preferences for PreDownload; it is stored here and not read
     * again by the shown code.
     */
    private static long mOverrideTimeStamp = 0;

    private static CheckResult mCheckResult = null;

    /**
     * One switch for both logcat output and the extra "[DEBUG]" reports sent from the copy and
     * verify steps.
     */
    public static void setLoggable(boolean enable) {
        mDEBUG = enable;
        mReportDetails = enable;
    }

    private static String mPersistentAssetsDataPath = "";
    /**
     * A trailing "/" is added so that plain string joins such as path + "Data/a.bin" form a valid
     * path. A null path stays null.
     */
    public static void setPersistentAssetsDataPath(String path) {
        if (null != path && !path.endsWith("/")) {
            path += "/";
        }
        mPersistentAssetsDataPath = path;
    }

    /**
     * Order matters: check tries these in turn and stops at the first type that starts work, so a
     * valid SlowUpdate is handled before PreDownload. Each name also forms the preference key
     * "__SDKOverrideVersion" + name + "__".
     */
    private static final String[] kOverrideTypes = new String[] {
            "SlowUpdate",
            "PreDownload",
    };
    /**
     * The array is a non-null constant, so this returns its length, 2 for the list shown.
     */
    public static int getOverrideTypeCount() {
        return (kOverrideTypes != null) ? kOverrideTypes.length : 0;
    }

    /**
     * Passed to HttpWebRequest.setMethod for the server version request.
     */
    private static String mServerHttpMethod = "POST";
    /**
     * Trimmed copy of the "__SDKOverrideServerHttpUrl__" preference; checkServerVersion adds the
     * query string to a local copy, so this keeps the bare value that also goes into error
     * messages.
     */
    private static String mServerHttpUrl = "";
    /**
     * Receives the HTTP response body. It is reset or created in getOutputStream and set back to
     * null once onResult has read it.
     */
    private static ByteArrayOutputStream mServerBAOutputStream = null;
    /**
     * Static, so a value read from preferences carries over to later checks. checkServerVersion
     * keeps it within 1..10000 ms and uses twice this value for its own watchdog.
     */
    private static int mServerRequestTimeoutMS = 2000;//计划2000MS

    /**
     * Returns the override type whose work was started, or "" when none was. The work itself
     * finishes later and reports through checkResult. The checks run in this order: the stored
     * error is cleared, the base folder must exist, then each type is tried. A bad stored value
     * for a type clears that type's key and moves on to the next type. Example: stored
     * "10.20--10.21" with installed version "1.0.0.10.20" passes, because the installed string
     * ends with "10.20".
     */
    public static String check(Activity activity, CheckResult checkResult) {
        if (mOverrideType != null && !mOverrideType.isEmpty()) {
            if (mDEBUG) {
                Log.d(TAG, "check, last overrideType: " + mOverrideType);
            }
        }
        mActivity = activity;
        // Reset first so that every early return reports "" even if an earlier call had started a
        // type.
        mOverrideType = "";
        // An earlier check's callback is dropped: a failure before any work starts reaches none.
        mCheckResult = null;
        try {
            // Cleared at the start so that an error stored by an earlier run does not remain once
            // this run succeeds; any failure here writes the key again.
            Utile.SetSharedPreferences(mActivity, "__SDKOverrideError__", "", true);
            String overrideAssetsPath = Utile.GetSharedPreferences(mActivity, "__SDKOverrideAssetsPath__", "");
            // Without a base folder no type can be tried, so the whole check ends with no callback
            // attached.
            if (overrideAssetsPath == null || overrideAssetsPath.isEmpty()) {
                final String errorMsg = "overrideAssetsPath: null or empty";
                onCheckFailed(kResultCode.SDKOverride_AssetsPathEmpty, errorMsg);
                return mOverrideType;
            }
            if (!new File(overrideAssetsPath).exists()) {
                final String errorMsg = "overrideAssetsPath: " + overrideAssetsPath + ", not exists";
                onCheckFailed(kResultCode.SDKOverride_AssetsPathNotExists, errorMsg);
                return mOverrideType;
            }
            // A missing zone id is only logged here; SlowUpdate does not need it, while
            // PreDownload fails later because the id goes into the server query.
            String overrideZoneId = Utile.GetSharedPreferences(mActivity, "__SDKOverrideZoneId__", "");
            if (overrideZoneId == null || overrideZoneId.isEmpty()) {
                if (mDEBUG) {
                    Log.e(TAG, "check, overrideZoneId: null or empty");
                }
            }
            mOverrideZoneId = overrideZoneId;
            String overrideAccountId = Utile.GetSharedPreferences(mActivity, "__SDKOverrideAccountId__", "");
            if (overrideAccountId == null || overrideAccountId.isEmpty()) {
                if (mDEBUG) {
                    Log.e(TAG, "check, overrideAccountId: null or empty");
                }
            }
            mOverrideAccountId = overrideAccountId;
            // Any failure that uses continue lets the next type be tried. A branch that uses break
            // ends the loop, including the PreDownload branches that fail or must wait.
            for (int i = 0; i < kOverrideTypes.length; ++i) {
                final String overrideType = kOverrideTypes[i];
                final String key = "__SDKOverrideVersion" + overrideType + "__";
                final String overrideVersion = Utile.GetSharedPreferences(mActivity, key, "");
                if (null != overrideVersion && !overrideVersion.isEmpty()) {
                    // Example: "10.20--10.21" gives ["10.20", "10.21"]. Both halves must contain a
                    // dot, and any parts after the second are ignored.
                    String[] overrideVersions = overrideVersion.split("--");
                    if (null == overrideVersions || overrideVersions.length < 2
                            || !overrideVersions[0].contains(".")
                            || !overrideVersions[1].contains(".")) {
                        // The key is cleared so that the same bad value is not tried again on the
                        // next check.
                        Utile.SetSharedPreferences(mActivity, key, "", true);
                        mCheckResult = null;
                        final String errorMsg = overrideType + ", overrideVersion: " + overrideVersion + ", not valid";
                        onCheckFailed(kResultCode.SDKOverride_ClientRealVersionNotMatched, errorMsg);
                        continue;
                    }
                    //本地
                    final String realVersion = AppInfo.getExternalClientVersion(mPersistentAssetsDataPath);
                    if (realVersion == null || realVersion.isEmpty()) {
                        Utile.SetSharedPreferences(mActivity, key, "", true);
                        mCheckResult = null;
                        final String errorMsg = overrideType + ", realVersion: null or empty";
                        onCheckFailed(kResultCode.SDKOverride_ClientRealVersionNotMatched, errorMsg);
                        continue;
                    }
                    // Suffix match: "1.0.0.10.20" ends with "10.20" and passes, while
                    // "1.0.0.10.19" does not and clears the key.
                    if (!realVersion.endsWith(overrideVersions[0])) {
                        Utile.SetSharedPreferences(mActivity, key, "", true);
                        mCheckResult = null;
                        final String errorMsg = overrideType + ", realVersion: " + realVersion + ", not ends with overrideVersion[0]: " + overrideVersions[0];
                        onCheckFailed(kResultCode.SDKOverride_ClientRealVersionNotMatched, errorMsg);
                        continue;
                    }
                    String typeAssetsPath = overrideAssetsPath;
                    if (!typeAssetsPath.endsWith("/")) {
                        typeAssetsPath += "/";
                    }
                    if (mDEBUG) {
                        Log.d(TAG, "check, overrideType: " + overrideType + ", overrideAssetsPath: " + typeAssetsPath);
                    }
                    // The staged files are expected in a folder named after the whole stored
                    // value, for example base "/base/" and value "10.20--10.21" give
                    // "/base/10.20--10.21/".
                    typeAssetsPath += overrideVersion + "/";
                    if (!new File(typeAssetsPath).exists()) {
                        Utile.SetSharedPreferences(mActivity, key, "", true);
                        mCheckResult = null;
                        final String errorMsg = overrideType + ", overrideAssetsPath: " + typeAssetsPath + ", not exists";
                        onCheckFailed(kResultCode.SDKOverride_AssetsPathNotExists, errorMsg);
                        continue;
                    }
                    //目前只支持slowupdate和predownload
                    if (overrideType.contentEquals("SlowUpdate")) {
                        Utile.SetSharedPreferences(mActivity, key, "", true);
                        mFromVersion = overrideVersions[0];
                        mToVersion = overrideVersions[1];
                        mOverrideAssetsPath = typeAssetsPath;
                        mOverrideType = overrideType;
                        // The callback is attached only now, so the failures reported earlier in
                        // this call did not reach it; results from here on do.
                        mCheckResult = checkResult;
                        copyAssets();
                        break;
                    } else if (overrideType.contentEquals("PreDownload")) {
                        // PreDownload keeps its key until the server confirms the target version,
                        // and needs a start time in seconds.
                        final String overrideTimeStart = Utile.GetSharedPreferences(mActivity, "__SDKOverrideTimeStart__", "");
                        if (null == overrideTimeStart || overrideTimeStart.isEmpty()) {
                            Utile.SetSharedPreferences(mActivity, key, "", true);
                            final String errorMsg = overrideType + ", overrideTimeStart: null or empty";
                            onCheckFailed(kResultCode.SDKOverride_ClientTimestampEmpty, errorMsg);
                            break;
                        }
                        // A non-numeric start time throws NumberFormatException, which the outer
                        // catch turns into SDKOverride_Error without clearing any key.
                        long timestamp = Long.parseLong(overrideTimeStart);
                        // Compares in seconds. Example: start 1000 and current time 999 s means it
                        // is too early, so the loop ends with no failure, no callback and the keys
                        // kept for a later check.
                        if (System.currentTimeMillis() / 1000 < timestamp) {
                            if (mDEBUG || mReportDetails) {
                                final String str = "overrideType: " + overrideType + ", overrideTimeStart: " + timestamp;
                                if (mDEBUG) {
                                    Log.d(TAG, "check, " + str);
                                }
                                if (mReportDetails) {
                                    report(overrideType, "[DEBUG]" + str);
                                }
                            }
                            break;
                        }
                        final String url = Utile.GetSharedPreferences(mActivity, "__SDKOverrideServerHttpUrl__", "");
                        // Only a value beginning with "http" is accepted, which covers both http
                        // and https.
                        if (null == url || url.isEmpty() || !url.startsWith("http")) {
                            final String errorMsg = overrideType + ", serverHttpUrl: " + (null != url ? url : "") + ", not valid";
                            onCheckFailed(kResultCode.SDKOverride_ServerHTTPUrlEmpty, errorMsg);
                            break;
                        }
                        mServerHttpUrl = url.trim();
                        if (mOverrideZoneId == null || mOverrideZoneId.isEmpty()) {
                            final String errorMsg = overrideType + ", overrideZoneId: null or empty";
                            onCheckFailed(kResultCode.SDKOverride_ClientZoneIdEmpty, errorMsg);
                            break;
                        }
                        // Unlike SlowUpdate, the version key is not cleared here;
                        // onServerVersionReturn clears it only once the server lists mToVersion.
                        mFromVersion = overrideVersions[0];
                        mToVersion = overrideVersions[1];
                        mOverrideAssetsPath = typeAssetsPath;
                        mOverrideType = overrideType;
                        mCheckResult = checkResult;
                        mOverrideTimeStamp = timestamp;
                        // Returns straight away after starting the request; the outcome arrives
                        // through onServerVersionReturn from the response or from the watchdog.
                        checkServerVersion();
                        break;
                    } else {
                        // Reached only for a name in kOverrideTypes that has no branch above; the
                        // loop then goes on to the next type.
                        final String errorMsg = "check, overrideType: " + overrideType + ", not implemented";
                        onCheckFailed(kResultCode.SDKOverride_Error, errorMsg);
                    }
                } else {
                    // A type with no stored version is normal when nothing is staged for it. It is
                    // still recorded as an error, with no callback, and the next type is tried.
                    mCheckResult = null;
                    final String errorMsg = overrideType + ", overrideVersion: null or empty";
                    onCheckFailed(kResultCode.SDKOverride_VersionEmpty, errorMsg);
                }
            }
        } catch (Throwable t) {
            // Also catches runtime failures thrown by the helpers above. mCheckResult may already
            // be set at this point, so the caller can get onFailed.
            final String errorMsg = "check, Throwable: " + t.toString();
            onCheckFailed(kResultCode.SDKOverride_Error, errorMsg);
        }
        return mOverrideType;
    }

    /**
     * Called from the copy thread once the files are moved and verified. Clears the stored error,
     * reports the success, then hands onSucceeded to the main looper. If posting throws, the
     * callback runs directly on the calling thread instead.
     */
    private static void onCheckSucceeded() {
        Utile.SetSharedPreferences(mActivity, "__SDKOverrideError__", "", true);
        if (mDEBUG) {
            Log.d(TAG, "onCheckSucceeded: " + mOverrideType);
        }
        report(mOverrideType, "onCheckSucceeded: " + mOverrideType);
        if (mCheckResult != null) {
            try {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCheckResult != null) {
                            mCheckResult.onSucceeded();
                        }
                    }
                }, 50);
            } catch (Throwable t) {
                if (mDEBUG) {
                    Log.e(TAG, "onCheckSucceeded, Throwable: " + t.toString());
                }
                if (mCheckResult != null) {
                    mCheckResult.onSucceeded();
                }
            }
        }
    }

    /**
     * Can run on check's caller thread or on the copy thread. It stores text such as "errorCode:
     * SDKOverride_AssetsPathEmpty, errorMsg: (overrideAssetsPath: null or empty)" under
     * "__SDKOverrideError__" and reports it every time. onFailed is posted only when a callback is
     * attached.
     */
    private static void onCheckFailed(final kResultCode code, String errorMsg) {
        if (errorMsg == null) {
            errorMsg = "null";
        }
        final String errorInfo = "errorCode: " + code + ", errorMsg: (" + errorMsg + ")";
        Utile.SetSharedPreferences(mActivity, "__SDKOverrideError__", errorInfo, true);
        if (mDEBUG) {
            Log.e(TAG, "onCheckFailed: " + mOverrideType + ", " + errorInfo);
        }
        report(mOverrideType, "onCheckFailed: " + mOverrideType + ", " + errorInfo);
        if (mCheckResult != null) {
            try {
                // errorMsg is reassigned above, so it is not effectively final and the anonymous
                // Runnable cannot capture it; this final copy can be captured.
                final String errorMsgCopy = errorMsg;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCheckResult != null) {
                            mCheckResult.onFailed(code, errorMsgCopy);
                        }
                    }
                }, 50);
            } catch (Throwable t) {
                if (mDEBUG) {
                    Log.e(TAG, "onCheckFailed, Throwable: " + t.toString());
                }
                if (mCheckResult != null) {
                    mCheckResult.onFailed(code, errorMsg);
                }
            }
        }
    }

    /**
     * SlowUpdate entry point: no server check is needed, so it logs the state that check set up
     * and goes straight to doCopyAssets.
     */
    private static void copyAssets() {
        if (mDEBUG) {
            Log.d(TAG, "copyAssets, overrideType: " + mOverrideType + ", fromVersion: " + mFromVersion + ", toVersion: " + mToVersion + ", overrideAssetsPath: " + mOverrideAssetsPath);
        }
        doCopyAssets();
    }

    /**
     * True from the request start until the first result is handled; a second call in that window
     * returns without sending anything.
     */
    private static boolean mIsCheckingServerVersion = false;
    /**
     * Ensures that only the first of the HTTP result and the watchdog timeout is acted on.
     */
    private static boolean mIsServerVersionReturned = false;
    private static void checkServerVersion() {
        if (mIsCheckingServerVersion) {
            if (mDEBUG) {
                Log.w(TAG, "checkServerVersion, checking...");
            }
            return;
        }
        mIsCheckingServerVersion = true;
        mIsServerVersionReturned = false;
        if (mDEBUG) {
            Log.d(TAG, "checkServerVersion, overrideType: " + mOverrideType + ", fromVersion: " + mFromVersion + ", toVersion: " + mToVersion + ", overrideAssetsPath: " + mOverrideAssetsPath + ", zoneId: " + mOverrideZoneId);
        }
        String url = mServerHttpUrl;
        try {
            if (url.endsWith("/")) {
                while (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                url += "?";
            } else if (!url.endsWith("?")) {
                url += "?";
            }
            url += "channel=" + AppInfo.getChannel() + "&zoneid=" + mOverrideZoneId;
            if (mDEBUG) {
                Log.d(TAG, "checkServerVersion, requestUrl: " + url);
            }
            try {
                // "0", the default, means no value was set and the current timeout stays. A
                // non-numeric value throws in parseInt and is only reported, which also leaves the
                // timeout unchanged.
                final String timeoutMS = Utile.GetSharedPreferences(mActivity, "__SDKOverrideServerHttpTimeoutMS__", "0");
                if (timeoutMS == null || timeoutMS.contentEquals("0")) {
                    if (mDEBUG || mReportDetails) {
                        final String str = "checkServerVersion, timeout: " + (timeoutMS != null ? timeoutMS : "null") + ", not valid";
                        if (mDEBUG) {
                            Log.w(TAG, str);
                        }
                        if (mReportDetails) {
                            report(mOverrideType, "[DEBUG]" + str);
                        }
                    }
                } else {
                    mServerRequestTimeoutMS = Integer.parseInt(timeoutMS);
                }
            } catch (Throwable t) {
                if (mDEBUG || mReportDetails) {
                    final String str = "checkServerVersion, parse timeout Throwable: " + t.toString();
                    if (mDEBUG) {
                        Log.e(TAG, str);
                    }
                    if (mReportDetails) {
                        report(mOverrideType, "[DEBUG]" + str);
                    }
                }
            }
        } catch (Throwable t) {
            if (mDEBUG || mReportDetails) {
                final String str = "checkServerVersion, parse url Throwable: " + t.toString();
                if (mDEBUG) {
                    Log.e(TAG, str);
                }
                if (mReportDetails) {
                    report(mOverrideType, "[DEBUG]" + str);
                }
            }
        }
        // Example: a stored 30000 or a negative value falls back to 2000 ms, while 5000 is kept.
        if (mServerRequestTimeoutMS <= 0 || mServerRequestTimeoutMS > 10 * 1000) {
            mServerRequestTimeoutMS = 2000;
        }
        try {
            // The watchdog fires after twice the request timeout, for example 4000 ms for 2000. If
            // the HTTP result was handled first, mIsServerVersionReturned makes this call a no-op.
            // Otherwise the text "timeout2000" is passed as the only list entry, and unless it
            // equals mToVersion the result is SDKOverride_ServerVersionsNotMatched.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    final String errorMsg = "timeout" + mServerRequestTimeoutMS;
                    if (mDEBUG) {
                        Log.d(TAG, "checkServerVersion, " + errorMsg);
                    }
                    onServerVersionReturn(-1, new String[] { errorMsg }, "");
                }
            }, mServerRequestTimeoutMS * 2);
        } catch (Throwable t) {
            if (mDEBUG) {
                Log.e(TAG, "checkServerVersion, timer Throwable: " + t.toString());
            }
        }
        HttpWebRequest httpWebRequest = new HttpWebRequest(url);
        httpWebRequest.setLoggable(mDEBUG);
        httpWebRequest.setMethod(mServerHttpMethod);//"POST"
        // The same value is used for the connect, read and write timeouts.
        httpWebRequest.setConnectTimeoutMS(mServerRequestTimeoutMS);
        httpWebRequest.setReadTimeoutMS(mServerRequestTimeoutMS);
        httpWebRequest.setWriteTimeoutMS(mServerRequestTimeoutMS);
        httpWebRequest.begin(new IAsyncCallback() {
            @Override
            public InputStream getInputStream() {
                return null;
            }

            @Override
            public OutputStream getOutputStream(int contentLength) {
                if (mDEBUG) {
                    Log.d(TAG, "checkServerVersion, HttpWebRequest, getOutputStream, code: " + contentLength);
                }
                if (mServerBAOutputStream != null) {
                    mServerBAOutputStream.reset();
                } else {
                    mServerBAOutputStream = new ByteArrayOutputStream();
                }
                return mServerBAOutputStream;
            }

            @Override
            public void onResult(IWebResponse responseObj) {
                if (mDEBUG) {
                    Log.d(TAG, "checkServerVersion, HttpWebRequest, onResult, response: " + responseObj.toString());
                }
                String serverResponse = "";
                int code = -1;
                List<String> clientVersionsFromServer = new ArrayList<>();
                try {
                    if (mServerBAOutputStream != null) {
                        serverResponse = new String(mServerBAOutputStream.toByteArray());
                        if (serverResponse.length() > 0) {
                            if (mDEBUG) {
                                Log.d(TAG, "checkServerVersion, HttpWebRequest, onResult, serverResponse: " + serverResponse);
                            }
                            // The body must be a JSON object. Invalid JSON throws into the catch
                            // below, which leaves the list empty and leads to
                            // SDKOverride_ServerVersionsEmpty.
                            JSONObject jobj = new JSONObject(serverResponse);
                            code = jobj.optInt("Code", -1);
                            // When optInt gives a negative value, Code is read again as a string
                            // and parsed. A non-numeric string throws into the catch with code
                            // still -1.
                            if (code < 0) {
                                String codeStr = jobj.optString("Code", "-1");
                                code = Integer.parseInt(codeStr);
                            }
                            // Any code other than 0 is only reported; the list stays empty, so the
                            // outcome is SDKOverride_ServerVersionsEmpty.
                            if (code != 0) {
                                final String errorMsg = "checkServerVersion, serverCode: " + code;
                                if (mDEBUG) {
                                    Log.e(TAG, errorMsg);
                                }
                                report(mOverrideType, errorMsg);
                            } else {
                                // ClientVersion is a ";"-separated list of five-part dotted
                                // versions, and only parts four and five are kept. Example:
                                // "1.0.0.10.21;1.0.0.10.22" gives ["10.21", "10.22"], which are
                                // compared with mToVersion.
                                String clientVersionsStr = jobj.optString("ClientVersion", "");
                                if (clientVersionsStr != null && clientVersionsStr.length() > 0) {
                                    String[] clientVersions = clientVersionsStr.split(";");
                                    for (int i = 0; i < clientVersions.length; ++i) {
                                        String clientVersion = clientVersions[i];
                                        String[] s = clientVersion.split("\\.");
                                        // Entries without exactly five parts, or with an empty
                                        // fourth or fifth part, are reported and skipped, and the
                                        // remaining entries are still read.
                                        if (s != null && s.length == 5) {
                                            if (s[3] == null || s[3].length() <= 0
                                                    || s[4] == null || s[4].length() <= 0) {
                                                final String errorMsg = "checkServerVersion, clientVersion[3]: " + (s[3] != null ? s[3] : "null") + ", clientVersion[4]: " + (s[4] != null ? s[4] : "null") + ", not valid";
                                                if (mDEBUG) {
                                                    Log.e(TAG, errorMsg);
                                                }
                                                report(mOverrideType, errorMsg);
                                                continue;
                                            }
                                            String clientResVersion = s[3] + "." + s[4];
                                            if (mDEBUG) {
                                                Log.d(TAG, "checkServerVersion, clientResVersion: " + clientResVersion);
                                            }
                                            clientVersionsFromServer.add(clientResVersion);
                                        } else {
                                            final String errorMsg = "checkServerVersion, clientVersion: " + clientVersion + ", null or error length: " + ((s != null) ? s.length : -1);
                                            if (mDEBUG) {
                                                Log.e(TAG, errorMsg);
                                            }
                                            report(mOverrideType, errorMsg);
                                        }
                                    }
                                } else {
                                    if (mDEBUG) {
                                        Log.e(TAG, "checkServerVersion, clientVersionsFromServer: null or empty");
                                    }
                                    report(mOverrideType, "checkServerVersion, clientVersionsFromServer: null or empty");
                                }
                            }
                        }
                        // Dropped after reading, so the next getOutputStream creates a new buffer.
                        mServerBAOutputStream = null;
                    }
                } catch (Throwable t) {
                    final String errorMsg = "checkServerVersion, Throwable: " + t.toString();
                    Log.e(TAG, errorMsg);
                    report(mOverrideType, errorMsg);
                }
                onServerVersionReturn(code, clientVersionsFromServer.toArray(new String[0]), serverResponse);
            }
        });
    }

    /**
     * First call wins: later calls, from a late response or the watchdog, return at once. A list
     * entry equal to mToVersion clears the PreDownload keys and starts the copy. A non-empty list
     * without a match gives ServerVersionsNotMatched. An empty list gives ServerVersionsEmpty,
     * with the URL and response URL-encoded into the message.
     */
    private static void onServerVersionReturn(int serverCode, String[] clientVersionsFromServer, String serverResponse) {
        if (mIsServerVersionReturned) {
            return;
        }
        mIsServerVersionReturned = true;
        // Cleared here, so a new checkServerVersion may start once this result is handled.
        mIsCheckingServerVersion = false;
        if (clientVersionsFromServer != null && clientVersionsFromServer.length > 0) {
            for (int i = 0; i < clientVersionsFromServer.length; ++i) {
                final String clientVersion = clientVersionsFromServer[i];
                if (clientVersion == null || clientVersion.isEmpty()) {
                    continue;
                }
                if (clientVersion.contentEquals(mToVersion)) {
                    if (mDEBUG) {
                        final String debugMsg = "onServerVersionReturn, " + mToVersion + " is matched in client version list[" + String.join(",", clientVersionsFromServer) + "]";
                        Log.d(TAG, debugMsg);
                    }
                    //匹配后，删除存储的开始时间和version
                    Utile.SetSharedPreferences(mActivity, "__SDKOverrideVersionPreDownload__", "", true);
                    Utile.SetSharedPreferences(mActivity, "__SDKOverrideTimeStart__", "", true);
                    doCopyAssets();
                    return;
                }
            }
            final String errorMsg = "onServerVersionReturn, " + mToVersion + " is not matched in client version list[" + String.join(",", clientVersionsFromServer) + "]";
            onCheckFailed(kResultCode.SDKOverride_ServerVersionsNotMatched, errorMsg);
        } else {
            final String errorMsg = "onServerVersionReturn, client version list is null or empty. code: " + serverCode
                    + ", zoneId: " + mOverrideZoneId
                    + ", serverHttpUrl: " + encode(mServerHttpUrl)
                    + ", serverResponse: " + encode(serverResponse);
            onCheckFailed(kResultCode.SDKOverride_ServerVersionsEmpty, errorMsg);
        }
    }

    /**
     * Set before the copy thread starts and cleared in its finally block, so a second call while a
     * copy runs returns without copying.
     */
    private static boolean mIsCopyingAssets = false;
    /**
     * Runs the copy on a new thread, in this order: load the two MD5 lists, list the staged files,
     * verify them in the override folder, move each into the persistent folder, verify them there,
     * rename realversion_u5.xml, and record the elapsed time. Each failure reports once and
     * returns, and the finally block clears the busy flag on every exit.
     */
    private static void doCopyAssets() {
        // Checked before the busy flag, so this failure is reported even while another copy is
        // running.
        if (mOverrideAssetsPath == null || mOverrideAssetsPath.length() <= 0) {
            final String errorMsg = "doCopyAssets, overrideType: " + mOverrideType + ", fromVersion: " + mFromVersion + ", toVersion: " + mToVersion + ", override assets path is null or empty";
            onCheckFailed(kResultCode.SDKOverride_AssetsPathEmpty, errorMsg);
            return;
        }
        if (mIsCopyingAssets) {
            if (mDEBUG) {
                Log.w(TAG, "doCopyAssets, copying...");
            }
            return;
        }
        mIsCopyingAssets = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long start = System.currentTimeMillis();
                    if (mDEBUG) {
                        Log.d(TAG, "doCopyAssets, overrideAssetsPath: " + mOverrideAssetsPath);
                    }
                    // BinaryPatchMD5.xml is optional: a missing or empty list is only logged in
                    // debug mode. Its entries with an empty md5 are reported and dropped, because
                    // readXMLMD5 is called with true.
                    File binaryPatchMD5File = new File(mOverrideAssetsPath, "Document/android/BinaryPatchMD5.xml");
                    HashMap<String, String> binaryPatchMD5List = readXMLMD5(binaryPatchMD5File, true);
                    if (binaryPatchMD5List == null || binaryPatchMD5List.isEmpty()) {
                        if (mDEBUG) {
                            final String errorMsg = "doCopyAssets, BinaryPatchMD5.xml null or empty in overrideAssetsPath: " + binaryPatchMD5File.getAbsolutePath();
                            Log.w(TAG, errorMsg);
                        }
                    }
                    // PatchFileList_SDK.xml is required. Entries in it with an empty md5 are
                    // stored as "empty", which means the file only has to exist.
                    File patchListMD5File = new File(mOverrideAssetsPath, "PatchFileList_SDK.xml");
                    HashMap<String, String> patchListMD5List = readXMLMD5(patchListMD5File, false);
                    if (patchListMD5List == null || patchListMD5List.isEmpty()) {
                        final String errorMsg = "doCopyAssets, PatchFileList_SDK.xml null or empty in overrideAssetsPath: " + patchListMD5File.getAbsolutePath();
                        onCheckFailed(kResultCode.SDKOverride_AssetsPathPatchListMD5Missing, errorMsg);
                        return;
                    }
                    // The list includes every file under the override folder that passes the
                    // comlibs filter, the XML lists among them, so those are moved too.
                    List<File> assetsFiles = getAllFiles(mOverrideAssetsPath);
                    if (assetsFiles == null || assetsFiles.size() <= 0) {
                        final String errorMsg = "doCopyAssets, files null or empty in overrideAssetsPath: " + mOverrideAssetsPath;
                        onCheckFailed(kResultCode.SDKOverride_AssetsPathFilesEmpty, errorMsg);
                        return;
                    }
                    //verify assets path codes list
                    final String verify1 = Utile.GetSharedPreferences(mActivity, "__SDKOverrideVerify1__", "1");
                    byte[] readBuffer = null;
                    if (null != verify1 && verify1.contentEquals("1")) {
                        // One 16 KB buffer is reused for every file hash in both verification
                        // passes.
                        readBuffer = new byte[ 16 * 1024];
                        String errorMsg = verifyMD5OrExists(1//assets path
                                , mOverrideAssetsPath//assetsPath
                                , assetsFiles
                                , mOverrideAssetsPath//binaryMD5ListPath
                                , binaryPatchMD5List//binaryPatchMD5
                                , patchListMD5List//patchListMD5
                                , readBuffer);
                        if (errorMsg != null && !errorMsg.isEmpty()) {
                            onCheckFailed(kResultCode.SDKOverride_AssetsPathMD5Invalid, errorMsg);
                            return;
                        }
                    }
                    //copy assets to data path
                    try {
                        // Each file keeps its path relative to the override folder. Example:
                        // "/base/10.20--10.21/Data/a.bin" becomes "Data/a.bin" under the
                        // persistent path. Moving stops at the first error, and files already
                        // moved are not put back.
                        for (int i = 0; i < assetsFiles.size(); ++i) {
                            File assetsFile = assetsFiles.get(i);
                            String patchFileListSuffix = assetsFile.getAbsolutePath().replace(mOverrideAssetsPath, "");
                            File moveFile = new File(mPersistentAssetsDataPath, patchFileListSuffix);
                            String error = Utile.moveFile(assetsFile, moveFile);
                            if (error != null && !error.isEmpty()) {
                                onCheckFailed(kResultCode.SDKOverride_AssetsPathCopyFailed, error);
                                return;
                            }
                            if (mDEBUG || mReportDetails) {
                                final String str = "doCopyAssets, " + (i + 1) + "/" + assetsFiles.size() + ", FROM: " + assetsFile.getAbsolutePath() + ", TO: " + moveFile.getAbsolutePath();
                                if (mDEBUG) {
                                    Log.d(TAG, str);
                                }
                                if (mReportDetails) {
                                    report(mOverrideType, "[DEBUG]" + str);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        final String errorMsg = "doCopyAssets, copyFile, Throwable: " + t.toString();
                        Log.e(TAG, errorMsg);
                        onCheckFailed(kResultCode.SDKOverride_AssetsPathCopyFailed, errorMsg);
                        return;
                    }
                    //verify copied data path codes list
                    final String verify2 = Utile.GetSharedPreferences(mActivity, "__SDKOverrideVerify2__", "1");
                    if (null != verify2 && verify2.contentEquals("1")) {
                        if (readBuffer == null) {
                            readBuffer = new byte[16 * 1024];
                        }
                        String errorMsg = verifyMD5OrExists(2//persistent assets path
                                , mPersistentAssetsDataPath//assetsPath
                                , assetsFiles
                                , mOverrideAssetsPath//binaryMD5ListPath
                                , binaryPatchMD5List//binaryPatchMD5
                                , patchListMD5List//patchListMD5
                                , readBuffer);
                        if (errorMsg != null && !errorMsg.isEmpty()) {
                            onCheckFailed(kResultCode.SDKOverride_PersistentAssetsPathMD5Invalid, errorMsg);
                            return;
                        }
                    }
                    //realversion_u5.xml rename to realversion.xml
                    File realversion_u5xml = new File(mPersistentAssetsDataPath, "version/android/realversion_u5.xml");
                    if (realversion_u5xml.exists()) {
                        File moveFile = new File(mPersistentAssetsDataPath, "version/android/realversion.xml");
                        String error = Utile.moveFile(realversion_u5xml, moveFile);
                        if (error != null && !error.isEmpty()) {
                            onCheckFailed(kResultCode.SDKOverride_PersistentAssetsPathCopyFailed, error);
                            return;
                        }
                        if (mDEBUG || mReportDetails) {
                            final String str = "doCopyAssets, rename realversion_u5.xml, FROM: " + realversion_u5xml.getAbsolutePath() + ", TO: " + moveFile.getAbsolutePath();
                            if (mDEBUG) {
                                Log.d(TAG, str);
                            }
                            if (mReportDetails) {
                                report(mOverrideType, "[DEBUG]" + str);
                            }
                        }
                    }
                    final long stop = System.currentTimeMillis();
                    final long elapsed = stop - start;
                    // Elapsed milliseconds are stored per type, for example under
                    // "__SDKOverrideTimeSlowUpdate__".
                    Utile.SetSharedPreferences(mActivity, "__SDKOverrideTime" + mOverrideType + "__", "" + elapsed, true);
                    if (mDEBUG || mReportDetails) {
                        final String str = "doCopyAssets: " + mOverrideType + ", elapsedTime: " + elapsed + " milliseconds";
                        if (mDEBUG) {
                            Log.d(TAG, str);
                        }
                        if (mReportDetails) {
                            report(mOverrideType, "[DEBUG]" + str);
                        }
                    }
                    // Reached only when every step above passed, or when a step that can be turned
                    // off was skipped by its preference.
                    onCheckSucceeded();
                } catch (Throwable t) {
                    // Catches any runtime failure, such as one thrown by the preference helpers,
                    // so the thread ends with a reported failure and the flag is reset in finally.
                    final String errorMsg = "doCopyAssets, Throwable: " + t.toString();
                    onCheckFailed(kResultCode.SDKOverride_Error, errorMsg);
                } finally {
                    mIsCopyingAssets = false;
                }
            }
        }, TAG + "-doCopyAssets").start();
    }

    /**
     * This returns "" when every file passes, or the message of the first failure; a throw becomes
     * the error text. checkPoint appears only in messages: 1 is the override folder and 2 is the
     * persistent folder. The checks are tried in order: a BinaryPatchMD5 entry, then a
     * PatchFileList_SDK entry ("empty" means it only has to exist), then bare existence.
     */
    private static String verifyMD5OrExists(int checkPoint, String assetsPath, List<File> assetsFiles,
                                            String binaryMD5ListPath, HashMap<String, String> binaryPatchMD5List, HashMap<String, String> patchListMD5List,
                                            byte[] readBuffer) {
        // Stays "" unless a file fails; each failing branch sets a message and stops the loop at
        // that file.
        String error = "";
        try {
            for (int i = 0; i < assetsFiles.size(); ++i) {
                File assetsFile = assetsFiles.get(i);
                // The keys in both maps are these relative names, so item names in the XML lists
                // must match paths relative to the override folder, such as "Data/a.bin".
                String patchFileListSuffix = assetsFile.getAbsolutePath().replace(binaryMD5ListPath, "");
                final String verifyFilePath = assetsPath + patchFileListSuffix;
                String binaryPatchMD5 = binaryPatchMD5List.get(patchFileListSuffix);
                // A BinaryPatchMD5 entry takes precedence: when one exists, the PatchFileList_SDK
                // entry for the same file is not consulted.
                if (binaryPatchMD5 != null && !binaryPatchMD5.isEmpty()) {
                    String currentMD5 = HashUtils.FileMD5(verifyFilePath, readBuffer);
                    // Case-insensitive match; a null or empty hash of the file counts as a
                    // mismatch.
                    if (currentMD5 == null || currentMD5.isEmpty() || !currentMD5.equalsIgnoreCase(binaryPatchMD5)) {
                        error = "verifyMD5OrExists" + checkPoint + "(BinaryPatchMD5.xml), "
                                + (i + 1) + "/" + assetsFiles.size()
                                + ", file: " + patchFileListSuffix
                                + ", md5: " + (currentMD5 != null ? currentMD5.toLowerCase() : "null")
                                + ", not matched, patchMD5: " + binaryPatchMD5
                                + ", verifyPath: " + verifyFilePath;
                        break;
                    }
                    if (mDEBUG || mReportDetails) {
                        final String str = "verifyMD5OrExists" + checkPoint + "(BinaryPatchMD5.xml), "
                                + (i + 1) + "/" + assetsFiles.size()
                                + ", file: " + patchFileListSuffix
                                + ", md5: " + currentMD5.toLowerCase()
                                + ", matched, patchMD5: " + binaryPatchMD5
                                + ", verifyPath: " + verifyFilePath;
                        if (mDEBUG) {
                            Log.d(TAG, str);
                        }
                        if (mReportDetails) {
                            report(mOverrideType, "[DEBUG]" + str);
                        }
                    }
                    continue;
                }
                //如果为empty，说明跳过md5校验，如果有md5值，一致就要求校验通过，要求文件一定要存在
                String patchListMD5 = patchListMD5List.get(patchFileListSuffix);
                if (patchListMD5 != null && !patchListMD5.isEmpty()) {
                    if (patchListMD5.contentEquals("empty")) {
                        // no md5, just check file exists
                        if (new File(verifyFilePath).exists()) {
                            if (mDEBUG || mReportDetails) {
                                final String str = "verifyMD5OrExists" + checkPoint + "(PatchFileList_SDK.xml), "
                                        + (i + 1) + "/" + assetsFiles.size()
                                        + ", file: " + patchFileListSuffix
                                        + ", exists, verifyPath: " + verifyFilePath;
                                if (mDEBUG) {
                                    Log.d(TAG, str);
                                }
                                if (mReportDetails) {
                                    report(mOverrideType, "[DEBUG]" + str);
                                }
                            }
                            continue;
                        }
                        error = "verifyMD5OrExists" + checkPoint + "(PatchFileList_SDK.xml), "
                                + (i + 1) + "/" + assetsFiles.size()
                                + ", file: " + patchFileListSuffix
                                + ", not exists, verifyPath: " + verifyFilePath;
                        break;
                    }
                    //比对其他文件的md5
                    String currentMD5 = HashUtils.FileMD5(verifyFilePath, readBuffer);
                    if (currentMD5 == null || currentMD5.isEmpty() || !currentMD5.equalsIgnoreCase(patchListMD5)) {
                        error = "verifyMD5OrExists" + checkPoint + "(PatchFileList_SDK.xml), "
                                + (i + 1) + "/" + assetsFiles.size()
                                + ", file: " + patchFileListSuffix
                                + ", md5: " + (currentMD5 != null ? currentMD5.toLowerCase() : "null")
                                + ", not matched, patchMD5: " + patchListMD5
                                + ", verifyPath: " + verifyFilePath;
                        break;
                    }
                    if (mDEBUG || mReportDetails) {
                        final String str = "verifyMD5OrExists" + checkPoint + "(PatchFileList_SDK.xml), "
                                + (i + 1) + "/" + assetsFiles.size()
                                + ", file: " + patchFileListSuffix
                                + ", md5: " + currentMD5.toLowerCase()
                                + ", matched, patchMD5: " + patchListMD5
                                + ", verifyPath: " + verifyFilePath;
                        if (mDEBUG) {
                            Log.d(TAG, str);
                        }
                        if (mReportDetails) {
                            report(mOverrideType, "[DEBUG]" + str);
                        }
                    }
                    continue;
                }
                //如果在两个文件列表中都没找到，走默认检测，只要文件存在即可
                if (new File(verifyFilePath).exists()) {
                    if (mDEBUG || mReportDetails) {
                        final String str = "verifyMD5OrExists" + checkPoint + ", "
                                + (i + 1) + "/" + assetsFiles.size()
                                + ", file: " + patchFileListSuffix
                                + ", exists, verifyPath: " + verifyFilePath;
                        if (mDEBUG) {
                            Log.d(TAG, str);
                        }
                        if (mReportDetails) {
                            report(mOverrideType, "[DEBUG]" + str);
                        }
                    }
                    continue;
                }
                error = "verifyMD5OrExists" + checkPoint + ", "
                        + (i + 1) + "/" + assetsFiles.size()
                        + ", file: " + patchFileListSuffix
                        + ", not exists, verifyPath: " + verifyFilePath;
                break;
            }
        } catch (Throwable t) {
            // A throw, for example from hashing, ends the whole check with this message, and the
            // caller treats it as a verification failure.
            error = "verifyMD5OrExists" + checkPoint + ", Throwable: " + t.toString();
        }
        return error;
    }

    /**
     * Collects the name and md5 attributes of every "item" element into a map keyed by name. A
     * missing file gives an empty map. A parse error is reported, and the entries read before it
     * are still returned. reportErrorOnEmpty chooses between reporting and dropping an item
     * without md5 or storing it as "empty".
     */
    private static HashMap<String, String> readXMLMD5(File filePath, boolean reportErrorOnEmpty) {
        HashMap<String, String> result = new HashMap<>();

        InputStream inputStream = null;
        try {
            if (filePath.exists()) {
                if (mDEBUG) {
                    Log.d(TAG, "readXMLMD5, filePath: " + filePath.getAbsolutePath());
                }
                // Item names that start with "comlibs" but do not contain this platform folder
                // name are left out, matching the files that getAllFiles skips.
                final String remainFolderName = DynamicSOLoader.getInstance().getPlatformFolderName();
                inputStream = new FileInputStream(filePath);
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(inputStream, "UTF-8");
                int eventType = xmlPullParser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String elementName = xmlPullParser.getName();
                            if (elementName.equals("item")) {
                                String name = xmlPullParser.getAttributeValue(null, "name");
                                if (name == null || name.isEmpty()) {
                                    Log.e(TAG, "readXMLMD5, name is null or empty");
                                    // break only leaves the switch, so this item is skipped and
                                    // parsing goes on with the next event.
                                    break;
                                }
                                boolean needToVerify = true;
                                if (name.startsWith("comlibs")) {
                                    //如果comlibs开头，且不包含当前平台目录，则忽略
                                    if (!name.contains(remainFolderName)) {
                                        if (mDEBUG) {
                                            Log.d(TAG, "readXMLMD5, ignore name: " + name);
                                        }
                                        needToVerify = false;
                                    }
                                }
                                if (needToVerify) {
                                    String md5 = xmlPullParser.getAttributeValue(null, "md5");
                                    if (md5 == null || md5.isEmpty()) {
                                        if (reportErrorOnEmpty) {
                                            final String errorMsg = "readXMLMD5, name: " + name + ", md5 is null or empty";
                                            Log.e(TAG, errorMsg);
                                            report(mOverrideType, errorMsg);
                                        } else {
                                            if (mDEBUG) {
                                                Log.d(TAG, "readXMLMD5, name: " + name + ", md5: empty");
                                            }
                                            result.put(name, "empty");
                                        }
                                        // Leaves the switch after handling the empty md5, so the
                                        // item is never stored with an empty value.
                                        break;
                                    }
                                    if (mDEBUG) {
                                        Log.d(TAG, "readXMLMD5, name: " + name + ", md5: " + md5);
                                    }
                                    result.put(name, md5);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Advances to the next parser event; the loop ends at END_DOCUMENT.
                    eventType = xmlPullParser.next();
                }
            }
        } catch (Throwable t) {
            final String errorMsg = "readXMLMD5, Throwable: " + t.toString();
            Log.e(TAG, errorMsg);
            report(mOverrideType, errorMsg);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable t) {
                    Log.e(TAG, "readXMLMD5, close, Throwable: " + t.toString());
                }
            }
        }
        return result;
    }

    /**
     * Walks the tree depth-first and returns plain files only; the order follows listFiles and is
     * not sorted. A file whose path contains "comlibs" anywhere is skipped unless the path also
     * contains the platform folder name. A missing path or an empty folder gives an empty list.
     */
    private static List<File> getAllFiles(final String filePath) {
        List<File> files = new ArrayList<>();
        try {
            if (filePath == null || filePath.length() <= 0) {
                return files;
            }
            final File file = new File(filePath);
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] subs = file.listFiles();
                    if (subs != null && subs.length > 0) {
                        for (int i = 0; i < subs.length; ++i) {
                            // Each subfolder gets its own try block in the recursive call, so an
                            // error there is reported and the files found so far are still
                            // returned.
                            files.addAll(getAllFiles(subs[i].getAbsolutePath()));
                        }
                    }
                } else {
                    String path = file.getAbsolutePath();
                    boolean needToCopy = true;
                    if (path.contains("comlibs")) {
                        //如果包含comlibs，且不包含当前平台目录，则忽略
                        if (!path.contains(DynamicSOLoader.getInstance().getPlatformFolderName())) {
                            if (mDEBUG) {
                                Log.d(TAG, "getAllFiles, ignore file: " + path);
                            }
                            needToCopy = false;
                        }
                    }
                    if (needToCopy) {
                        files.add(file);
                    }
                }
            }
        } catch (Throwable t) {
            final String errorMsg = "getAllFiles, Throwable: " + t.toString();
            Log.e(TAG, errorMsg);
            report(mOverrideType, errorMsg);
        }
        return files;
    }

    /**
     * Makes the URL and the server response fit into one report string. If encoding throws, for
     * example on null, or yields "", the raw text or "null" is used instead.
     */
    private static String encode(String url) {
        String result = "";
        try {
            // The one-argument URLEncoder.encode uses the platform default charset.
            result = URLEncoder.encode(url);
        } catch (Throwable t) {
            Log.e(TAG, "encode, Throwable: " + t.toString());
        }
        if (result == null || result.isEmpty()) {
            result = url != null ? url : "null";
        }
        return result;
    }

    /**
     * Enables the extra "[DEBUG]" reports; setLoggable sets it together with mDEBUG.
     */
    private static boolean mReportDetails = false;
    /**
     * Every report goes out under the event name "SDKOverride" with the account and zone ids from
     * the last check. outerKey is normally the override type, which is "" until a type has started
     * work.
     */
    private static void report(String outerKey, final String error) {
        SDKReportManager.getInstance().reportColdStartApp(mActivity, "SDKOverride", mOverrideAccountId, mOverrideZoneId, error, outerKey);
    }
}
