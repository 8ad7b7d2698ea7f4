/*
 * Collects device and app metrics and sends them as SDK reports, through a lazily created
 * process-wide singleton. reportExtract gathers CPU frequency and memory figures on the calling
 * thread, then hands a LogExtraInfo to QueryPackageSizeTask. That task measures disk space and the
 * app's package, data and cache sizes on a background thread, then sends the completed record from
 * onPostExecute. The reportColdStartApp overloads fill unused slots with empty strings or zeros
 * and funnel into one ten-argument method, which forwards to SDKCommonReport unless a cached
 * preference switches cold-start reporting off.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SDKReportManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile SDKReportManager mInstance = null;

    private String mPersistentAssetsDataPath = "";

    /**
     * -1 means the preference has not been read yet; after the first cold-start report it holds
     * the parsed value, and 0 suppresses all later cold-start reports.
     */
    private int mIsReportColdStartEnable = -1;

    private static final String TAG = "SDKReportManager";

    // 构造函数
    private SDKReportManager() {
    }

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both passed the outer check from each creating an instance.
     */
    public static SDKReportManager getInstance() {
        if (mInstance == null) {
            // 只有在第一次创建实例时才进行同步
            synchronized (SDKReportManager.class) {
                if (mInstance == null) {
                    mInstance = new SDKReportManager();
                }
            }
        }
        return mInstance;
    }

    public void SetPersistentAssetsDataPath(String persistentAssetsDataPath) {
        mPersistentAssetsDataPath = persistentAssetsDataPath;
    }

    /**
     * A null or empty path is replaced by the DeviceEnvironment value and stored, so the lookup
     * runs at most until it returns something non-empty.
     */
    public String GetPersistentAssetsDataPath() {
        if ((mPersistentAssetsDataPath == null) || (mPersistentAssetsDataPath.isEmpty()))
            mPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();

        return mPersistentAssetsDataPath;
    }

    /**
     * Cached once positive, so later reports skip the total-memory query; free memory is always
     * re-read because it changes.
     */
    private int mTotalMemory = 0;

    /**
     * SDK上报解压相关时间
     *
     * @param lpError 错误日志
     * @param mUnzipTotalTimeMS    解压耗时
     * @param mUnzipErrorFile      解压出错文件
     * @param mPSSBegin            进程使用内存，开始解压之前
     * @param mPSSEnd              进程使用内存，解压完成之后
     * @param mThreadCount         线程数量
     * @param mUnzipVersion        解压版本号
     */
    public void reportExtract(Activity activity, String lpError, long mUnzipTotalTimeMS, String mUnzipErrorFile, int mPSSBegin, int mPSSEnd, int mThreadCount, String mUnzipVersion) {
        int CPUMaxFreq = AndroidUtile.GetMaxCpusFreq();
        if (mTotalMemory <= 0)
            mTotalMemory = (int) AndroidUtile.GetTotalMemory(activity);

        int freeMemory = (int) AndroidUtile.GetFreeMemory(activity);

        // Falls back to ActivityManager only for whichever figure is non-positive; any failure is
        // logged and leaves the value as it was, possibly zero.
        if ((mTotalMemory <= 0) || (freeMemory <= 0)) {
            try {
                android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
                android.app.ActivityManager mgr = (android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
                mgr.getMemoryInfo(memInfo);

                // Bytes to MB, rounded: a totalMem of 4294967296 bytes becomes 4096.
                if (mTotalMemory <= 0) mTotalMemory = Math.round(memInfo.totalMem * 1.0f / (1024.0f * 1024.0f));

                if (freeMemory <= 0) freeMemory = Math.round(memInfo.availMem * 1.0f / (1024.0f * 1024.0f));
                Log.d(TAG, "reportExtract, freeMemory: " + freeMemory + " MB / " + mTotalMemory + " MB");
            } catch (Throwable e) {
                Log.e(TAG, "reportExtract, MemoryInfo, Throwable: " + e.toString());
            }
        }

        SDKReportClientBridge.LogExtraInfo logExtraInfo = new SDKReportClientBridge.LogExtraInfo();
        logExtraInfo.mUnzipTotalTimeMS = mUnzipTotalTimeMS;
        logExtraInfo.mUnzipErrorFile = mUnzipErrorFile;
        logExtraInfo.mUnzipVersion = mUnzipVersion;
        logExtraInfo.mCPUMaxFreq = CPUMaxFreq;
        logExtraInfo.mSystemMemory = mTotalMemory;
        logExtraInfo.mAvailableMemory = freeMemory;
        logExtraInfo.mPSSBegin = mPSSBegin;
        logExtraInfo.mPSSEnd = mPSSEnd;
        logExtraInfo.mThreadCount = mThreadCount;

        // Disk and package sizes are filled in asynchronously by the task, which sends the report
        // itself; this method returns before anything is sent.
        new QueryPackageSizeTask(activity, GetPersistentAssetsDataPath(), lpError).execute(logExtraInfo);
    }

    /**
     * 上传冷启动耗时
     *
     * @param activity
     * @param errorDesc
     */
    public void reportColdStartApp(Activity activity, String errorDesc) {
        reportColdStartApp(activity, errorDesc, "");
    }

    /**
     * 上传冷启动耗时
     *
     * @param activity
     * @param errorDesc
     * @param mSystemPermission
     */
    public void reportColdStartApp(Activity activity, String errorDesc, int mSystemPermission) {
        reportColdStartApp(activity, errorDesc, mSystemPermission, "");
    }

    /**
     * 上传冷启动耗时
     *
     * @param activity
     * @param errorDesc
     * @param mDetail
     */
    public void reportColdStartApp(Activity activity, String errorDesc, String mDetail) {
        reportColdStartApp(activity, errorDesc, 0, mDetail);
    }

    /**
     * 上传冷启动耗时
     *
     * @param activity
     * @param errorDesc
     * @param mSystemPermission
     * @param mDetail
     */
    public void reportColdStartApp(Activity activity, String errorDesc, int mSystemPermission, String mDetail) {
        // mDetail lands in the mGLTPVerify slot of the full overload, with the other string slots
        // empty and both times zero.
        reportColdStartApp(activity, errorDesc, mSystemPermission, "", "", "", mDetail, "", 0, 0);
    }

    /**
     * 上传覆盖（SDKOverride）结果
     *
     * @param activity
     * @param errorDesc
     * @param mAccountId
     * @param mZoneId
     * @param mError
     * @param mOverrideType
     */
    public void reportColdStartApp(Activity activity, String errorDesc, String mAccountId, String mZoneId, String mError, String mOverrideType) {
        // Account id, zone id, error and override type travel in the mForbidOobb, mPresetDiff,
        // mExpandVerify and mGLTPVerify slots respectively.
        reportColdStartApp(activity, errorDesc, 0, mAccountId, mZoneId, mError, mOverrideType, "", 0, 0);
    }

    /**
     * 上传冷启动耗时
     *
     * @param activity
     * @param errorDesc
     * @param mExpandVerify
     * @param mGLTPVerify
     * @param mPresetPackage
     * @param mStartVerifyOpen
     * @param mStartVerifyPatch
     */
    public void reportColdStartAppVerify(Activity activity, String errorDesc, String mExpandVerify, String mGLTPVerify, String mPresetPackage, long mStartVerifyOpen, long mStartVerifyPatch) {
        reportColdStartApp(activity, errorDesc, 0, "", "", mExpandVerify, mGLTPVerify, mPresetPackage, mStartVerifyOpen, mStartVerifyPatch);
    }

    /**
     * 上传冷启动耗时
     *
     * @param activity
     * @param errorDesc
     * @param mSystemPermission
     * @param mForbidOobb
     * @param mPresetDiff
     * @param mExpandVerify
     * @param mGLTPVerify
     * @param mPresetPackage
     * @param mStartVerifyOpen
     * @param mStartVerifyPatch
     */
    public void reportColdStartApp(Activity activity, String errorDesc, int mSystemPermission, String mForbidOobb, String mPresetDiff, String mExpandVerify, String mGLTPVerify, String mPresetPackage, long mStartVerifyOpen, long mStartVerifyPatch) {
        // The preference defaults to "1" (enabled) and is parsed only on the first call; changing
        // it afterwards has no effect until a new process.
        if (mIsReportColdStartEnable == -1) {
            mIsReportColdStartEnable = Integer.parseInt(Utile.GetSharedPreferences(activity, "_REPORT_COLDSTART_", "1"));
        }
        if (mIsReportColdStartEnable == 0)
            return;

        SDKCommonReport.SendColdStartReport(activity, "sdk_coldstartapp_elapsedtime_log", errorDesc, mSystemPermission, mForbidOobb, mPresetDiff, mExpandVerify, mGLTPVerify, mPresetPackage, mStartVerifyOpen, mStartVerifyPatch);
    }

    /**
     * 统计剩余磁盘空间、总的磁盘空间、包体体积、AppSize、数据大小和缓存大小，单位转换成MB后上报
     */
    static class QueryPackageSizeTask extends AsyncTask<SDKReportClientBridge.LogExtraInfo, Void, SDKReportClientBridge.LogExtraInfo> {
        /**
         * Runs doInBackground off the UI thread and onPostExecute on it; the record passed to
         * execute is mutated in place and then sent.
         */
        private Activity activity;
        String assetsDataPath;
        private String errorDesc;

        /**
         * Created per run inside doInBackground, before the size query starts, so the callback
         * always has a latch to count down.
         */
        CountDownLatch latch = null;

        /**
         * Set at construction, so the logged elapsed time includes any wait before the task starts
         * running.
         */
        private long beginTime = 0L;

        QueryPackageSizeTask(Activity activity, String assetsDataPath, String lpError) {
            this.activity = activity;
            this.assetsDataPath = assetsDataPath;
            this.errorDesc = lpError;
            beginTime = System.currentTimeMillis();
        }

        @Override
        protected SDKReportClientBridge.LogExtraInfo doInBackground(SDKReportClientBridge.LogExtraInfo[] logExtraInfos) {
            // Returning null makes onPostExecute skip sending.
            if ((logExtraInfos == null) || (logExtraInfos.length == 0))
                return null;

            SDKReportClientBridge.LogExtraInfo logExtraInfo = logExtraInfos[0];

            latch = new CountDownLatch(1);

            Utile.QueryPackageSize(activity, activity.getPackageName(), new Utile.OnPackageSizeCallback() {
                @Override
                public void onStats(long packageSize, long dataSize, long cacheSize) {
                    int SDKVERSION = Build.VERSION.SDK_INT;

                    int freeDiskspace = 0;
                    int totalDiskspace = 0;

                    // Post-decrement gives at most three attempts; the logged remainingCount reads
                    // 2, 1, 0.
                    int remainingCount = 3;

                    while (remainingCount-- > 0) {
                        try {
                            long freeSizeBytes = 0;
                            long totalSizeBytes = 0;

                            StatFs statFs = new StatFs(assetsDataPath);

                            // API 18 and above report bytes directly; older releases multiply
                            // block counts by block size, done in long arithmetic because
                            // blockSize is a long.
                            if (SDKVERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                freeSizeBytes = statFs.getAvailableBytes();
                                totalSizeBytes = statFs.getTotalBytes();
                            } else {
                                long blockSize = statFs.getBlockSize();

                                freeSizeBytes = statFs.getAvailableBlocks() * blockSize;
                                totalSizeBytes = statFs.getBlockCount() * blockSize;
                            }

                            freeDiskspace = Math.round(freeSizeBytes * 1.0f / (1024.0f * 1024.0f));
                            totalDiskspace = Math.round(totalSizeBytes * 1.0f / (1024.0f * 1024.0f));

                            if (totalDiskspace <= 0)
                                Log.w(TAG, "doInBackground, StatFs, 1, can not get total disk space");
                        } catch (Throwable e) {
                            Log.e(TAG, "doInBackground, StatFs, 1, Throwable: " + e.toString());
                        }

                        // If StatFs threw or returned zero, File's usable and total space fill
                        // only the figures still non-positive.
                        if ((freeDiskspace <= 0) || (totalDiskspace <= 0)) {
                            try {
                                File file = new File(assetsDataPath);

                                if (freeDiskspace <= 0)
                                    freeDiskspace = Math.round(file.getUsableSpace() * 1.0f / (1024.0f * 1024.0f));

                                if (totalDiskspace <= 0)
                                    totalDiskspace = Math.round(file.getTotalSpace() * 1.0f / (1024.0f * 1024.0f));

                                if (totalDiskspace <= 0)
                                    Log.w(TAG, "doInBackground, StatFs, 2, can not get total disk space");
                            } catch (Throwable e) {
                                Log.e(TAG, "doInBackground, StatFs, 2, Throwable: " + e.toString());
                            }
                        }

                        // Only a positive total ends the loop early; otherwise it sleeps 50 ms and
                        // retries, including after the last attempt.
                        if (totalDiskspace > 0)
                            break;

                        Log.w(TAG, "doInBackground, StatFs, try to get total disk space, remainingCount: " + remainingCount);

                        try {
                            Thread.sleep(50);
                        } catch (Throwable e) {
                        }
                    }

                    // Rounded up to whole MB, so 150.2 MB reports 151, while the three component
                    // fields below are truncated, so 100.6 MB reports 100.
                    long sumSize = packageSize + dataSize + cacheSize;

                    sumSize = (long) Math.ceil(sumSize * 1.0f / (1024.0f * 1024.0f));

                    logExtraInfo.mFreeDiskspace = freeDiskspace;
                    logExtraInfo.mTotalDiskspace = totalDiskspace;
                    logExtraInfo.mPackageSize = (int) sumSize;
                    logExtraInfo.mAppSize = (int) (packageSize * 1.0f / (1024.0f * 1024.0f));
                    logExtraInfo.mDataSize = (int) (dataSize * 1.0f / (1024.0f * 1024.0f));
                    logExtraInfo.mCacheSize = (int) (cacheSize * 1.0f / (1024.0f * 1024.0f));

                    // Releases the waiting background thread; this runs on whatever thread Utile
                    // invokes the callback on.
                    latch.countDown();
                }
            });

            try {
                // Waits at most 4.5 seconds; if the callback has not run by then, the record is
                // returned with its disk and size fields not yet set by it, and a late callback
                // may still write them.
                latch.await(4500, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
                Log.e(TAG, "doInBackground, Throwable: " + e.toString());
            }

            return logExtraInfo;
        }

        @Override
        protected void onPostExecute(SDKReportClientBridge.LogExtraInfo logExtraInfo) {
            // Null only when execute was given no record.
            if (logExtraInfo == null) return;

            SDKReportClientBridge.SendLog(errorDesc, logExtraInfo);

            long endTime = System.currentTimeMillis();

            Log.d(TAG, "onPostExecute, desc: " + errorDesc + ", freeDiskspace: " + logExtraInfo.mFreeDiskspace + " MB, totalDiskspace: " + logExtraInfo.mTotalDiskspace + " MB, packageSize: " + logExtraInfo.mPackageSize + " MB, elapsed time: " + (endTime - beginTime) + " milliseconds");
        }
    }
}
