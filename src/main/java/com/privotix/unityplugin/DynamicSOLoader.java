/*
 * Copies or moves native libraries and Unity data files out of a persistent data directory, checks
 * them against XXHash or MD5 digests, and loads the libraries into the process. A single shared
 * instance is configured through its setters (activity, persistent path, process flavour, logging,
 * MD5 mode). copyOrMove then lazily builds the shared mLibraryInfos list from two XML manifests
 * and a walk of the UnityData folder. It moves or copies each entry and waits on one background
 * verification thread per hashed file. loadSplit later sorts that list by priority and loads each
 * comlibs library with System.load, recording paths in mLoadedLibraries for isLibraryLoaded. If
 * any System.load fails, every library is loaded again with System.loadLibrary after the app libs
 * directory has been appended to the class loader's native search path by reflection.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.privotix.unityplugin.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;

/**
 * All state lives on one shared instance. mDynamicDir, mApplibDir, mUseXXHash and mXXHashSeed
 * cache their first computed value, and the three init flags make each manifest scan run at most
 * once per process.
 */
public class DynamicSOLoader {
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static DynamicSOLoader mInstance = null;
    private static String TAG = "MobaGame-DynamicSOLoader";
    /**
     * Static so that the static helpers IsFileExists, ReadBuildid4GPM and SetBuildid4GPM can check
     * it. setLoggable therefore changes logging for every caller, not just one object.
     */
    private static boolean mLoggable = false;
    /**
     * Used only to build the SharedPreferences keys in checkUseXXHash. Its value true or false
     * picks one of two slots, "__SDKXXHash_true__" or "__SDKXXHash_false__".
     */
    private boolean mIsGameProcess = true;
    private Activity mActivity = null;
    /**
     * Concatenated directly with relative names such as "comlibs/arm64-v8a/liblogic.bytes" and
     * "UnityData/...". It must therefore end with a path separator. initUnityData also strips this
     * exact string from absolute paths to rebuild those relative names.
     */
    private String mPersistentAssetsDataPath = "";
    private boolean mUseMD5 = false;
    /**
     * Tri-state: -1 means not yet decided, 0 means off and 1 means on. checkUseXXHash settles it
     * to 0 or 1 and then answers from the cache.
     */
    private int mUseXXHash = -1;
    /**
     * -1 means not yet read. getXXHashSeed replaces it with 0 or the parsed stored seed on its
     * first call.
     */
    private long mXXHashSeed = -1;
    /**
     * Stays ARCH_UNKNOWN unless setCPUArchitecture is called. In that case getCPUArchitecture
     * derives the code from nativeLibraryDir on every call instead of caching it.
     */
    private CPUArchitecture mCPUArchitecture = CPUArchitecture.ARCH_UNKNOWN;
    /**
     * Cached by getDynamicDirectory on its first call, so a later change of architecture or
     * persistent path does not alter it.
     */
    private String mDynamicDir = "";
    /**
     * Cached by getApplibDirectory. Once set, every applib path and the directory appended by
     * fixSystemLibraryLoader come from this value.
     */
    private String mApplibDir = "";
    /**
     * Entries are unique by case-insensitive name, which addLibrary enforces. The list is filled
     * by init, initSplit and initUnityData, and loadSplit sorts it in place by descending
     * priority.
     */
    private ArrayList<LibraryInfo> mLibraryInfos = new ArrayList<>();
    /**
     * Each of these flags is set before its manifest is read, so a scan that throws partway is not
     * retried on later calls.
     */
    private boolean mIsInit = false;
    private boolean mIsInitSplit = false;
    private boolean mIsInitUnityData = false;
    /**
     * Set only after the native library directory list has been replaced. If both reflection forms
     * fail, later loads try again.
     */
    private boolean mIsFixedSystemLibraryLoader = false;
    /**
     * Maps "lib" plus the base file name (for example "libfoo") to the absolute path that was
     * loaded. liblogic is recorded under "liblogic" without being loaded by the first pass of
     * loadSplit.
     */
    private Map<String, String> mLoadedLibraries = new HashMap<String, String>();

    // private, singleton
    private DynamicSOLoader() {
    }

    /**
     * Double-checked creation: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads from each creating one.
     */
    public static DynamicSOLoader getInstance() {
        if (mInstance == null) {
            synchronized (DynamicSOLoader.class) {
                if (mInstance == null) {
                    mInstance = new DynamicSOLoader();
                }
            }
        }
        return mInstance;
    }

    /**
     * Static entry point that returns the same 0–3 architecture code as getCPUArchitecture on the
     * shared instance.
     */
    public static int GetCPUArchitecture() {
        return getInstance().getCPUArchitecture();
    }

    public void setLoggable(boolean isLoggable) {
        mLoggable = isLoggable;
    }

    public void setGameProcess(boolean isGameProcess) {
        mIsGameProcess = isGameProcess;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setPersistentAssetsDataPath(String persistentPath) {
        mPersistentAssetsDataPath = persistentPath;
    }

    public void setUseMD5(boolean isUseMD5) {
        mUseMD5 = isUseMD5;
    }

    public boolean useMD5() {
        return mUseMD5;
    }

    /**
     * Decides once per process whether verification tries XXHash first. A pending value under the
     * global key "__SDKXXHash__" is copied into both process-specific keys and then cleared. This
     * process's own key is then read and consumed. For example, a global "1" seen by the game
     * process writes "1" to both "__SDKXXHash_true__" and "__SDKXXHash_false__", clears the global
     * key, reads and clears "__SDKXXHash_true__", and sets mUseXXHash to 1. On a later launch with
     * no new global value, the key is empty and the result is 0.
     */
    public boolean checkUseXXHash() {
        if (mUseXXHash == 0) {
            return false;
        }
        if (mUseXXHash == 1) {
            return true;
        }
        // If anything here throws, mUseXXHash stays -1: this call returns false and the next call
        // repeats the whole preference exchange.
        try {
            String xxHash = Utile.GetSharedPreferences(mActivity, "__SDKXXHash__", "");
            if (xxHash != null && !xxHash.isEmpty()) {
                if (xxHash.contentEquals("1")) {
                    xxHash = "1";
                } else {
                    xxHash = "";
                }
                // Written under both process flavours so that the other process, which sees the
                // global key already cleared, can still consume the same setting from its own
                // slot.
                Utile.SetSharedPreferences(mActivity, "__SDKXXHash_" + !mIsGameProcess + "__", xxHash, true);
                Utile.SetSharedPreferences(mActivity, "__SDKXXHash_" + mIsGameProcess + "__", xxHash, true);
                Utile.SetSharedPreferences(mActivity, "__SDKXXHash__", "");
            }
            // The per-process value is cleared right after being read, so each pending setting
            // switches XXHash on for only one decision in each process.
            String xxHashTemp = Utile.GetSharedPreferences(mActivity, "__SDKXXHash_" + mIsGameProcess + "__", "");
            if (xxHashTemp != null && !xxHashTemp.isEmpty()) {
                Utile.SetSharedPreferences(mActivity, "__SDKXXHash_" + mIsGameProcess + "__", "", true);
            }
            // Any stored value other than exactly "1", including empty, turns XXHash off.
            if (xxHashTemp != null && xxHashTemp.contentEquals("1")) {
                mUseXXHash = 1;
            } else {
                mUseXXHash = 0;
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "checkUseXXHash, Throwable: " + e.toString());
            }
        }
        return mUseXXHash == 1;
    }

