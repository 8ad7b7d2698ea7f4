/*
 * Gathers device parameters once per process and serves them either as single values or as one
 * string of key=value pairs joined by &. Init starts a RunnableThread on a one-thread pool. Its
 * run builds a map and passes it to SetParams, which publishes the map and then merges in mac_md5
 * and android_id if FatchWifiStateInfo has staged them. Every read and write of the shared map
 * goes through mThreadLock. FatchWifiStateInfo may run before or after collection ends, because
 * both paths finish in FillOtherParameters.
 */
package com.lanrevo.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.privotix.unityplugin.device.DeviceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceInformation {
    private static final String TAG = "DeviceInformation";
    /**
     * Set by Init to the activity passed in.
     */
    public static Activity mStaticContext;
    /**
     * Holds values from FatchWifiStateInfo until the collected map exists and they can be merged
     * into it.
     */
    private static Map<String, String>  mOtherParameters            = new HashMap<>();
    private static boolean              mIsInited                   = false;
    /**
     * When true, each FillOtherParameters rebuilds the joined string. When false, the string is
     * built only on the first LazyGetAll after collection, and later merges do not refresh it.
     */
    private static boolean              mBuildAll                   = true;
    private static ReentrantLock        mThreadLock                 = new ReentrantLock();
    /**
     * Stays null until the worker calls SetParams; IsFinished and GetParams treat null as not
     * ready.
     */
    private static Map<String, String>  mDeviceParameters           = null;
    /**
     * Cached joined string, where empty means not built yet. It is volatile so that the first
     * unlocked check in LazyGetAll sees a value written under the lock by another thread.
     */
    private static volatile String      mStrAllParameters           = "";
    private static RunnableThread       mRunnableThread             = null;




    /**
     * Reloads the non-Play ids, stages them in mOtherParameters, then merges them. If collection
     * has not ended, the merge does nothing and SetParams performs it later.
     */
    public static void FatchWifiStateInfo(Context context) {
        DeviceUtil.reloadNonPlayIds(context);

        try {
            mOtherParameters.put("mac_md5", DeviceUtil.macShortMd5);
            mOtherParameters.put("android_id", DeviceUtil.androidId);
        } catch (Throwable e) {
            Log.e("DeviceInformation", "FatchWifiStateInfo, Throwable: " + e.toString());
        }

        FillOtherParameters();
    }

    public static void SetParams(Map<String, String> params) {
        mThreadLock.lock();

        // The caller's map itself is kept, not copied, and FillOtherParameters writes into it
        // afterwards.
        mDeviceParameters = params;

        mThreadLock.unlock();

        // Values staged earlier by FatchWifiStateInfo land in the map here; the merge takes the
        // lock again on its own.
        FillOtherParameters();
    }

    /**
     * Defaults build_all to true, so the joined string is rebuilt on every merge.
     */
    public static void Init(Context context, Activity activity) {
        Init(context, activity, true /* build_all */);
    }

    public static void Init(Context context, Activity activity, boolean build_all) {
        // A second Init returns here whatever its arguments, so the activity and build_all from
        // the first call stay in force.
        if (mIsInited) {
            return;
        }

        mStaticContext = activity;
        mBuildAll = build_all;

        // Collection runs on a single worker thread. IsFinished stays false until it calls
        // SetParams. The pool is shut down at once, so its thread ends after that one task.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(mRunnableThread = new RunnableThread(context));
        executor.shutdown();

        mIsInited = true;
    }

    /**
     * Returns an empty string before Init, for a null or empty key, before collection ends, or
     * when the key is absent. For example, "idfa" reads as "" after collection because the worker
     * stores it blank.
     */
    public static String GetParams(String param) {
        if (!mIsInited) {
            return "";
        }

        if (param == null || param.isEmpty()) {
            Log.e("DeviceInformation", "GetParams, param must not be nil or empty");
            return "";
        }

        String strRet = "";

        mThreadLock.lock();

        if (mDeviceParameters != null) {
            try {
                String subRet = mDeviceParameters.get(param);

                if (subRet != null) {
                    strRet = subRet;
                }
            } catch (Throwable e) {
                Log.e("DeviceInformation", "GetParams, Throwable: " + e.toString());
            }
        }

        mThreadLock.unlock();

        return strRet;
    }

    /**
     * False before Init and while the worker is still running; true once SetParams has published a
     * map.
     */
    public static boolean IsFinished() {
        boolean bRet = true;

        mThreadLock.lock();
        bRet = mDeviceParameters != null;
        mThreadLock.unlock();

        return bRet;
    }

    public static String LazyGetAll() {
        if (!mIsInited) {
            Log.e("DeviceInformation", "LazyGetAll, must init first");
            return "";
        }

        // Double-checked: the unlocked test skips the lock once a string exists, and the second
        // test under the lock stops two threads from both building it.
        if (mStrAllParameters == null || mStrAllParameters.isEmpty()) {
            mThreadLock.lock();

            if (mStrAllParameters == null || mStrAllParameters.isEmpty()) {
                // Yields "" while collection has not ended, so the next call tries again.
                mStrAllParameters = BuildAllParameters(mDeviceParameters);
            }

            mThreadLock.unlock();
        }

        return mStrAllParameters;
    }

    /**
     * Holds the lock across the merge and the rebuild so readers never see a half-updated map.
     * Staged keys overwrite the blank mac_md5 and android_id entries.
     */
    private static void FillOtherParameters() {
        mThreadLock.lock();

        if (mDeviceParameters != null) {
            try {
                if (mOtherParameters != null) {
                    for (Map.Entry<String, String> entry : mOtherParameters.entrySet()) {
                        try {
                            String strKey = entry.getKey();
                            String strVal = entry.getValue();

                            mDeviceParameters.put(strKey, strVal);
                        } catch (Throwable e) {
                            Log.e("DeviceInformation", "FillOtherParameters, Throwable 1: " + e.toString());
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("DeviceInformation", "FillOtherParameters, Throwable 2: " + e.toString());
            }

            if (mBuildAll) {
                mStrAllParameters = BuildAllParameters(mDeviceParameters);
            }
        }

        mThreadLock.unlock();
    }

    /**
     * Joins entries as key=value with & between them; for example {a=1, b=2} gives a=1&b=2 or
     * b=2&a=1, since HashMap order is not fixed. Nothing is URL-encoded, and a null value prints
     * as null.
     */
    private static String BuildAllParameters(Map<String, String> paramAll) {
        if (paramAll != null) {
            StringBuilder sbRet = new StringBuilder();

            boolean isFirst = true;

            for (Map.Entry<String, String> entry : mDeviceParameters.entrySet()) {
                try {
                    if (!isFirst) {
                        sbRet.append("&");
                    }

                    String strKey = entry.getKey();
                    String strVal = entry.getValue();

                    sbRet.append(strKey);
                    sbRet.append("=");
                    sbRet.append(strVal);

                    isFirst = false;
                } catch (Throwable e) {
                    Log.e("DeviceInformation", "BuildAllParameters, Throwable: " + e.toString());
                }
            }

            return sbRet.toString();
        }

        return "";
    }
}
