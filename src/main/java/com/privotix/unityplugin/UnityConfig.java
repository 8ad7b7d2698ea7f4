/*
 * Keeps process-wide static settings for a Unity player on Android and checks whether the files
 * extracted for a repacked IL2CPP build are complete enough to start it. init probes native
 * libraries to settle the scripting backend, CPU architecture and repack version, and each getter
 * falls back to init while its value is still unset. setPersistentAssetsDataPath must run before
 * canStartUnity or the delete methods, because every checked or deleted path is built from the
 * stored data path. canStartUnity runs an ordered chain of checks. On the first failure it can
 * wipe the extracted data through deleteExtractorFileAndFolders, which in turn calls
 * deleteExtractFolders.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UnityConfig {
    /**
     * These are the three values init can store in mScriptingBackend, and canStartUnity runs its
     * file checks only for the RepackIL2CPP one.
     */
    public static final String kScriptingBackendMono = "Mono";
    public static final String kScriptingBackendIL2CPP = "IL2CPP";
    public static final String kScriptingBackendRepackIL2CPP = "RepackIL2CPP";

    /**
     * Marker file path, built from the data path plus "_extractor_". canStartUnity treats its
     * absence as a failed extraction, and deleteExtractorFileAndFolders removes it before the
     * folders.
     */
    private static String mExtractorPath;
    private static final boolean mIsCopyOrMoveLogic;
    /**
     * Base directory, ending in "/" once set, to which every checked or deleted path is appended
     * directly.
     */
    private static String mPersistentAssetsDataPath;
    /**
     * Stays null until init runs, and is used for shared preferences, the override-install check
     * and the SO loader.
     */
    private static Activity mActivity;
    private static String mScriptingBackend;
    /**
     * 0 means not yet detected, and init and getCPUArchitecture use that to decide whether to
     * probe again.
     */
    private static int mCPUArchitecture;
    /**
     * Filled only when the native version query succeeds, so it stays 0 for Mono and plain IL2CPP.
     */
    private static int mRepackIL2CPPVersion;

    /**
     * Normalizes the path to end in "/" and derives the marker path from it. For example,
     * "/data/files" gives "/data/files/" and "/data/files/_extractor_". A null path is stored as
     * null, and string concatenation then makes the marker path "null_extractor_".
     */
    public static void setPersistentAssetsDataPath(String filePath)
    {
        if(filePath != null && !filePath.endsWith("/")) filePath += "/";
        mPersistentAssetsDataPath = filePath;

        mExtractorPath = mPersistentAssetsDataPath + "_extractor_";
    }

    /**
     * Detects values only while any of the three cached ones is unset. If loading il2cpp fails,
     * the backend is Mono. If it loads but a native query throws, the backend is plain IL2CPP. If
     * both queries succeed, it is RepackIL2CPP with the queried values. Outside RepackIL2CPP the
     * version stays 0, so later calls repeat this detection and replace the stored activity each
     * time.
     */
    public static void init(Activity activity)
    {
        mActivity = activity;
        if(mCPUArchitecture == 0 || mScriptingBackend == null || mScriptingBackend.isEmpty() || mRepackIL2CPPVersion == 0){
            try {
                System.loadLibrary("il2cpp");
                try{
                    mCPUArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
                    mRepackIL2CPPVersion = DeviceEnvironment.NativeGetIL2CPPVersion();
                    mScriptingBackend = UnityConfig.kScriptingBackendRepackIL2CPP;
                }catch (Throwable th)
                {
                    mScriptingBackend = UnityConfig.kScriptingBackendIL2CPP;
                }
            } catch (Throwable t) {
                mScriptingBackend = UnityConfig.kScriptingBackendMono;
            }
            // The native query failed or never ran, so the architecture comes from CPUArch
            // instead.
            if(mCPUArchitecture == 0)
                mCPUArchitecture = CPUArch.get(activity);
        }
   }

    /**
     * Returns the cached value when it is nonzero, otherwise runs init with the given activity,
     * which also becomes the stored activity.
     */
    public static int getCPUArchitecture(Activity activity)
    {
        if(mCPUArchitecture!=0)
            return mCPUArchitecture;

        init(activity);

        return mCPUArchitecture;
    }

    /**
     * The cached version is nonzero only after a RepackIL2CPP detection, so for other backends
     * every call goes through init.
     */
    public static int getRepackIL2CPPVersion(Activity activity)
    {
        if(mRepackIL2CPPVersion!=0)
            return mRepackIL2CPPVersion;

        init(activity);

        return mRepackIL2CPPVersion;
    }

    /**
     * A null or empty backend triggers init, and init then always assigns one of the three
     * constants, because its guard is true in that case and every branch sets the backend.
     */
    public static String getScriptingBackend(Activity activity)
    {
        if(mScriptingBackend!=null && !mScriptingBackend.isEmpty())
            return mScriptingBackend;

        init(activity);

        return mScriptingBackend;
    }

    /**
     * A native value of 1 gives false and any other value gives true. If the native call throws,
     * for example because it is not linked, the error is logged in debug builds only and true is
     * returned.
     */
    public static boolean isCopyOrMoveLogic(){
        try{
            return (nativeSupportMoveLogic()!=1);
        }catch(Throwable throwable){
            if(AppInfo.isDebugMode()){
                Log.e(TAG, "isCopyOrMoveLogic, Throwable: " + throwable.toString());
            }
        }
        return true;
    }

    /**
     * Returns an empty string when Unity may start and a short reason otherwise. Checks run in a
     * fixed order and stop at the first failure, which logs and reports a longer message and, with
     * isDeleteExtract, wipes the extracted data first. An error thrown during the checks is
     * reported but yields the empty string, so it counts as a pass.
     */
    public static String canStartUnity(String tag, String from, boolean isDeleteExtract){
        if(tag == null) tag = TAG;
        if(from == null) from = "null";

        // Stays empty through every passing check, which is why the list loops below can test it
        // without clearing it between files.
        String errmsg = "";
        try{
            if(AppInfo.isDebugMode()){
                Log.d(tag, "canStartUnity, from: " + from + ", " + "CheckScriptingBackend...");
            }
            if(mScriptingBackend != kScriptingBackendRepackIL2CPP){    //非RepackIL2CPP模式，直接通过
                if(isDeleteExtract){
                    deleteExtractorFileAndFolders(tag, mScriptingBackend);
                }
                return errmsg;
            }
            if(AppInfo.isDebugMode()){
                Log.d(tag, "canStartUnity, from: " + from + ", " + "CheckResources...");
            }
            // A missing Z7 resource returns the still-empty message, so the start is allowed, with
            // optional cleanup of extracted data.
            if(!FileUtile.IsFileExist(Utile.Z7RESOURCE_NAME)){    //Z7资源文件是否存在
                if(isDeleteExtract){
                    deleteExtractorFileAndFolders(tag, Utile.Z7RESOURCE_NAME);
                }
                return errmsg;
            }
            if(AppInfo.isDebugMode()){
                Log.d(tag, "canStartUnity, from: " + from + ", " + "CheckExtractor...");
            }
            // The marker file is the first extraction artifact required, and its short reason
            // differs from the logged message.
            File extractFile = new File(mExtractorPath);
            if(!extractFile.exists()){                                       //_extractor_ 文件是否存在
                errmsg = tag + ", canStartUnity, from: " + from + ", not exists: " + mExtractorPath;
                Log.w(tag, errmsg);                                          //日志记录
                SDKReportClientBridge.SendError(errmsg);                     //错误上报
                if(isDeleteExtract){
                    deleteExtractorFileAndFolders(tag, "_extractor_");
                }
                return "not exists _extractor_";
            }
            if(AppInfo.isDebugMode()){
                Log.d(tag, "canStartUnity, from: " + from + ", " + "CheckRealversion...");
            }
            // realversion.xml under version/android/ must exist, and deleteExtractFolders removes
            // it along with the whole version tree.
            File realversionFile = new File(mPersistentAssetsDataPath + "version/android/realversion.xml");
            if(!realversionFile.exists()){                                   //realversion.xml 文件是否存在
                errmsg = tag + ", canStartUnity, from: " + from + ", not exists: realversion";
                Log.w(tag, errmsg);                                          //日志记录
                SDKReportClientBridge.SendError(errmsg);                     //错误上报
                if(isDeleteExtract){
                    deleteExtractorFileAndFolders(tag, "realversion");
                }
                return "not exists realversion";
            }
            if(AppInfo.isDebugMode()){
                Log.d(tag, "canStartUnity, from: " + from + ", " + "CheckOverrideInstall...");
            }
            // On an override install, the preference flag is set only when the data is also wiped.
            if(AppInfo.checkOverrideInstall(mActivity, false)){
                errmsg = tag + ", canStartUnity, from: " + from + ", OverrideInstall";
                Log.w(tag, errmsg);                                          //日志记录
                SDKReportClientBridge.SendError(errmsg);                     //错误上报
                if(isDeleteExtract){
                    deleteExtractorFileAndFolders(tag, "OverrideInstall");
                    Utile.SetSharedPreferences(mActivity, "__CheckOverrideInstall__", "OverrideInstall", true);
                }
                return "OverrideInstall";
            }
            if(AppInfo.isDebugMode()){
                Log.d(tag, "canStartUnity, from: " + from + ", " + "CheckOverridePlatform...");
            }
            // Compares the platform folder recorded at the last copy with the current one, and an
            // empty record skips the check. For example, "a/" stored against a current "b/"
            // returns "OverridePlatform(b_a)", current name first, with slashes removed.
            String lastCopyPlatform = Utile.GetSharedPreferences(mActivity, "__LastCopyPlatform__", "");
            if(lastCopyPlatform != null && !lastCopyPlatform.isEmpty()){
                String platformFolderName = DynamicSOLoader.getInstance().getPlatformFolderName();
                if(!lastCopyPlatform.equalsIgnoreCase(platformFolderName)){
                    errmsg = "OverridePlatform(" + platformFolderName.replace("/", "") + "_" + lastCopyPlatform.replace("/", "") + ")";
                    String logmsg = tag + ", canStartUnity, from: " + from + ", " + errmsg;
                    Log.w(tag, logmsg);                                          //日志记录
                    SDKReportClientBridge.SendError(logmsg);                     //错误上报
                    if(isDeleteExtract){
                        // Clearing the record means later calls skip this check until a value is
                        // stored again.
                        Utile.SetSharedPreferences(mActivity, "__LastCopyPlatform__", "", true);
                        deleteExtractorFileAndFolders(tag, errmsg);
                        Utile.SetSharedPreferences(mActivity, "__CheckOverrideInstall__", "OverrideInstall", true);
                    }
                    return errmsg;
                }
            }
            if(AppInfo.isDebugMode()){
                Log.d(tag, "canStartUnity, from: " + from + ", " + "CheckMD5XML...");
            }
            // With SO split, both MD5 XMLs must exist. Otherwise BinaryPatchMD5.xml must exist and
            // SplitLibMD5.xml must be absent.
            List<String> md5XMLList = new ArrayList<String>();
            md5XMLList.add("BinaryPatchMD5.xml");
            md5XMLList.add("SplitLibMD5.xml");
            for(int ix = 0; ix < md5XMLList.size(); ix++){
                String fileToCheck = md5XMLList.get(ix);
                File fileMD5 = null;
                if(AppInfo.isSOSplit()){
                    fileMD5 = new File(mPersistentAssetsDataPath + "Document/android/" + fileToCheck);
                    if(!fileMD5.exists()){                                       //XML文件是否存在
                        errmsg = "not exists " + fileToCheck;
                    }
                } else if(fileToCheck.equalsIgnoreCase("BinaryPatchMD5.xml")){
                    fileMD5 = new File(mPersistentAssetsDataPath + "Document/android/" + fileToCheck);
                    if(!fileMD5.exists()){                                       //XML文件是否存在
                        errmsg = "not exists " + fileToCheck;
                    }
                } else {
                    fileMD5 = new File(mPersistentAssetsDataPath + "Document/android/" + fileToCheck);
                    if(fileMD5.exists()){                                        //XML文件是否存在
                        errmsg = "can not exists " + fileToCheck;
                    }
                }
                if(errmsg != null && !errmsg.isEmpty()){
                    String logmsg = tag + ", canStartUnity, from: " + from + ", " + errmsg;
                    Log.w(tag, logmsg);                                          //日志记录
                    SDKReportClientBridge.SendError(logmsg);                     //错误上报
                    if(isDeleteExtract){
                        deleteExtractorFileAndFolders(tag, errmsg);
                    }
                    return errmsg;
                }
            }
            if(AppInfo.isDebugMode()){
                Log.d(tag, "canStartUnity, from: " + from + ", " + "CheckMetadata...");
            }
            // Each metadata file may sit in UnityData or UnityData_NEW. With SO split, all three
            // must be found in one of them. Otherwise global-metadata.dat must be found and the
            // other two must be absent from both folders.
            List<String> metadataList = new ArrayList<String>();
            metadataList.add("global-metadata.dat");
            metadataList.add("global-first-metadata.dat");
            metadataList.add("global-csharp-metadata.dat");
            for(int ix = 0; ix < metadataList.size(); ix++){
                String fileToCheck = metadataList.get(ix);
                if(AppInfo.isSOSplit()){
                    File fileMetadata = new File(mPersistentAssetsDataPath + "UnityData/Managed/Metadata/" + fileToCheck);
                    if(!fileMetadata.exists()){                                  //Metadata文件是否存在
                        fileMetadata = new File(mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/" + fileToCheck);
                        if(!fileMetadata.exists()){                              //Metadata文件是否存在
                            errmsg = "not exists " + fileToCheck;
                        }
                    }
                } else if(fileToCheck.equalsIgnoreCase("global-metadata.dat")){
                    File fileMetadata = new File(mPersistentAssetsDataPath + "UnityData/Managed/Metadata/" + fileToCheck);
                    if(!fileMetadata.exists()){                                  //Metadata文件是否存在
                        fileMetadata = new File(mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/" + fileToCheck);
                        if(!fileMetadata.exists()){                              //Metadata文件是否存在
                            errmsg = "not exists " + fileToCheck;
                        }
                    }
                } else {
                    File fileMetadata = new File(mPersistentAssetsDataPath + "UnityData/Managed/Metadata/" + fileToCheck);
                    if(fileMetadata.exists()){                                   //Metadata文件是否存在
                        errmsg = "can not exists " + fileToCheck;
                    } else {
                        fileMetadata = new File(mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/" + fileToCheck);
                        if(fileMetadata.exists()){                               //Metadata文件是否存在
                            errmsg = "can not exists " + fileToCheck;
                        }
                    }
                }
                if(errmsg != null && !errmsg.isEmpty()){
                    String logmsg = tag + ", canStartUnity, from: " + from + ", " + errmsg;
                    Log.w(tag, logmsg);                                          //日志记录
                    SDKReportClientBridge.SendError(logmsg);                     //错误上报
                    if(isDeleteExtract){
                        deleteExtractorFileAndFolders(tag, errmsg);
                    }
                    return errmsg;
                }
            }
            if(AppInfo.isDebugMode()){
                Log.d(tag, "canStartUnity, from: " + from + ", " + "CheckLogic...");
            }
            // Native libraries follow the same rule, looked up first at the dynamic path and then
            // at the applib path from DynamicSOLoader. All three must be present with SO split,
            // and otherwise only liblogic may be present.
            List<String> libList = new ArrayList<String>();
            libList.add("liblogic");
            libList.add("libfirst");
            libList.add("libcsharp");
            for(int ix = 0; ix < libList.size(); ix++){
                String fileToCheck = libList.get(ix);
                if(AppInfo.isSOSplit()){
                    String sodir = DynamicSOLoader.getInstance().getDynamicFilePath(fileToCheck);
                    if(DynamicSOLoader.IsFileExists(sodir)){                     //SO文件是否存在
                    } else {
                        String assetsdir = DynamicSOLoader.getInstance().getApplibFilePath(fileToCheck);
                        if(DynamicSOLoader.IsFileExists(assetsdir)){             //SO文件是否存在
                        } else {
                            errmsg = "not exists " + fileToCheck;
                        }
                    }
                } else if(fileToCheck.equalsIgnoreCase("liblogic")){
                    String sodir = DynamicSOLoader.getInstance().getDynamicFilePath(fileToCheck);
                    if(DynamicSOLoader.IsFileExists(sodir)){                     //SO文件是否存在
                    } else {
                        String assetsdir = DynamicSOLoader.getInstance().getApplibFilePath(fileToCheck);
                        if(DynamicSOLoader.IsFileExists(assetsdir)){             //SO文件是否存在
                        } else {
                            errmsg = "not exists " + fileToCheck;
                        }
                    }
                } else {
                    String sodir = DynamicSOLoader.getInstance().getDynamicFilePath(fileToCheck);
                    if(DynamicSOLoader.IsFileExists(sodir)){                     //SO文件是否存在
                        errmsg = "can not exists " + fileToCheck;
                    } else {
                        String assetsdir = DynamicSOLoader.getInstance().getApplibFilePath(fileToCheck);
                        if(DynamicSOLoader.IsFileExists(assetsdir)){             //SO文件是否存在
                            errmsg = "can not exists " + fileToCheck;
                        }
                    }
                }
                if(errmsg != null && !errmsg.isEmpty()){
                    String logmsg = tag + ", canStartUnity, from: " + from + ", " + errmsg;
                    Log.w(tag, logmsg);                                          //日志记录
                    SDKReportClientBridge.SendError(logmsg);                     //错误上报
                    if(isDeleteExtract){
                        deleteExtractorFileAndFolders(tag, errmsg);
                    }
                    return errmsg;
                }
            }
        }catch(Throwable throwable){
            // The error is reported, then the message is reset so the caller sees a pass.
            errmsg = tag + ", canStartUnity, from: " + from + ", Throwable: " + throwable.toString();
            Log.e(tag, errmsg);
            SDKReportClientBridge.SendError(errmsg);
            errmsg = "";
        }
        // Reached with an empty message when every check passes, or after a caught error.
        return errmsg;
    }

    /**
     * Deletes the marker file in up to ten attempts, then removes the extracted folders and clears
     * the "__New_Logic_Dir__" preference. by only labels the log and report messages.
     */
    public static void deleteExtractorFileAndFolders(String tag, String by){
        if(tag == null) tag = TAG;
        if(by == null) by = "null";

        boolean deleteOK = false;
        int TryCount = 10;
        do{
            try{
                File file = new File(mExtractorPath);
                if(file.exists()){
                    deleteOK = false;
                    boolean renameOK = false;
                    // Renames to "_extractor__temp" and deletes the renamed file, or deletes the
                    // original directly if the rename fails. The rename outcome goes into the
                    // failure report as 1 or 0.
                    File tmpFile = new File(mExtractorPath + "_temp");
                    renameOK = file.renameTo(tmpFile);
                    if(renameOK){
                        deleteOK = tmpFile.delete();
                    } else {
                        deleteOK = file.delete();
                    }
                    if(!deleteOK){
                        String logmsg = tag + ", " + "deleteExtractorFileAndFolders, by: " + by + ", failed from rename: " + (renameOK ? 1: 0);
                        Log.e(tag, logmsg);
                        SDKReportClientBridge.SendError(logmsg);
                    }
                }
                // Each pass uses one attempt, whether or not it throws. The loop ends on the first
                // successful delete or after ten passes, and an absent file leaves deleteOK false,
                // so all ten passes run.
                TryCount--;
            }catch(Throwable throwable){
                String logmsg = tag + ", deleteExtractorFileAndFolders, by: " + by + ", Throwable: " + throwable.toString();
                Log.e(tag, logmsg);
                SDKReportClientBridge.SendError(logmsg);
                TryCount--;
            }
        }while(!deleteOK && TryCount > 0);

        // Folders are removed whatever the outcome for the marker file.
        deleteExtractFolders(tag, by);

        Utile.SetSharedPreferences(mActivity, "__New_Logic_Dir__", "", true);
    }

    /**
     * Removes the per-ABI liblogic.bytes files and the MD5 XMLs, then the comlibs, UnityData,
     * UnityData_NEW and version trees, and finally the SO loader's applibs. Everything runs in one
     * try, so a throw skips the remaining steps and is only logged and reported.
     */
    public static void deleteExtractFolders(String tag, String by){
        if(tag == null) tag = TAG;
        if(by == null) by = "null";

        try{
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + by, mPersistentAssetsDataPath + "comlibs/armeabi-v7a/liblogic.bytes");
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + by, mPersistentAssetsDataPath + "comlibs/arm64-v8a/liblogic.bytes");
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + by, mPersistentAssetsDataPath + "comlibs/x86/liblogic.bytes");
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + by, mPersistentAssetsDataPath + "Document/android/BinaryPatchMD5.xml");
            Utile.tryDeleteFile(tag + "-deleteExtractFolders-" + by, mPersistentAssetsDataPath + "Document/android/SplitLibMD5.xml");
            Utile.tryDeleteDirectory(tag + "-deleteExtractFolders-" + by, mPersistentAssetsDataPath + "comlibs/");
            Utile.tryDeleteDirectory(tag + "-deleteExtractFolders-" + by, mPersistentAssetsDataPath + "UnityData/");
            Utile.tryDeleteDirectory(tag + "-deleteExtractFolders-" + by, mPersistentAssetsDataPath + "UnityData_NEW/");
            Utile.tryDeleteDirectory(tag + "-deleteExtractFolders-" + by, mPersistentAssetsDataPath + "version/");
            // The loader gets the stored activity before cleanup, and that activity is null until
            // init has run.
            DynamicSOLoader.getInstance().setActivity(mActivity);
            DynamicSOLoader.getInstance().cleanupAllApplibs(tag + "-deleteExtractFolders-" + by);
        }catch(Throwable throwable){
            String errmsg = "deleteExtractFolders, by: " + by + ", Throwable: " + throwable.toString();
            Log.e(tag, errmsg);
            SDKReportClientBridge.SendError(tag + ", " + errmsg);
        }
    }

    /**
     * Queried by isCopyOrMoveLogic, where only the value 1 turns the answer to false.
     */
    private static native int nativeSupportMoveLogic();

    /**
     * Default tag for logs and reports when callers pass a null tag.
     */
    private static final String TAG = "MobaGame-UnityConfig";

    static {
        // Empty and zero defaults mark every detected value as unset, which is what init and the
        // getters test for. The paths stay empty until setPersistentAssetsDataPath runs.
        mPersistentAssetsDataPath = "";
        mExtractorPath = "";

        mActivity = null;
        mScriptingBackend = "";
        mCPUArchitecture = 0;
        mRepackIL2CPPVersion = 0;

        mIsCopyOrMoveLogic = false;
    }
}