    /**
     * Reads the seed passed to HashUtils.FileXXHash from the "__SDKXXHashSeed__" preference. A
     * stored "12345" yields 12345L. An empty, missing or non-numeric value leaves the seed at 0,
     * because the NumberFormatException is caught after the cache has already been set.
     */
    public long getXXHashSeed() {
        if (mXXHashSeed != -1) {
            return mXXHashSeed;
        }

        // Setting 0 before parsing means a failed parse caches 0 rather than leaving -1, which
        // would make every call read preferences again. A stored seed of exactly -1 is still
        // re-read on each call.
        mXXHashSeed = 0;
        try {
            String xxHashSeed = Utile.GetSharedPreferences(mActivity, "__SDKXXHashSeed__", "");
            if (xxHashSeed != null && !xxHashSeed.isEmpty()) {
                mXXHashSeed = Long.parseLong(xxHashSeed);
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "getXXHashSeed, Throwable: " + e.toString());
            }
        }
        if (mLoggable) {
            Log.d(TAG, "getXXHashSeed: " + mXXHashSeed);
        }
        return mXXHashSeed;
    }


    /**
     * Copy variant: source files are left in place.
     */
    public CopySOResult copy() {
        return copyOrMove(true);
    }

    public CopySOResult move() {
        return copyOrMove(false);
    }

    /**
     * Prepares the library list, then moves or copies every comlibs and UnityData entry. comlibs
     * entries go to the app libs directory and UnityData entries to a UnityData_NEW mirror. Each
     * comlibs and metadata file is verified on its own thread, and the method blocks until all
     * threads finish. The result carries kOK, or the first error found with a code chosen by file
     * kind and by copy versus move. The three init calls must run before the list is read, because
     * nothing else fills mLibraryInfos.
     */
    public CopySOResult copyOrMove(boolean isCopy) {
        // Order matters: each later scan passes through addLibrary, which overwrites the MD5,
        // XXHash, priority and split flag of an entry with the same name.
        init();
        initSplit();
        initUnityData();
        SDKReportManager.getInstance().reportColdStartApp(mActivity, "Unity-copyOrMove", ColdStartUtile.UNITY_COPTORMOVE, (isCopy ? "Copy" : "Move") + "-initDone");
        CopySOResult result = new CopySOResult();

        // The list is empty when neither manifest exists and the UnityData folder has no files.
        if (mLibraryInfos == null || mLibraryInfos.isEmpty()) {
            result.setError(CopySOResult.eErrorCode.kError_Files_Empty, TAG + ", LibraryInfo list is null or empty");
            return result;
        }
        try {
            // Records which architecture folder this copy used.
            String platformFolderName = getPlatformFolderName();
            Utile.SetSharedPreferences(mActivity, "__LastCopyPlatform__", platformFolderName, true);
            // One 16 KiB buffer is reused for every copy in the loop. Moves pass no buffer.
            byte[] buffer = null;
            if (isCopy) {
                buffer = new byte[1024 * 16];
            }
            long totalFileLength = 0;
            long totalCopyStartTime = System.currentTimeMillis();
            // The hash mode and seed are fixed once here and handed to every VerifyTask, so all
            // files in one run use the same settings.
            boolean useXXHash = checkUseXXHash();
            long xxHashSeed = getXXHashSeed();
            LibraryVerifyManager copyVerifyManager = new LibraryVerifyManager();

            // Destination rules: a comlibs name maps to the libs directory with its trimmed name
            // plus ".so". For example, "comlibs/arm64-v8a/liblogic.bytes" becomes
            // "<libs>/liblogic.so". A UnityData name keeps its relative path under UnityData_NEW,
            // and any other name is skipped.
            for (int i = 0; i < mLibraryInfos.size(); ++i) {
                LibraryInfo libraryInfo = mLibraryInfos.get(i);
                String libraryName = libraryInfo.getName();
                File fromLibraryFile = null;
                File toLibraryFile = null;
                if (libraryName.startsWith("comlibs")) {
                    fromLibraryFile = new File(mPersistentAssetsDataPath + libraryName);
                    toLibraryFile = new File(getApplibFilePath(libraryName));
                } else if (libraryName.startsWith("UnityData")) {
                    fromLibraryFile = new File(mPersistentAssetsDataPath + libraryName);
                    toLibraryFile = new File(mPersistentAssetsDataPath + libraryName.replace("UnityData/", "UnityData_NEW/"));
                } else {
                    continue;
                }

                // copy or move
                String copyErrorMsg = "";
                if (isCopy) {
                    copyErrorMsg = Utile.copyFileWithBuffer(fromLibraryFile, toLibraryFile, buffer);
                } else if (!fromLibraryFile.exists()) {
                    // for retry
                    if (!toLibraryFile.exists()) {
                        // A move whose source is gone but whose destination exists is treated as
                        // already done by an earlier attempt, so a retried move succeeds. Only
                        // when both are missing is it an error.
                        copyErrorMsg = "not exists from path: " + fromLibraryFile.getAbsolutePath() + ", not exists to path: " + toLibraryFile.getAbsolutePath();
                    }
                } else {
                    // Only after a failed copy or move is checked does the loop go on to size and
                    // verification.
                    copyErrorMsg = Utile.moveFile(fromLibraryFile, toLibraryFile);
                }

                // copy or move error
                if (copyErrorMsg != null && !copyErrorMsg.isEmpty()) {
                    // The error code family depends on the name: comlibs gives Logic, a
                    // "-metadata.dat" suffix gives Metadata, and anything else gives File. The
                    // Copy or Move variant of each code matches isCopy.
                    String errorMsg = "copyOrMove, isCopy: " + isCopy + ", libraryName: " + libraryName + ", failed: [" + copyErrorMsg + "]";
                    if (libraryName.startsWith("comlibs")) {
                        result.setError(isCopy ? CopySOResult.eErrorCode.kError_Logic_Copy : CopySOResult.eErrorCode.kError_Logic_Move, errorMsg);
                    } else if (libraryName.endsWith("-metadata.dat")) {
                        result.setError(isCopy ? CopySOResult.eErrorCode.kError_Metadata_Copy : CopySOResult.eErrorCode.kError_Metadata_Move, errorMsg);
                    } else {
                        result.setError(isCopy ? CopySOResult.eErrorCode.kError_File_Copy : CopySOResult.eErrorCode.kError_File_Move, errorMsg);
                    }
                    return result;
                }

                try {
                    // The byte length of the placed liblogic file is kept in preferences.
                    if (libraryName.contains("liblogic")) {
                        Utile.SetSharedPreferences(mActivity, "_LIBLOGIC_LENGTH_", String.valueOf(toLibraryFile.length()), true);
                    }
                    // The file size is stored on the entry and added to totalFileLength below for
                    // the verification report.
                    libraryInfo.setFileSize(toLibraryFile.length());
                } catch (Throwable e) {
                    if (mLoggable) {
                        Log.e(TAG, "copyOrMove, isCopy: " + isCopy + ", libraryName: " + libraryName + ", failed to get file size: " + toLibraryFile.getAbsolutePath());
                    }
                }

                // Only comlibs and metadata files are hashed. Other UnityData files are placed
                // without a check. addTask starts the verification thread immediately, so hashing
                // overlaps with the copying of later files.
                if (libraryName.startsWith("comlibs") || libraryName.endsWith("-metadata.dat")) {
                    copyVerifyManager.addTask(new VerifyTask(libraryInfo, toLibraryFile.getAbsolutePath(), useMD5(), useXXHash, xxHashSeed));
                    totalFileLength += libraryInfo.getFileSize();
                }

                // verify error
                if (copyErrorMsg != null && !copyErrorMsg.isEmpty()) {
                    if (libraryName.startsWith("comlibs")) {
                        result.setError(libraryInfo.getVerifyType() == LibraryInfo.eVerifyType.XXHash ? CopySOResult.eErrorCode.kError_Logic_XXHash : CopySOResult.eErrorCode.kError_Logic_MD5, copyErrorMsg);
                    } else if (libraryName.endsWith("-metadata.dat")) {
                        result.setError(libraryInfo.getVerifyType() == LibraryInfo.eVerifyType.XXHash ? CopySOResult.eErrorCode.kError_Metadata_XXHash : CopySOResult.eErrorCode.kError_Metadata_MD5, copyErrorMsg);
                    } else {
                        result.setError(CopySOResult.eErrorCode.kError, copyErrorMsg);
                    }
                    return result;
                }
            }

            // verify while
            while (true) {
                // The loop has no time limit. It ends only when every task's completed flag is
                // set, which each task's thread does in a finally block.
                if (copyVerifyManager.isCompleted()) {
                    String totalVerifyType = copyVerifyManager.getTotalVerifyType();
                    // Returns the first completed task in list order whose error message is
                    // non-empty.
                    VerifyTask lastVerifyTask = copyVerifyManager.getLastVerifyFailedTask();
                    if (lastVerifyTask != null) {
                        String libraryName = "";
                        LibraryInfo libraryInfo = lastVerifyTask.getLibraryInfo();
                        if (libraryInfo != null) {
                            libraryName = libraryInfo.getName();
                        }

                        String errorMsg = lastVerifyTask.getErrorMsg();
                        if (libraryName.startsWith("comlibs")) {
                            result.setError(libraryInfo.getVerifyType() == LibraryInfo.eVerifyType.XXHash ? CopySOResult.eErrorCode.kError_Logic_XXHash : CopySOResult.eErrorCode.kError_Logic_MD5, errorMsg);
                        } else if (libraryName.endsWith("-metadata.dat")) {
                            result.setError(libraryInfo.getVerifyType() == LibraryInfo.eVerifyType.XXHash ? CopySOResult.eErrorCode.kError_Metadata_XXHash : CopySOResult.eErrorCode.kError_Metadata_MD5, errorMsg);
                        } else {
                            result.setError(CopySOResult.eErrorCode.kError, errorMsg);
                        }
                        return result;
                    }

                    // The elapsed time runs from before the first copy, so it covers both the copy
                    // and the verification.
                    long copyElapsedTime = System.currentTimeMillis() - totalCopyStartTime;
                    SDKReportManager.getInstance().reportColdStartAppVerify(mActivity, "SDKVerify", "", "Total-Multi", totalVerifyType, copyElapsedTime, totalFileLength);
                    break;
                }

                // sleep
                try {
                    // Polls every 5 ms. An interrupt is ignored and the loop continues.
                    Thread.sleep(5);
                } catch (Throwable e) {
                }
            }

            // kOK is set only after every verification task has finished without an error.
            result.setError(CopySOResult.eErrorCode.kOK, "");
        } catch (Throwable e) {
            // Any unexpected throwable, including one from the manifest scans' callers or from
            // file operations, is reported as the generic kError with its text.
            String errorMsg = TAG + ", copyOrMove, isCopy: " + isCopy + ", Throwable: " + e.toString();
            if (mLoggable) {
                Log.e(TAG, errorMsg);
            }
            result.setError(CopySOResult.eErrorCode.kError, errorMsg);
        }

        return result;
    }

    /**
     * Loads the libraries collected by copyOrMove, in descending priority, and returns a status
     * code. 0 means success. -1 means the list is empty, for example when copyOrMove has not run.
     * -3 or -7 means a library is missing in the first or second pass. -5 means a metadata file is
     * missing from UnityData_NEW. -9 means System.loadLibrary failed, and -2 means any other
     * throwable.
     */
    public int loadSplit() {
        int ret = 0;

        if (mLibraryInfos == null || mLibraryInfos.isEmpty()) {
            return -1;
        }

        try {
            // 首先按照优先级排序
            class LibraryInfoComparator implements Comparator<LibraryInfo> {

                @Override
                public int compare(LibraryInfo lhs, LibraryInfo rhs) {
                    int ret = 0;
                    try {
                        Integer priority = lhs.getPriority();
                        Integer priority2 = rhs.getPriority();
                        // rhs is compared with lhs, so the sort is descending: priorities 0, 5, 2
                        // come out as 5, 2, 0. If reading a priority throws, the pair counts as
                        // equal. Collections.sort is stable, so equal priorities keep the order in
                        // which addLibrary appended them.
                        ret = priority2.compareTo(priority);
                    } catch (Throwable e) {
                        if (mLoggable) {
                            Log.e(TAG, "loadSplit, compare, Throwable: " + e.toString());
                        }
                    }
                    return ret;
                }
            }
            // Sorts the shared list in place, so the new order persists for later callers.
            Collections.sort(mLibraryInfos, new LibraryInfoComparator());

            // After the first System.load failure, the remaining comlibs entries are skipped in
            // this pass, but metadata presence checks still run.
            boolean tryLoadLibraryLater = false;

            // 按照优先级加载
            // 先尝试调用System.load()，失败之后再尝试调用System.loadLibrary()
            for (int i = 0; i < mLibraryInfos.size(); ++i) {
                LibraryInfo libraryInfo = mLibraryInfos.get(i);
                String libraryName = libraryInfo.getName();

                // libxxx.so
                if (libraryName.startsWith("comlibs")) {
                    // Skipped here because every comlibs library will be loaded again in the
                    // System.loadLibrary pass below.
                    if (tryLoadLibraryLater) {
                        continue;
                    }
                    String appLibraryPath = getApplibFilePath(libraryName);
                    File appLibraryFile = new File(appLibraryPath);
                    // The file copyOrMove placed must still be in the libs directory. Otherwise
                    // loading stops with -3.
                    if (!appLibraryFile.exists()) {
                        Log.e(TAG, "loadSplit, not exists appLibraryPath: " + appLibraryFile.getAbsolutePath());
                        return -3;
                    }

                    // liblogic不调用System.load()，只记录路径
                    if (libraryName.contains("liblogic")) {
                        if (mLoggable) {
                            Log.d(TAG, "loadSplit, by fake il2cpp, libraryPriority: " + libraryInfo.getPriority() + ", isSplit: " + libraryInfo.isSplit() + ", appLibraryPath: " + appLibraryPath + ", libraryName: " + libraryName + ", libraryMD5: " + libraryInfo.getMD5() + ", libraryXXHash: " + libraryInfo.getXXHash());
                        }
                        try {
                            // liblogic is not loaded here. Only its path is recorded under the key
                            // "liblogic", so isLibraryLoaded reports it.
                            mLoadedLibraries.put("liblogic", appLibraryFile.getAbsolutePath());
                        } catch (Throwable e) {
                            if (mLoggable) {
                                Log.e(TAG, "loadSplit, System.load, put loaded: " + libraryName + ", Throwable: " + e.toString());
                            }
                        }
                    } else {
                        if (mLoggable) {
                            Log.d(TAG, "loadSplit, by System.load, libraryPriority: " + libraryInfo.getPriority() + ", isSplit: " + libraryInfo.isSplit() + ", appLibraryPath: " + appLibraryPath + ", libraryName: " + libraryName + ", libraryMD5: " + libraryInfo.getMD5() + ", libraryXXHash: " + libraryInfo.getXXHash());
                        }
                        try {
                            // System.load takes an absolute path and does not consult the class
                            // loader's search directories.
                            System.load(appLibraryFile.getAbsolutePath());
                            try {
                                String fileName = appLibraryFile.getName();
                                // Key derivation: "libfoo.so" loses "lib" and ".so" to become
                                // "foo", and is stored as "libfoo", the same form trimSOName
                                // produces from "libfoo.so".
                                fileName = fileName.replaceFirst("^lib", "");
                                fileName = fileName.replaceFirst("\\.so$", "");
                                mLoadedLibraries.put("lib" + fileName, appLibraryFile.getAbsolutePath());
                            } catch (Throwable e) {
                                if (mLoggable) {
                                    Log.e(TAG, "loadSplit, System.load, put loaded: " + libraryName + ", Throwable: " + e.toString());
                                }
                            }
                        } catch (Throwable e) {
                            // 加载失败，之后改用System.loadLibrary()重新加载全部库
                            if (mLoggable) {
                                Log.e(TAG, "loadSplit, System.load, Throwable: " + e.toString() + ", try again later...");
                            }
                            // One failed load switches the rest of the run to the
                            // System.loadLibrary pass.
                            tryLoadLibraryLater = true;
                        }
                    }
                } else if (libraryName.contains("-metadata.dat")) {
                    // Metadata entries are not loaded. The pass only checks that copyOrMove placed
                    // them in UnityData_NEW.
                    String unityDataNEWPath = mPersistentAssetsDataPath + libraryName.replace("UnityData/", "UnityData_NEW/");
                    File unityDataNEWFile = new File(unityDataNEWPath);
                    if (!unityDataNEWFile.exists()) {
                        Log.e(TAG, "loadSplit, not exists unityDataNEWPath: " + unityDataNEWFile.getAbsolutePath());
                        ret = -5;
                        return ret;
                    }
                }
            }

            // 反射加载
            if (!tryLoadLibraryLater) {
                // Returning here skips the reflection path when every System.load succeeded.
                return ret;
            }

            // This pass has no liblogic exception, so liblogic is loaded here too. It reloads
            // every comlibs library in priority order, including any that System.load already
            // loaded. A throw from fixSystemLibraryLoader also lands in the -9 branch.
            try {
                // 挂载代码路径
                fixSystemLibraryLoader();

                // 尝试调用System.loadLibrary()
                for (int i = 0; i < mLibraryInfos.size(); ++i) {
                    // Only comlibs entries are loaded. Metadata and other data entries were
                    // already checked or do not apply.
                    LibraryInfo libraryInfo = mLibraryInfos.get(i);
                    String libraryName = libraryInfo.getName();
                    if (!libraryName.startsWith("comlibs")) {
                        continue;
                    }

                    String appLibraryPath = getApplibFilePath(libraryName);
                    File appLibraryFile = new File(appLibraryPath);
                    if (!appLibraryFile.exists()) {
                        Log.e(TAG, "loadSplit, not exists appLibraryPath: " + appLibraryFile.getAbsolutePath());
                        ret = -7;
                        return ret;
                    }

                    String fileName = appLibraryFile.getName();
                    fileName = fileName.replaceFirst("^lib", "");
                    fileName = fileName.replaceFirst("\\.so$", "");

                    if (mLoggable) {
                        Log.d(TAG, "loadSplit, by System.loadLibrary(" + fileName + "), libraryPriority: " + libraryInfo.getPriority() + ", appLibraryPath: " + appLibraryPath + ", libraryName: " + libraryName + ", libraryMD5: " + libraryInfo.getMD5());
                    }
                    // System.loadLibrary("foo") looks for "libfoo.so" in the class loader's native
                    // directories, which after fixSystemLibraryLoader end with the app libs
                    // directory.
                    System.loadLibrary(fileName);
                    try {
                        mLoadedLibraries.put("lib" + fileName, appLibraryFile.getAbsolutePath());
                    } catch (Throwable e) {
                        if (mLoggable) {
                            Log.e(TAG, "loadSplit, System.loadLibrary, put loaded: " + libraryName + ", Throwable: " + e.toString());
                        }
                    }
                }
            } catch (Throwable e) {
                if (mLoggable) {
                    Log.e(TAG, "loadSplit, System.loadLibrary, Throwable: " + e.toString());
                }
                // The first failure stops the pass. Libraries later in priority order are not
                // attempted.
                ret = -9;
                return ret;
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "loadSplit, Throwable: " + e.toString());
            }
            ret = -2;
        }
        return ret;
    }

    public boolean copyDynamicLibrary(String name) {
        return copyOrMoveDynamicLibrary(name, true);
    }

    public boolean moveDynamicLibrary(String name) {
        return copyOrMoveDynamicLibrary(name, false);
    }

    /**
     * Places one library in the libs directory from "<persistent>comlibs/<arch>/<name>.bytes". For
     * example, "libfoo.so" on arm64 comes from "<persistent>comlibs/arm64-v8a/libfoo.bytes" and
     * goes to "<libs>/libfoo.so". There are at most two attempts: if the first fails, the same
     * relative path is extracted from the APK assets into the persistent directory and the copy or
     * move is tried once more. Returns true as soon as one attempt reports no error.
     */
    public boolean copyOrMoveDynamicLibrary(String name, boolean isCopy) {
        boolean isSucc = false;
        String errorMsg = "";
        try {
            // The destination is computed once, but the source File is rebuilt on each attempt so
            // the second attempt sees a file that asset extraction has just written.
            File toLibraryFile = new File(getApplibFilePath(name));
            String fromLibraryPath = getDynamicFilePath(name);
            // Two iterations only. The asset fallback runs between them, and the second failure
            // only logs.
            for (int i = 0; i < 2; i++) {
                //copy
                File fromLibraryFile = new File(fromLibraryPath);
                if (isCopy) {
                    errorMsg = Utile.copyFileWithBuffer(fromLibraryFile, toLibraryFile, null);
                } else if (!fromLibraryFile.exists()) {
                    if (!toLibraryFile.exists()) {
                        // As in copyOrMove, a missing source with an existing destination counts
                        // as a completed earlier move, and errorMsg is reset to empty.
                        errorMsg = "not exists from path: " + fromLibraryFile.getAbsolutePath() + ", not exists to path: " + toLibraryFile.getAbsolutePath();
                    } else {
                        errorMsg = "";
                    }
                } else {
                    errorMsg = Utile.moveFile(fromLibraryFile, toLibraryFile);
                }

                if (errorMsg == null || errorMsg.isEmpty()) {
                    if (mLoggable) {
                        Log.d(TAG, "copyOrMoveDynamicLibrary, name: " + name + ", " + (isCopy ? "copy" : "move") + " from dynamic succeeded, FROM: " + fromLibraryPath + ", TO: " + toLibraryFile.getAbsolutePath());
                    }
                    isSucc = true;
                    break;
                }

                // The asset fallback runs only after the first failure.
                if (i == 0) {
                    // if copy from dynamic, not exists. copy from assets
                    File fromDir = new File(getDynamicDirectory());
                    if (!fromDir.exists()) {
                        // The dynamic directory is created first so asset extraction has a parent
                        // folder to write into.
                        fromDir.mkdirs();
                    }
                    String libraryName = getDynamicFileRelativePath(name);
                    // The asset path and the target relative path are the same string, so the
                    // extracted file lands exactly where getDynamicFilePath points. The boolean
                    // result is only logged; the second attempt runs either way.
                    boolean ret = Utils.CopyAsset(mActivity.getAssets(), libraryName, mPersistentAssetsDataPath, libraryName);
                    if (ret) {
                        if (mLoggable) {
                            Log.d(TAG, "copyOrMoveDynamicLibrary, name: " + name + ", copy from assets succeeded, libraryName: " + libraryName + ", TO: " + mPersistentAssetsDataPath);
                        }
                    } else {
                        if (mLoggable) {
                            Log.w(TAG, "copyOrMoveDynamicLibrary, name: " + name + ", copy from assets failed, libraryName: " + libraryName + ", TO: " + mPersistentAssetsDataPath);
                        }
                    }
                } else {
                    if (mLoggable) {
                        Log.w(TAG, "copyOrMoveDynamicLibrary, name: " + name + ", copy from others not implemented");
                    }
                }
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "copyOrMoveDynamicLibrary, name: " + name + ", " + (isCopy ? "copy" : "move") + ", Throwable: " + e.toString());
            }
        }
        if (!isSucc && mLoggable) {
            Log.w(TAG, "copyOrMoveDynamicLibrary, name: " + name + ", " + (isCopy ? "copy" : "move") + ", from dynamic failed: " + errorMsg);
        }
        return isSucc;
    }

    /**
     * Loads one library already placed in the libs directory. System.load is tried first. On
     * failure, the libs directory is appended to the class loader's native search path and
     * System.loadLibrary is tried. Returns false if the file is missing or both attempts fail, and
     * records the path in mLoadedLibraries on success.
     */
    public boolean loadDynamicLibrary(String name) {
        boolean isSucc = false;
        File appLibraryFile;
        try {
            String appLibraryPath = getApplibFilePath(name);
            appLibraryFile = new File(appLibraryPath);
            // Uses IsFileExists, which also tries the absolute form and a read-permission probe
            // before declaring the file missing.
            if (!IsFileExists(appLibraryFile.getAbsolutePath())) {
                if (mLoggable) {
                    Log.w(TAG, "loadDynamicLibrary, name: " + name + ", failed, not exists appLibraryPath: " + appLibraryFile.getAbsolutePath());
                }
                return isSucc;
            }

            boolean tryLoadLibraryLater = false;
            // Base name for System.loadLibrary and the map key, e.g. "libfoo.so" becomes "foo".
            String fileName = appLibraryFile.getName();
            fileName = fileName.replaceFirst("^lib", "");
            fileName = fileName.replaceFirst("\\.so$", "");
            try {
                System.load(appLibraryFile.getAbsolutePath());
                try {
                    mLoadedLibraries.put("lib" + fileName, appLibraryFile.getAbsolutePath());
                } catch (Throwable e) {
                    if (mLoggable) {
                        Log.e(TAG, "loadDynamicLibrary, System.load, put loaded: lib" + fileName + ", Throwable: " + e.toString());
                    }
                }
                isSucc = true;
                if (mLoggable) {
                    Log.d(TAG, "loadDynamicLibrary, name: " + name + ", by System.load, appLibraryPath: " + appLibraryFile.getAbsolutePath());
                }
            } catch (Throwable e) {
                if (mLoggable) {
                    Log.w(TAG, "loadDynamicLibrary, name: " + name + ", by System.load, Throwable: " + e.toString() + ", try again...");
                }
                tryLoadLibraryLater = true;
            }

            if (!tryLoadLibraryLater) {
                return isSucc;
            }

            // Reset so that the result reflects only the fallback attempt.
            isSucc = false;

            try {
                // 挂载代码路径
                fixSystemLibraryLoader();

                // Only reached after System.load threw. Success here marks the library loaded
                // under the same "lib"-prefixed key.
                System.loadLibrary(fileName);
                try {
                    mLoadedLibraries.put("lib" + fileName, appLibraryFile.getAbsolutePath());
                } catch (Throwable e) {
                    if (mLoggable) {
                        Log.e(TAG, "loadDynamicLibrary, System.loadLibrary, put loaded: lib" + fileName + ", Throwable: " + e.toString());
                    }
                }
                isSucc = true;
                if (mLoggable) {
                    Log.d(TAG, "loadDynamicLibrary, name: " + name + ", by System.loadLibrary(" + fileName + "), appLibraryPath: " + appLibraryFile.getAbsolutePath());
                }
            } catch (Throwable e) {
                if (mLoggable) {
                    Log.e(TAG, "loadDynamicLibrary, name: " + name + ", by System.loadLibrary(" + fileName + "), Throwable: " + e.toString());
                }
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "loadDynamicLibrary, name: " + name + ", Throwable: " + e.toString());
            }
        }
        if (!isSucc) {
            if (mLoggable) {
                Log.w(TAG, "loadDynamicLibrary, name: " + name + ", from dynamic failed");
            }
        }
        return isSucc;
    }

    /**
     * Looks up the trimmed name in mLoadedLibraries. Keys keep the "lib" prefix, so "libfoo.so",
     * "libfoo" and "comlibs/<arch>/libfoo.bytes" all match a loaded libfoo, but "foo" does not.
     */
    public boolean isLibraryLoaded(String libraryName) {
        try {
            // Strips the current platform's comlibs prefix and a ".so" or ".bytes" suffix so that
            // paths and file names map to the same key.
            String trimmedName = trimSOName(libraryName);
            String loadedPath = mLoadedLibraries.get(trimmedName);
            if (loadedPath != null && !loadedPath.isEmpty()) {
                return true;
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "isLibraryLoaded, name: " + libraryName + ", Throwable: " + e.toString());
            }
        }
        return false;
    }

    /**
     * Returns 1 for x86, 2 for armv7, 3 for arm64 and 0 for unknown. A value given to
     * setCPUArchitecture wins. Otherwise the code is derived from the app's nativeLibraryDir on
     * every call without caching. A null activity raises an exception that is caught, reported and
     * answered with 0.
     */
    public int getCPUArchitecture() {
        if (mCPUArchitecture == CPUArchitecture.ARCH_X86) {
            return 1;
        }
        if (mCPUArchitecture == CPUArchitecture.ARCH_ARMV7) {
            return 2;
        }
        if (mCPUArchitecture == CPUArchitecture.ARCH_ARMV64) {
            return 3;
        }
        int ret = 0;
        try {
            Context context = mActivity.getApplicationContext();
            ApplicationInfo info = context.getApplicationInfo();
            if (info == null) {
                return 0;
            }

            String nativeLibraryDir = info.nativeLibraryDir;
            String lowerNativeLibraryDir = nativeLibraryDir.toLowerCase();
            // "x86" is tested first, so an "x86_64" directory also yields 1. "arm64" must come
            // before "arm", because "arm64" also contains "arm".
            if (lowerNativeLibraryDir.contains("x86")) {
                ret = 1;
            } else if (lowerNativeLibraryDir.contains("arm64")) {
                ret = 3;
            } else if (lowerNativeLibraryDir.contains("arm")) {
                ret = 2;
            } else {
                ret = 0;
                Log.w(TAG, "getCPUArchitecture, failed from nativeLibraryDir: " + nativeLibraryDir);
            }
        } catch (Throwable e) {
            // Errors here are logged unconditionally and sent through SDKReportClientBridge, not
            // gated by mLoggable.
            String errorMsg = "getCPUArchitecture, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return ret;
    }

    /**
     * Accepts only the codes 1, 2 and 3 and returns false for anything else, leaving the previous
     * setting unchanged.
     */
    public boolean setCPUArchitecture(int cpuArchitecture) {
        if (cpuArchitecture == 1) {
            Log.d(TAG, "setCPUArchitecture: x86");
            mCPUArchitecture = CPUArchitecture.ARCH_X86;
            return true;
        } else if (cpuArchitecture == 2) {
            Log.d(TAG, "setCPUArchitecture: armv7");
            mCPUArchitecture = CPUArchitecture.ARCH_ARMV7;
            return true;
        } else if (cpuArchitecture == 3) {
            Log.d(TAG, "setCPUArchitecture: armv64");
            mCPUArchitecture = CPUArchitecture.ARCH_ARMV64;
            return true;
        }
        Log.e(TAG, "setCPUArchitecture: " + cpuArchitecture);
        return false;
    }

    /**
     * Builds "<persistent>comlibs/<arch>/<trimmed>.bytes". For example, "libfoo.so" with code 3
     * becomes "<persistent>comlibs/arm64-v8a/libfoo.bytes". The folder name carries both slashes,
     * so no extra separator is added.
     */
    public String getDynamicFilePath(String name) {
        String ret = "";
        try {
            String platformFolderName = getPlatformFolderName();
            name = trimSOName(name);
            ret = mPersistentAssetsDataPath + "comlibs" + platformFolderName + name + ".bytes";
        } catch (Throwable e) {
            String errorMsg = "getDynamicFilePath, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return ret != null ? ret : "";
    }

    /**
     * Same layout as getDynamicFilePath without the persistent prefix. This is the path used both
     * inside the APK assets and below the persistent directory.
     */
    public String getDynamicFileRelativePath(String name) {
        String ret = "";
        try {
            String platformFolderName = getPlatformFolderName();
            String libraryName = trimSOName(name);
            ret = "comlibs" + platformFolderName + libraryName + ".bytes";
        } catch (Throwable e) {
            String errorMsg = "getDynamicFileRelativePath, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return ret != null ? ret : "";
    }

    /**
     * Caches "<persistent>comlibs/<arch>/" on first use, so the architecture and persistent path
     * in effect at that moment are fixed for the process.
     */
    public String getDynamicDirectory() {
        if (mDynamicDir != null && !mDynamicDir.isEmpty()) {
            return mDynamicDir;
        }
        String ret = "";
        try {
            String platformFolderName = getPlatformFolderName();
            ret = mPersistentAssetsDataPath + "comlibs" + platformFolderName;
        } catch (Throwable e) {
            String errorMsg = "getDynamicDirectory, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }

        // The trailing slash is guaranteed. If the try block failed, the cached value is just "/".
        if (!ret.endsWith("/")) {
            ret += "/";
        }

        if (mLoggable) {
            Log.d(TAG, "getDynamicDirectory: " + ret);
        }
        mDynamicDir = ret;
        return ret;
    }

    /**
     * Maps the architecture code to a folder written with leading and trailing slashes, e.g. 3
     * gives "/arm64-v8a/". Unknown (0) falls back to the armv7 folder.
     */
    public String getPlatformFolderName() {
        String platformFolderName = "";
        int arch = getCPUArchitecture();
        if (arch == 1) {
            platformFolderName = "/x86/";
        } else if (arch == 2) {
            platformFolderName = "/armeabi-v7a/";
        } else if (arch == 3) {
            platformFolderName = "/arm64-v8a/";
        } else {
            platformFolderName = "/armeabi-v7a/";
        }
        return platformFolderName;
    }

    /**
     * Reduces a manifest path or file name to a bare library name. For example,
     * "comlibs/arm64-v8a/liblogic.bytes" becomes "liblogic" on an arm64 device. Only the current
     * platform's prefix is removed, so "comlibs/x86/libfoo.so" on arm64 becomes
     * "comlibs/x86/libfoo". A null name throws inside the try block, is reported, and yields "".
     */
    public String trimSOName(String name) {
        try {
            if (name.startsWith("comlibs")) {
                String platformFolderName = getPlatformFolderName();
                name = name.replace("comlibs" + platformFolderName, "");
            }

            // String.replace removes every occurrence of the suffix text, not only the last one.
            // Only one of the two suffixes is handled per call.
            if (name.endsWith(".so")) {
                name = name.replace(".so", "");
            } else if (name.endsWith(".bytes")) {
                name = name.replace(".bytes", "");
            }
        } catch (Throwable e) {
            String errorMsg = "trimSOName, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return name != null ? name : "";
    }

    /**
     * Builds "<libs>/<trimmed>.so", e.g. "comlibs/arm64-v8a/liblogic.bytes" becomes
     * "<libs>/liblogic.so".
     */
    public String getApplibFilePath(String name) {
        String ret = "";
        try {
            name = trimSOName(name);
            ret = getApplibDirectory() + name + ".so";
        } catch (Throwable e) {
            String errorMsg = "getApplibFilePath, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return ret != null ? ret : "";
    }

    /**
     * Returns the app-private "libs" directory with a trailing slash and caches it. Context.getDir
     * creates the directory when needed. The mkdir calls and the "lib" fallback are extra guards
     * if it still does not exist. On an exception the cached value becomes "/", which every later
     * applib path then uses.
     */
    public String getApplibDirectory() {
        if (mApplibDir != null && !mApplibDir.isEmpty()) {
            return mApplibDir;
        }
        String ret = "";
        try {
            ret = mActivity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
            File appLibraryDir = new File(ret);
            if (!appLibraryDir.exists()) {
                boolean isOk = appLibraryDir.mkdir();
                if (!isOk) {
                    ret = mActivity.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
                    appLibraryDir = new File(ret);
                    if (!appLibraryDir.exists()) {
                        isOk = appLibraryDir.mkdir();
                        if (!isOk) {
                            Log.e(TAG, "getApplibDirectory, can not get dir");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getApplibDirectory, Throwable: " + e.toString());
        }

        // Callers append file names directly, so the trailing slash is required.
        if (!ret.endsWith("/")) {
            ret += "/";
        }

        if (mLoggable) {
            Log.d(TAG, "getApplibDirectory: " + ret);
        }
        mApplibDir = ret;
        return ret;
    }

    /**
     * Calls the reflective ReadBuildid hook with the library path while the file still exists,
     * then deletes the file, then calls SetBuildid. A failed deletion is reported but does not
     * stop SetBuildid.
     */
    public void deleteApplibAfterLoaded(String name) {
        try {
            String applibPath = getApplibFilePath(name);
            // Must run before the delete below, because it is handed the path of the file about to
            // be removed.
            ReadBuildid4GPM(name, applibPath);
            try {
                File file = new File(applibPath);
                if (file.exists()) {
                    boolean ret = file.delete();
                    if (!ret) {
                        String errorMsg = "deleteApplibAfterLoaded, delete, failed: " + applibPath;
                        Log.e(TAG, errorMsg);
                        SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                    } else {
                        if (mLoggable) {
                            Log.d(TAG, "deleteApplibAfterLoaded: " + name);
                        }
                    }
                }
            } catch (Throwable e) {
                String errorMsg = "deleteApplibAfterLoaded, delete, Throwable: " + e.toString();
                Log.e(TAG, errorMsg);
                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
            }
            SetBuildid4GPM();
        } catch (Throwable e) {
            String errorMsg = "deleteApplibAfterLoaded, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
    }

    /**
     * Empties the libs directory: first its "comlibs/" subfolder through Utile.tryDeleteDirectory,
     * then each file that Utile.walkDirectory reports under the libs root. The tag only labels log
     * and report messages, and null is shown as "null".
     */
    public void cleanupAllApplibs(String tag) {
        if (tag == null) {
            tag = "null";
        }

        try {
            String path = getApplibDirectory();
            // The libs path already ends with "/", so this forms "<libs>/comlibs/".
            Utile.tryDeleteDirectory(tag, path + "comlibs/");
            final String fTAG = tag;
            // Each reported file is deleted on its own, so one failure is reported and the walk
            // moves on to the next file.
            Utile.walkDirectory(path, new Utile.WalkDirectoryCallback() {
                @Override
                public void forEach(String filePath) {
                    try {
                        File file = new File(filePath);
                        if (file.exists()) {
                            boolean ret = file.delete();
                            if (!ret) {
                                String errorMsg = "cleanupAllApplibs, tag: " + fTAG + ", delete failed, filePath: " + filePath;
                                Log.e(TAG, errorMsg);
                                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                            } else {
                                if (mLoggable) {
                                    Log.d(TAG, "cleanupAllApplibs, tag: " + fTAG + ", delete succeeded, filePath: " + filePath);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        String errorMsg = "cleanupAllApplibs, tag: " + fTAG + ", delete, Throwable: " + e.toString();
                        Log.e(TAG, errorMsg);
                        SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                    }
                }
            });
        } catch (Throwable e) {
            String errorMsg = "cleanupAllApplibs, tag: " + tag + ", Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
    }

    /**
     * Deletes up to 15 files directly under the persistent directory: each of the five names with
     * no suffix, ".patch" and ".patch_rename", e.g. "liblogic.bytes.patch". The reason is used
     * only in the log line.
     */
    public void tryToDeletePatches(String reason) {
        if (reason == null) {
            reason = "";
        }
        if (mLoggable) {
            Log.d(TAG, "tryToDeletePatches, tag: " + reason + ", ...");
        }
        try {
            String[] names = {
                    "global-metadata.dat",
                    "liblogic.bytes",
                    "logic.unity3d",
                    "ArtResource.unity3d",
                    "Document.unity3d"
            };
            String[] exts = {
                    "",
                    ".patch",
                    ".patch_rename"
            };
            // Each candidate has its own try, so one failing delete does not stop the others.
            for (String name : names) {
                for (String ext : exts) {
                    try {
                        File patchFile = new File(mPersistentAssetsDataPath, name + ext);
                        if (patchFile.exists()) {
                            if (mLoggable) {
                                Log.w(TAG, "tryToDeletePatches, delete patch: " + patchFile.getAbsolutePath());
                            }
                            // The delete result is ignored, so a file that could not be removed is
                            // not reported.
                            patchFile.delete();
                        }
                    } catch (Throwable e) {
                        if (mLoggable) {
                            Log.e(TAG, "tryToDeletePatches, delete, Throwable: " + e.toString());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "tryToDeletePatches, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Probes a path in three steps: exists() on the path as given, exists() on its absolute form,
     * and canRead() on the absolute form. It returns true at the first probe that passes. A pass
     * on the second or third probe is also sent through SDKReportClientBridge, so those cases show
     * up in reports even when logging is off.
     */
    public static boolean IsFileExists(String filePath) {
        boolean isFileExists = false;
        try {
            File file = new File(filePath);
            try {
                if (file.exists()) {
                    isFileExists = true;
                    String msg = "IsFileExists, exists1: " + filePath;
                    if (mLoggable) {
                        Log.d(TAG, msg);
                    }
                    return isFileExists;
                }
            } catch (Throwable e) {
                String errorMsg = "IsFileExists, exists1, Throwable: " + e.toString();
                Log.e(TAG, errorMsg);
                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
            }

            try {
                // getAbsoluteFile resolves a relative path against the process working directory.
                // An absolute path repeats the first check unchanged.
                file = file.getAbsoluteFile();
                if (file.exists()) {
                    isFileExists = true;
                    String msg = "IsFileExists, exists2: " + filePath;
                    if (mLoggable) {
                        Log.d(TAG, msg);
                    }
                    SDKReportClientBridge.SendError(TAG + ", " + msg);
                    return isFileExists;
                }
            } catch (Throwable e) {
                String errorMsg = "IsFileExists, exists2, Throwable: " + e.toString();
                Log.e(TAG, errorMsg);
                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
            }

            try {
                file = file.getAbsoluteFile();
                if (file.canRead()) {
                    isFileExists = true;
                    String msg = "IsFileExists, canRead: " + filePath;
                    if (mLoggable) {
                        Log.d(TAG, msg);
                    }
                    SDKReportClientBridge.SendError(TAG + ", " + msg);
                    return isFileExists;
                }
            } catch (Throwable e) {
                String errorMsg = "IsFileExists, canRead, Throwable: " + e.toString();
                Log.e(TAG, errorMsg);
                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
            }

            if (mLoggable) {
                Log.w(TAG, "IsFileExists, not exists: " + filePath);
            }
        } catch (Throwable e) {
            String errorMsg = "IsFileExists, Throwable: " + e.toString();
            Log.e(TAG, errorMsg);
            SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
        }
        return isFileExists;
    }

    /**
     * Looks up the class "com.muf.sdk.gsdk.crash.GPM" by name and invokes its static
     * ReadBuildid(String, String) with the library name and path. Empty arguments skip the call. A
     * missing class, a missing method or a throw from the method is swallowed and only logged when
     * mLoggable is set.
     */
    public static void ReadBuildid4GPM(String name, String path) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) {
            return;
        }
        try {
            Class<?> gpmClass = Class.forName("com.muf.sdk.gsdk.crash.GPM");
            Method m = gpmClass.getDeclaredMethod("ReadBuildid", String.class, String.class);
            m.setAccessible(true);
            // The null receiver works because the target is a static method.
            m.invoke(null, name, path);
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "ReadBuildid4GPM, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Same reflective lookup as ReadBuildid4GPM, invoking the no-argument static SetBuildid. Every
     * failure is swallowed.
     */
    public static void SetBuildid4GPM() {
        try {
            Class<?> gpmClass = Class.forName("com.muf.sdk.gsdk.crash.GPM");
            Method m = gpmClass.getDeclaredMethod("SetBuildid");
            m.setAccessible(true);
            m.invoke(null);
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "SetBuildid4GPM, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Merges one entry into mLibraryInfos by case-insensitive name. A new name is appended. An
     * existing one has its MD5, XXHash, priority and split flag replaced, while its stored name,
     * file size and verify type are kept. Null info or an empty name is logged and ignored. The
     * from label appears only in those logs.
     */
    private void addLibrary(String from, LibraryInfo libraryInfo) {
        if (from == null) {
            from = "null";
        }

        if (libraryInfo == null) {
            Log.e(TAG, "addLibrary, from: " + from + ", libraryInfo is null");
            return;
        }

        String libraryName = libraryInfo.getName();
        if (libraryName == null || libraryName.isEmpty()) {
            Log.e(TAG, "addLibrary, from: " + from + ", libraryName is null or empty");
            return;
        }
        LibraryInfo existInfo = null;
        if (mLibraryInfos != null) {
            for (int i = 0; i < mLibraryInfos.size(); ++i) {
                LibraryInfo tempInfo = mLibraryInfos.get(i);
                // Names such as "UnityData/A.bytes" and "unitydata/a.bytes" count as the same
                // entry.
                if (tempInfo.getName().equalsIgnoreCase(libraryName)) {
                    existInfo = tempInfo;
                    break;
                }
            }
        } else {
            mLibraryInfos = new ArrayList<>();
        }

        // add library info or update library info
        if (existInfo != null) {
            // Empty hashes from a later source also overwrite earlier ones, because the values are
            // copied without checks.
            existInfo.setMD5(libraryInfo.getMD5());
            existInfo.setXXHash(libraryInfo.getXXHash());
            existInfo.setPriority(libraryInfo.getPriority());
            existInfo.setSplit(libraryInfo.isSplit());
        } else {
            // Append order decides the final order among equal priorities after the stable sort in
            // loadSplit.
            mLibraryInfos.add(libraryInfo);
        }
    }

    /**
     * Reads "Document/android/BinaryPatchMD5.xml" under the persistent path and adds one entry per
     * usable item tag with priority 0 and split false. comlibs items are kept only when they are
     * this platform's liblogic.bytes. Metadata items are kept only for global-metadata.dat. All
     * other items are kept. Each kept item needs an md5 or an xxhash attribute. A missing file
     * only logs.
     */
    private void init() {
        if (mIsInit) {
            return;
        }
        // Set first, so a parse error part way through leaves the entries read so far and is not
        // retried.
        mIsInit = true;
        InputStream inputStream = null;
        try {
            // from xml file
            File file = new File(mPersistentAssetsDataPath, "Document/android/BinaryPatchMD5.xml");
            // A missing manifest is not an error. The list then depends on initSplit and
            // initUnityData.
            if (file.exists()) {
                // The shared instance is this object, so this is the same platform folder that the
                // other path helpers use.
                String platformFolderName = DynamicSOLoader.getInstance().getPlatformFolderName();
                inputStream = new FileInputStream(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            // The root element carries nothing and is skipped.
                            if (name.equals("root")) {
                                break;
                            } else if (name.equals("item")) {
                                // get library info
                                String libraryName = parser.getAttributeValue(null, "name");
                                // An item without a name is skipped and parsing continues with the
                                // next event.
                                if (libraryName == null || libraryName.isEmpty()) {
                                    Log.e(TAG, "init, libraryName: null or empty");
                                    break;
                                }

                                // filter metadata file
                                boolean isFilesLock = false;
                                // Example: on arm64 this is true only for names containing
                                // "/arm64-v8a/liblogic.bytes".
                                if (libraryName.startsWith("comlibs")) {
                                    isFilesLock = libraryName.contains(platformFolderName + "liblogic" + ".bytes");
                                } else if (libraryName.endsWith("-metadata.dat")) {
                                    // Among metadata files, only the one ending in
                                    // global-metadata.dat is kept.
                                    if (libraryName.endsWith("global-metadata.dat")) {
                                        isFilesLock = true;
                                        // A bare metadata file name is placed under
                                        // "UnityData/Managed/Metadata/", the same relative form
                                        // initUnityData and copyOrMove use.
                                        if (!libraryName.startsWith("UnityData")) {
                                            libraryName = "UnityData/Managed/Metadata/" + libraryName;
                                        }
                                    }
                                } else {
                                    // Names that are neither comlibs nor metadata are always kept.
                                    isFilesLock = true;
                                }

                                if (isFilesLock) {
                                    String libraryMD5 = parser.getAttributeValue(null, "md5");
                                    String libraryXXHash = parser.getAttributeValue(null, "xxhash");
                                    // An item with neither digest is dropped, because
                                    // verifyLibrary would have nothing to compare against.
                                    if ((libraryMD5 == null || libraryMD5.isEmpty()) && (libraryXXHash == null || libraryXXHash.isEmpty())) {
                                        Log.e(TAG, "init, read library info failed, libraryName: " + libraryName);
                                        break;
                                    }

                                    // Entries from this manifest get priority 0 and split false,
                                    // so loadSplit orders them after any split library with a
                                    // positive priority.
                                    LibraryInfo libraryInfo = new LibraryInfo(libraryName, libraryMD5, libraryXXHash, 0, false);

                                    addLibrary("init", libraryInfo);
                                }
                                break;
                            } else {
                                break;
                            }
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    // Every branch of the switch ends in break, so the parser always advances
                    // here.
                    event = parser.next();
                }
            } else {
                if (mLoggable) {
                    Log.w(TAG, "init, not exists xml: " + file.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        } finally {
            // The stream is closed whether parsing succeeded, failed or never started.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    Log.e(TAG, "init, close, Throwable: " + e.toString());
                }
            }
        }
    }

    /**
     * Reads "Document/android/SplitLibMD5.xml" and adds split entries that carry a priority.
     * comlibs items for another architecture are dropped. Every "-metadata.dat" item is kept and
     * given the UnityData prefix when it lacks one. Because this runs after init, a shared name
     * takes this manifest's hashes, priority and split flag.
     */
    private void initSplit() {
        if (mIsInitSplit) {
            return;
        }
        // Like init, the flag is set before parsing, so the scan is attempted once per process.
        mIsInitSplit = true;
        InputStream inputStream = null;
        try {
            // from xml file
            File file = new File(mPersistentAssetsDataPath, "Document/android/SplitLibMD5.xml");
            // The platform folder is needed to filter comlibs items down to the running
            // architecture.
            if (file.exists()) {
                String platformFolderName = DynamicSOLoader.getInstance().getPlatformFolderName();
                inputStream = new FileInputStream(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            // Uses contentEquals where init uses equals. Both give an exact,
                            // case-sensitive match.
                            if (name.contentEquals("SOInformation")) {
                                break;
                            } else if (name.contentEquals("item")) {
                                String libraryName = parser.getAttributeValue(null, "name");

                                if (libraryName == null || libraryName.isEmpty()) {
                                    Log.e(TAG, "initSplit, libraryName: null or empty");
                                    break;
                                }

                                // 只保留和当前平台相符合的so
                                boolean isAllow = true;
                                // Keeps only libraries built for the running architecture, e.g. on
                                // arm64 only names containing "/arm64-v8a/".
                                if (libraryName.startsWith("comlibs")) {
                                    if (!libraryName.contains(platformFolderName)) {
                                        isAllow = false;
                                    }
                                } else if (libraryName.endsWith("-metadata.dat")) {
                                    // A bare metadata name is mapped under
                                    // "UnityData/Managed/Metadata/" as in init.
                                    if (!libraryName.startsWith("UnityData")) {
                                        libraryName = "UnityData/Managed/Metadata/" + libraryName;
                                    }
                                }

                                if (!isAllow) {
                                    break;
                                }

                                String libraryMD5 = parser.getAttributeValue(null, "md5");
                                String libraryXXHash = parser.getAttributeValue(null, "xxhash");
                                String libraryPriority = parser.getAttributeValue(null, "priority");
                                // An entry is skipped when it has no MD5 and also lacks either an
                                // XXHash or a priority.
                                if ((libraryMD5 == null || libraryMD5.isEmpty()) && (libraryXXHash == null || libraryXXHash.isEmpty() || libraryPriority == null || libraryPriority.isEmpty())) {
                                    Log.e(TAG, "initSplit, read library info failed, libraryName: " + libraryName);
                                    break;
                                }

                                // A missing or non-numeric priority makes Integer.parseInt throw.
                                // The outer catch then ends the whole scan, and entries added
                                // before this item remain.
                                LibraryInfo libraryInfo = new LibraryInfo(libraryName, libraryMD5, libraryXXHash, Integer.parseInt(libraryPriority), true);
                                addLibrary("initSplit", libraryInfo);
                            } else {
                                break;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = parser.next();
                }
            } else {
                if (mLoggable) {
                    Log.w(TAG, "initSplit, not exists xml: " + file.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "initSplit, Throwable: " + e.toString());
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    Log.e(TAG, "initSplit, close, Throwable: " + e.toString());
                }
            }
        }
    }

    /**
     * Adds every file found under "<persistent>UnityData/", except metadata, as an entry with
     * empty hashes, priority 0 and split false. copyOrMove will then move or copy these files into
     * UnityData_NEW without hashing them.
     */
    private void initUnityData() {
        if (mIsInitUnityData) {
            return;
        }
        mIsInitUnityData = true;
        try {
            // The relies on mPersistentAssetsDataPath ending with a separator, or this path would
            // be joined without one.
            String unityDataPath = mPersistentAssetsDataPath + "UnityData/";
            List<File> unityDataFileList = getAllFiles(unityDataPath);
            if (unityDataFileList != null) {
                for (int i = 0; i < unityDataFileList.size(); ++i) {
                    File unityDataFile = unityDataFileList.get(i);
                    String absolutePath = unityDataFile.getAbsolutePath();
                    // Rebuilds the relative name, e.g. "<persistent>UnityData/Managed/foo" becomes
                    // "UnityData/Managed/foo". This works only when the absolute path starts with
                    // the persistent path string exactly.
                    String libraryName = absolutePath.replace(mPersistentAssetsDataPath, "");

                    // Metadata files are skipped because the manifests already supply them along
                    // with their digests.
                    if (libraryName.endsWith("-metadata.dat")) {
                        continue;
                    }

                    // Existing entries with the same name get empty hashes and priority 0 from
                    // this call, because addLibrary overwrites those fields.
                    LibraryInfo libraryInfo = new LibraryInfo(libraryName, "", "", 0, false);
                    addLibrary("initUnityData", libraryInfo);
                }
            }
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, "initUnityData, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Recursively collects regular files under rootPath. An empty or null root, or a missing path,
     * gives an empty list. A file whose absolute path contains "comlibs" is kept only if it also
     * contains the current platform folder. Errors are logged, and the files gathered up to that
     * point are returned.
     */
    private List<File> getAllFiles(String rootPath) {
        List<File> result = new ArrayList<File>();
        if (rootPath == null || rootPath.length() <= 0) {
            return result;
        }
        try {
            File rootFile = new File(rootPath);
            if (!rootFile.exists()) {
                return result;
            }
            // listFiles can return null on an I/O error, and that case is treated like an empty
            // directory.
            if (rootFile.isDirectory()) {
                File[] files = rootFile.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        result.addAll(getAllFiles(files[i].getAbsolutePath()));
                    }
                }
            } else {
                String fileName = rootFile.getAbsolutePath();
                boolean isAllow = true;
                // The filter looks at the whole absolute path, so any "comlibs" segment anywhere
                // in it triggers the platform check.
                if (fileName.contains("comlibs")) {
                    String platformFolderName = getPlatformFolderName();
                    if (!fileName.contains(platformFolderName)) {
                        isAllow = false;
                        if (mLoggable) {
                            Log.d(TAG, "getAllFiles, ignore file: " + fileName);
                        }
                    }
                }

                if (isAllow) {
                    result.add(rootFile);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getAllFiles, Throwable: " + e.toString());
        }
        return result;
    }

    /**
     * Appends the app libs directory to the native library directories of the activity's class
     * loader, so System.loadLibrary can find libraries placed there. It reaches
     * BaseDexClassLoader.pathList by reflection and handles both a File[] and a List form of
     * nativeLibraryDirectories. Failures in the reflective lookups propagate to the caller. If
     * both forms fail, only a log is written, and a later call tries again.
     */
    private void fixSystemLibraryLoader() throws Throwable {
        if (mIsFixedSystemLibraryLoader) {
            if (mLoggable) {
                Log.d(TAG, "fixSystemLibraryLoader, done");
            }
            return;
        }

        // These lookups sit outside the inner try, so a missing class or field is thrown to
        // loadSplit or loadDynamicLibrary.
        Class<?> baseDexClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader");
        Field pathListField = baseDexClassLoaderClass.getDeclaredField("pathList");
        pathListField.setAccessible(true);
        // Reads the field from the activity's own class loader instance, so the change affects
        // libraries loaded through that loader.
        Object pathListObj = pathListField.get(mActivity.getClassLoader());

        // append the app lib directory to the class loader's native library directories
        Field nativeLibraryDirectoriesField = pathListObj.getClass().getDeclaredField("nativeLibraryDirectories");
        // setAccessible is required because the field is not public.
        nativeLibraryDirectoriesField.setAccessible(true);
        // The object's runtime type decides which branch below succeeds. A failed cast to File[]
        // falls through to the List branch.
        Object nativeLibraryDirectoriesObj = nativeLibraryDirectoriesField.get(pathListObj);
        try {
            // A new array one slot longer replaces the old one, since arrays cannot grow.
            File[] nativeLibraryDirectories = (File[]) nativeLibraryDirectoriesObj;
            File other = new File(getApplibDirectory());

            File[] newNativeLibraryDirectories = new File[nativeLibraryDirectories.length + 1];
            System.arraycopy(nativeLibraryDirectories, 0, newNativeLibraryDirectories, 0, nativeLibraryDirectories.length);

            // The libs directory goes last, so directories already on the search path are searched
            // before it.
            newNativeLibraryDirectories[newNativeLibraryDirectories.length - 1] = other;
            nativeLibraryDirectoriesField.set(pathListObj, newNativeLibraryDirectories);
            // The flag is set only after the field has been written, so a failed write leaves
            // later calls free to try again.
            mIsFixedSystemLibraryLoader = true;
        } catch (Throwable e) {
            if (mLoggable) {
                Log.w(TAG, "fixSystemLibraryLoader, nativeLibraryDirectories(File[]) Throwable: " + e.toString() + ", try List<File>...");
            }
            try {
                // Raw List types are used because the element type is not known at compile time
                // here.
                List nativeLibraryDirectories = (List) nativeLibraryDirectoriesObj;
                List newNativeLibraryDirectories = new ArrayList(nativeLibraryDirectories.size() + 1);
                newNativeLibraryDirectories.addAll(nativeLibraryDirectories);
                File other = new File(getApplibDirectory());
                newNativeLibraryDirectories.add(other);
                nativeLibraryDirectoriesField.set(pathListObj, newNativeLibraryDirectories);
                mIsFixedSystemLibraryLoader = true;
            } catch (Throwable e2) {
                if (mLoggable) {
                    Log.e(TAG, "fixSystemLibraryLoader, nativeLibraryDirectories(List<File>) Throwable: " + e2.toString());
                }
            }
        }
    }

    /**
     * Architectures that setCPUArchitecture can force. Each maps to the codes 1–3, and
     * ARCH_UNKNOWN means derive the code from nativeLibraryDir.
     */
    private enum CPUArchitecture {
        ARCH_UNKNOWN,
        ARCH_X86,
        ARCH_ARMV7,
        ARCH_ARMV64,
    }

    /**
     * Holds the verification tasks of one copyOrMove run behind a lock. Adding a task starts it at
     * once. The copying thread then polls isCompleted and, once that is true, reads the combined
     * verify type and the first failure.
     */
    private class LibraryVerifyManager {
        private List<VerifyTask> mVerifyTasks = null;
        private ReentrantLock mListLock = null;

        public LibraryVerifyManager() {
            mVerifyTasks = new ArrayList<VerifyTask>();
            mListLock = new ReentrantLock();
        }

        /**
         * The task is started while the lock is held, but run only spawns a thread, so the lock is
         * released almost at once.
         */
        public void addTask(VerifyTask task) {
            mListLock.lock();
            try {
                boolean isAdded = mVerifyTasks.add(task);
                if (!isAdded) {
                    Log.e(TAG, "LibraryVerifyManager, addTask, name: " + task.getLibraryInfo().getName() + ", taskCount: " + mVerifyTasks.size() + ", ret: " + isAdded);
                } else {
                    // ArrayList.add returns true, so the task always starts here unless something
                    // throws.
                    task.run();
                }
            } catch (Throwable e) {
                Log.e(TAG, "LibraryVerifyManager, addTask, name: " + task.getLibraryInfo().getName() + ", Throwable: " + e.toString());
            } finally {
                mListLock.unlock();
            }
        }

        /**
         * An empty list counts as completed, so a run with nothing to verify leaves the polling
         * loop at once.
         */
        public boolean isCompleted() {
            // Any incomplete task turns this false and ends the scan early.
            boolean isCompleted = true;
            mListLock.lock();
            try {
                for (int i = 0; i < mVerifyTasks.size(); ++i) {
                    VerifyTask task = mVerifyTasks.get(i);
                    if (!task.isCompleted()) {
                        isCompleted = false;
                        break;
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "LibraryVerifyManager, isCompleted, Throwable: " + e.toString());
            } finally {
                mListLock.unlock();
            }
            return isCompleted;
        }

        /**
         * Joins the distinct verify types of finished tasks with "&" in first-seen order. For
         * example, tasks verified by XXHash, MD5 and XXHash give "XXHash&MD5".
         */
        public String getTotalVerifyType() {
            String verifyType = "";
            mListLock.lock();
            try {
                for (int i = 0; i < mVerifyTasks.size(); ++i) {
                    VerifyTask task = mVerifyTasks.get(i);
                    if (!task.isCompleted()) {
                        continue;
                    }
                    LibraryInfo info = task.getLibraryInfo();
                    String curVerifyType = info.getVerifyType().toString();
                    // A plain substring test on the joined text decides whether a type is already
                    // listed.
                    if (verifyType.contains(curVerifyType)) {
                        continue;
                    }
                    if (!verifyType.isEmpty()) {
                        verifyType += "&";
                    }
                    verifyType += curVerifyType;
                }
            } catch (Throwable e) {
                Log.e(TAG, "LibraryVerifyManager, getTotalVerifyType, Throwable: " + e.toString());
            } finally {
                mListLock.unlock();
            }
            return verifyType;
        }

        /**
         * Despite its name, this returns the first finished task with a non-empty error, scanning
         * in the order tasks were added.
         */
        public VerifyTask getLastVerifyFailedTask() {
            VerifyTask errorTask = null;
            mListLock.lock();
            try {
                for (int i = 0; i < mVerifyTasks.size(); ++i) {
                    VerifyTask task = mVerifyTasks.get(i);
                    if (!task.isCompleted()) {
                        continue;
                    }

                    String errorMsg = task.getErrorMsg();
                    // A null or empty message means the task passed.
                    if (errorMsg != null && !errorMsg.isEmpty()) {
                        errorTask = task;
                        break;
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "LibraryVerifyManager, getLastVerifyFailedTask, Throwable: " + e.toString());
            } finally {
                mListLock.unlock();
            }
            return errorTask;
        }
    }

    /**
     * One verification job for a single placed file. run hashes the file on a new thread, stores
     * the error text under a lock, and then sets the completed flag that the manager polls.
     */
    private class VerifyTask {
        private LibraryInfo mLibraryInfo = null;
        private String mFilePath = "";
        private boolean mUseMD5 = false;
        private boolean mUseXXHash = false;
        private long mXXHashSeed = 0;
        /**
         * Atomic so that the polling thread sees the update made on the verification thread
         * without holding mErrorLock.
         */
        private AtomicBoolean mIsCompleted = new AtomicBoolean(false);
        /**
         * Guards mErrorMsg, which the verification thread writes and the polling thread reads.
         */
        private ReentrantLock mErrorLock = null;
        private String mErrorMsg = "";

        public VerifyTask(LibraryInfo libInfo, String filePath, boolean useMD5, boolean useXXHash, long xxHashSeed) {
            this.mLibraryInfo = libInfo;
            this.mFilePath = filePath;
            this.mUseMD5 = useMD5;
            this.mUseXXHash = useXXHash;
            this.mXXHashSeed = xxHashSeed;
            mErrorLock = new ReentrantLock();
        }

        /**
         * Starts the hashing on its own thread and returns at once. If the thread cannot be
         * started, the failure is stored as the error and the task is still marked completed, so
         * the polling loop ends.
         */
        private void run() {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mErrorLock.lock();
                        try {
                            // A null buffer makes verifyLibrary allocate its own 16 KiB buffer, so
                            // concurrent tasks never share one.
                            mErrorMsg = verifyLibrary(null);
                        } finally {
                            mErrorLock.unlock();
                            // Completion is signalled after the unlock in finally, so even a throw
                            // from verifyLibrary marks the task done with the last stored message.
                            mIsCompleted.set(true);
                        }
                    }
                });
                thread.start();
            } catch (Throwable e) {
                // The same lock-then-complete order as the thread body, so a reader never sees
                // completion before the error text.
                mErrorLock.lock();
                try {
                    mErrorMsg = "VerifyTask, run, name: " + mLibraryInfo.getName() + ", Throwable: " + e.toString();
                    Log.e(TAG, mErrorMsg);
                } finally {
                    mErrorLock.unlock();
                    mIsCompleted.set(true);
                }
            }
        }

        /**
         * Returns "" on success and an error description otherwise. When XXHash mode is on and an
         * expected XXHash exists, a file hash containing that value passes immediately and a
         * different non-empty hash fails. An empty computed hash falls through to MD5. The MD5
         * check runs only when the loader's MD5 flag is on, and then demands a stored MD5 with a
         * case-insensitive match. If neither check applies, the file passes unchecked.
         */
        public String verifyLibrary(byte[] buffer) {
            String errorMsg = "";
            if (mFilePath == null || mFilePath.isEmpty()) {
                errorMsg = "verifyLibrary, filePath is null or empty";
                return errorMsg;
            }
            if (mLibraryInfo == null) {
                errorMsg = "verifyLibrary, libraryInfo is null, filePath: " + mFilePath;
                return errorMsg;
            }

            String libraryName = mLibraryInfo.getName();
            if (libraryName == null || libraryName.isEmpty()) {
                errorMsg = "verifyLibrary, libraryName is null or empty, filePath: " + mFilePath;
                return errorMsg;
            }

            try {
                boolean isSucceed = false;

                // Callers may pass a buffer. The 16 KiB default is allocated only when none is
                // given.
                if (buffer == null) {
                    buffer = new byte[1024 * 16];
                }

                // XXHash is tried first and only when enabled for this run. An entry with an empty
                // expected XXHash skips straight to MD5.
                if (mUseXXHash) {
                    long startTime = System.currentTimeMillis();
                    String libraryXXHash = mLibraryInfo.getXXHash();
                    if (libraryXXHash != null && !libraryXXHash.isEmpty()) {
                        String fileXXHash = HashUtils.FileXXHash(mFilePath, mXXHashSeed, buffer);
                        if (fileXXHash != null && !fileXXHash.isEmpty()) {
                            // contains rather than equals: the computed text passes if the
                            // expected value appears anywhere in it.
                            if (fileXXHash.contains(libraryXXHash)) {
                                isSucceed = true;
                                long elapsedTime = System.currentTimeMillis() - startTime;
                                mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.XXHash, elapsedTime);

                                if (mLoggable) {
                                    String printMsg = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, libraryName: " + libraryName + ", libraryXXHash: " + libraryXXHash + ", filePath: " + mFilePath;
                                    Log.d(TAG, printMsg);
                                    SDKReportClientBridge.SendError(TAG + ", " + printMsg);
                                }
                            } else {
                                long elapsedTime = System.currentTimeMillis() - startTime;
                                mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.XXHash, elapsedTime);

                                errorMsg = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, filePath: " + mFilePath + ", fileXXHash: " + fileXXHash + ", not equals to libraryXXHash: " + libraryXXHash + ", libraryName: " + libraryName;
                                if (mLoggable) {
                                    Log.e(TAG, errorMsg);
                                }
                                SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                                return errorMsg;
                            }
                        } else {
                            // An empty computed hash is only logged. Verification then continues
                            // with MD5 instead of failing.
                            if (mLoggable) {
                                long elapsedTime = System.currentTimeMillis() - startTime;
                                Log.w(TAG, "verifyLibrary, elapsedTime: " + elapsedTime + " MS, fileXXHash is null or empty, filePath: " + mFilePath);
                            }
                        }
                    }
                }

                // A passing XXHash check ends verification without computing MD5.
                if (isSucceed) {
                    return errorMsg;
                }

                // Reads the loader's MD5 flag as it stands at verification time, not the value
                // captured in this task.
                if (useMD5()) {
                    long startTime = System.currentTimeMillis();
                    String libraryMD5 = mLibraryInfo.getMD5();
                    // With MD5 on, a missing expected MD5 is a failure. This is the usual outcome
                    // for entries whose digests came from initUnityData, though those entries are
                    // never verified by copyOrMove.
                    if (libraryMD5 == null || libraryMD5.isEmpty()) {
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.MD5, elapsedTime);

                        errorMsg = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, filePath: " + mFilePath + ", libraryMD5 is null or empty, libraryName: " + libraryName;
                        if (mLoggable) {
                            Log.e(TAG, errorMsg);
                        }
                        SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                        return errorMsg;
                    }

                    String fileMD5 = HashUtils.FileMD5(mFilePath, buffer);
                    // Hex digests are compared without regard to case. An empty computed digest
                    // always fails.
                    if (fileMD5 != null && !fileMD5.isEmpty() && fileMD5.equalsIgnoreCase(libraryMD5)) {
                        isSucceed = true;
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.MD5, elapsedTime);

                        if (mLoggable) {
                            String printMsg = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, libraryName: " + libraryName + ", libraryMD5: " + libraryMD5 + ", filePath: " + mFilePath;
                            Log.d(TAG, printMsg);
                            SDKReportClientBridge.SendError(TAG + ", " + printMsg);
                        }
                    } else {
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        mLibraryInfo.setVerifyType(LibraryInfo.eVerifyType.MD5, elapsedTime);

                        errorMsg = "verifyLibrary, elapsedTime: " + elapsedTime + " MS, filePath: " + mFilePath + ", fileMD5: " + fileMD5 + ", not equals to libraryMD5: " + libraryMD5 + ", libraryName: " + libraryName;
                        if (mLoggable) {
                            Log.e(TAG, errorMsg);
                        }
                        SDKReportClientBridge.SendError(TAG + ", " + errorMsg);
                        return errorMsg;
                    }
                }
            } catch (Throwable e) {
                errorMsg = "verifyLibrary, libraryName: " + libraryName + ", filePath: " + mFilePath + ", Throwable: " + e.toString();
            }
            // Also reached when neither check ran, in which case errorMsg is still "" and the file
            // counts as verified.
            return errorMsg;
        }

        private boolean isCompleted() {
            return mIsCompleted.get();
        }

        /**
         * Read under the lock so the message written by the verification thread is seen in full.
         */
        private String getErrorMsg() {
            mErrorLock.lock();
            try {
                return mErrorMsg;
            } finally {
                mErrorLock.unlock();
            }
        }

        private LibraryInfo getLibraryInfo() {
            return mLibraryInfo;
        }
    }
}
