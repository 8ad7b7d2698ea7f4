/*
 * Gathers app, build and install identity for an Android Unity plugin into static fields, and
 * keeps ids and counters in one private SharedPreferences file named "__SharedPreference__".
 * Init(Context) reads the package version, the version.xml and realversion.xml assets, an SOSplit
 * marker asset and the OS release, then stamps the start time and a session UUID. InitActivity
 * then reads and writes the persisted values: last build id, install UUID, process ids, and launch
 * and login counts. The getters return whatever those calls left, so calling them before Init
 * yields the field defaults. checkOverrideInstall and setOverrideInstall compare a fingerprint
 * from getOverrideInstallUUID with a cached one. Most steps catch Throwable and only log it, so a
 * failed step leaves its field at its previous value.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public class AppInfo {
    private static final String TAG = "MobaGame-AppInfo";
	
	/**应用上下文*/
	private static Context mContext = null;
	
	/**应用UUID*/
	private static String mAPKUUId = "";
	/**启动次数*/
	private static long mLaunchCount = 0;
	/**登录次数*/
	private static int mLoginCount = 0;
	/**应用UUID，安装之后即存在，不随应用升级而改变，应用被卸载或者清除数据，才会被重新生成UUID*/
	private static String mInstallUUID = "";
	/**上一次运行的应用UUID*/
	private static String mLastAPKUUId = "";
	/**APK版本号*/
	private static int mAPKVersionCode = 0;
	/**APK版本名*/
	private static String mAPKVersionName = "";
	/**资源提取完毕的标志*/
	private static String mExtractUUId = "";

	/** 是否使用测试包，默认是正式的 */
	private static boolean mIsDebugMode = false;
	/** 统计平台上报IP */
	private static String mReportIP = "";
	/** 统计平台上报端口 */
	private static int mReportPort = 0;
	/**渠道*/
	private static String mChannel = "nil";
	/** 客户端大版本 */
	private static String mClientVersion = "13884161";
	/** 引擎对外版本 */
	private static String mEngineVersion = "";
	/** 引擎内部版本 */
	private static String mEngineInnerversion = "";
	/** 引擎实际版本 */
	private static String mRealVersion = "";
	/**是否为SOSplit模式*/
	private static boolean mIsSOSplit = false;
	/**操作系统版本*/
	private static String mOSVersion = "";
	/**Google广告设备唯一标识*/
	private static String mGPSAdId = "";
	
	/**登录应用的时间,应用启动后固定不变*/
	private static long mAppBeginTime = 0;
	/**登录会话唯一标识符,应用启动后固定不变*/
	private static String mSceneSessionId = "";
	/**当前Activity范围的进程号，多进程的时候不同*/
	private static String mSceneProcessId = "";
	/**当前Activity名称*/
	private static String mSceneName = "";
	/**扩展的资源版本*/
	private static String mExternalClientVersion = "13884161";
	/**是否完整的解压过APK中的资源,-1为未初始化,0为未完整解压，1为已经完整解压过*/
	private static int mIsExtractAll = -1;
	
	/**
	 * Builds "code(name)". For example, versionCode 120 with name "1.2.0" gives "120(1.2.0)". A
	 * null or empty name gives just "120", and before Init it gives "0".
	 */
	public static String getAPKVersion(){
		String version = ""+ mAPKVersionCode;

		if(mAPKVersionName != null && !mAPKVersionName.isEmpty()){
			//格式：版本号(版本名)
			version += "(" + mAPKVersionName + ")";
		}

		return version;
	}

	public static int getAPKVersionCode(){
		return mAPKVersionCode;
	}

	public static String getAPKVersionName(){
		return mAPKVersionName;
	}

    public static boolean isDebugMode() {
        return mIsDebugMode;
    }
    
    public static String getReportIP() {
        return mReportIP;
    }
    
    public static int getReportPort() {
        return mReportPort;
    }
    
    /**
     * 渠道
     */
    public static String getChannel() {
        return mChannel;
    }
	
	/**
	 * 获取大版本号
	 */
	public static String getClientVersion() {
		return mClientVersion;
	}
	
	public static String getRealVersion() {
		return mRealVersion;
	}
	
	public static String getEngineVersion() {
		return mEngineVersion;
	}
	
	public static String getEngineInnerversion() {
		return mEngineInnerversion;
	}
	
	/**
	 * Null parts become empty, so the dash is always present. For example, "5" and "12" give
	 * "5-12", and "5" with a null inner version gives "5-".
	 */
	public static String getEngineFullVersion() {
		String engineVersion = getEngineVersion(), engineInnerversion = getEngineInnerversion();
		if (engineVersion == null) {
			engineVersion = "";
		}
		if (engineInnerversion == null) {
			engineInnerversion = "";
		}
		
		return engineVersion + "-" + engineInnerversion;
	}
	
	public static boolean isSOSplit() {

		return mIsSOSplit;
	}

	public static String getOSVersion(){
		return mOSVersion;
	}

	/**
	 * 设置GPS广告唯一标识
	 */
	public static void setGPSAdId(String gpsAdId) {
		// A null id is ignored and the previous value is kept, but an empty string is stored.
		// InitActivity later overwrites this field with the persisted "__GPSAdId__" value.
		if (gpsAdId == null) {
			return;
		}
		mGPSAdId = gpsAdId;
	}
	public static String getGPSAdId(){
		return mGPSAdId;
	}
	public static String getLastAPKUUId(){
		return mLastAPKUUId;
	}
	public static String getAPKUUId() {
		return mAPKUUId;
	}
	public static String getInstallUUID() {
		return mInstallUUID;
	}
	public static long getAppBeginTime() {
		return mAppBeginTime;
	}
	public static long getLaunchCount() {
		return mLaunchCount;
	}
	public static String getSceneName() {
		return mSceneName;
	}
	public static String getSceneProcessId() {
		return mSceneProcessId;
	}
	public static String getSceneSessionId()
	{
		return mSceneSessionId;
	}

	/**
	 * 设置ExtractUUId
	 */
	public static void setExtractUUId(String extractUUId) {
		// Sets the in-memory value only; nothing here persists it. A null or empty value makes the
		// next getExtractUUId reload from preferences.
		mExtractUUId = extractUUId;
	}

	/**
	 * 读取资源提取标志
	 */
	public static String getExtractUUId(Activity activity) {
		// Reads preferences only while the cache is null or empty, so an empty persisted value
		// causes a read on every call.
		if(mExtractUUId == null || mExtractUUId.isEmpty()){
			try {
				mExtractUUId = Utile.GetSharedPreferences(activity.getApplicationContext(),
						"__Extracted_UUID__","");
			} catch (Throwable e) {
				Log.e(TAG, "getExtractUUId, Throwable: " + e.toString());
			}
		}
		
		// After this check the result is never null, even when the read threw or returned null.
		if (mExtractUUId == null) {
			mExtractUUId = "";
		}

		return mExtractUUId;
	}
	
	/**
	 * 设置是否完整的解压过应用资源
	 */
	public static void setExtractAll(boolean isExtractAll) {
		// Maps the flag onto the tri-state 1/0, so getExtractAll no longer reads preferences.
		mIsExtractAll = isExtractAll?1:0;
	}

	/**
	 * 是否完整的解压过应用资源
	 */
	public static boolean getExtractAll(Activity activity) {
		// -1 means not loaded yet. The stored string defaults to "0", and only "1" counts as true.
		// For example, "2" gives false. If parsing throws, the field stays -1, this call returns
		// false and the next call retries.
		if(mIsExtractAll == -1){
			try {
				String  strState = Utile.GetSharedPreferences(activity.getApplicationContext(),
						"__If_Extracted_Resources__", "0");
				if(!strState.isEmpty()){
					mIsExtractAll = Integer.parseInt(strState);
				}else{
					mIsExtractAll = 0;
				}
			} catch (Throwable e) {
				Log.e(TAG, "getExtractAll, Throwable: " + e.toString());
			}
		}

		return mIsExtractAll==1;
	}

	public static String getExternalClientVersion(){
		// Null selects the default folder under the app's external files directory.
		return getExternalClientVersion(null);
	}
	public static String getExternalClientVersion(String folderPath){
		InputStream is = null;
		try {
    		// The default path relies on mContext set by Init. If Init has not run, the failure is
    		// caught and logged, and the code continues to the fallback below.
    		if(folderPath == null || folderPath.isEmpty()) {
				folderPath = mContext.getExternalFilesDir("").getAbsolutePath() + "/dragon2017/assets/";
    		}
    		
    		// Ensures a separator. For example, "a/b" becomes
    		// "a/b/version/android/realversion.xml".
    		if(!folderPath.endsWith("/")) {
    			folderPath += "/";
    		}
    		
    		String ResPath = folderPath + "version/android/realversion.xml";
  
    		//外部资源路径已经存在，外部资源的版本信息才有效
    		File resFile = new File(ResPath);
			// Only an existing external file is parsed. Otherwise the field keeps its previous
			// value, which starts as the initial value of mExternalClientVersion.
			boolean hasUseExt = resFile.exists();
			if(hasUseExt) {
				is = new FileInputStream(resFile);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				// Scans every start tag. Each "root" tag overwrites the field, so the last one
				// wins, and a missing attribute yields null, which is handled at the fallback
				// below.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String strNodeName = parser.getName();
						if (strNodeName.equals("root")) {
							mExternalClientVersion = parser.getAttributeValue(null, "realversion");
						}
						break;
					}
					eventType = parser.next();
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "getExternalClientVersion, Throwable: " + e.toString());
			
		} finally
		{
			// Runs on both the success path and the parse-error path, so the stream is closed
			// either way.
			try {
				if(is != null) {
					is.close();
				}
			} catch (Throwable e) {
				Log.e(TAG, "getExternalClientVersion, close, Throwable: " + e.toString());
			}
		}
		
		// A null or empty value falls back to the realVersion read from assets by Init, which may
		// itself be empty if Init never set it.
		if(mExternalClientVersion == null || mExternalClientVersion.isEmpty())
		{
			mExternalClientVersion = mRealVersion;
			
			if(AppInfo.isDebugMode()) {
				Log.w(TAG, "getExternalClientVersion: " + mExternalClientVersion);
			}
		}
			
		return mExternalClientVersion;
	}

	public static int getLoginCount(){
		return mLoginCount;
	}

	public static void Init(Context context, boolean bIsGameProcess){
		try {
			// Stored so that getExternalClientVersion can resolve its default folder later.
			mContext = context;

			getSharedPrefs(context);

			/*获取APKVersion*/
			try {
				// On failure the code stays 0 and the name stays empty, so getAPKVersion returns
				// "0".
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				mAPKVersionCode = info.versionCode;
				mAPKVersionName = info.versionName;
			} catch (Throwable e) {
				Log.e(TAG, "Init, isGameProcess: "+ bIsGameProcess + ", APKVersion, Throwable: " + e.toString());
			}

			InputStream is = null;
			// One parser serves both asset reads; setInput resets its state for each new stream.
			XmlPullParser parser = Xml.newPullParser();
			/*读取大版本号*/
			try {
				is = context.getAssets().open("version/android/version.xml");
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG: {
							String strNodeName = parser.getName();
							if (strNodeName.equals("root")) {
								mReportIP = parser.getAttributeValue(null, "reportip");
								// The attributes are read in order. If reportport is missing,
								// parseInt throws, so reportIP is already set while channel,
								// version and debug mode keep their defaults. A missing version
								// attribute makes replace throw, leaving mClientVersion null.
								mReportPort = Integer.parseInt(parser.getAttributeValue(null, "reportport"));
								mChannel = parser.getAttributeValue(null, "channel");
								// 客户端大版本，去掉其中的小数点
								mClientVersion = parser.getAttributeValue(null, "version");
								// Dots are removed, so "1.2.3" becomes "123".
								mClientVersion = mClientVersion.replace(".", "");
								// adjust为sand时开启沙箱（调试）模式
								String adjustType = parser.getAttributeValue(null, "adjust");
								// Comparing from the literal makes a missing adjust attribute give
								// false instead of throwing.
								mIsDebugMode = "sand".equals(adjustType);
							}
						}
						break;
					}
					eventType = parser.next();
				}
				is.close();
			} catch (Exception e) {
				Log.e(TAG, "Init, isGameProcess: "+ bIsGameProcess + ", version, Throwable: " + e.toString());
			} finally {
				// a parse error skips the close above
				try { if (is != null) is.close(); } catch (Throwable e) { }
			}

			/*引擎版本*/
			try {
				is = context.getResources().getAssets().open("version/android/realversion.xml");
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG: {
							String strNodeName = parser.getName();
							if (strNodeName.equals("root")) {
								// Missing attributes yield null here. Only the two engine fields
								// are turned back into empty strings below; mRealVersion is left
								// as it is.
								mRealVersion = parser.getAttributeValue(null, "realversion");
								mEngineVersion = parser.getAttributeValue(null, "engineVer");
								mEngineInnerversion = parser.getAttributeValue(null, "engineInnerVer");
							}
						}
						break;
					}
					eventType = parser.next();
				}
				is.close();
			} catch (Throwable e) {
				Log.e(TAG, "Init, isGameProcess: "+ bIsGameProcess + ", realversion, Throwable: " + e.toString());
			} finally {
				// a parse error skips the close above
				try { if (is != null) is.close(); } catch (Throwable e) { }
			}
			
			if(mEngineVersion == null) {
				mEngineVersion = "";
			}
			if (mEngineInnerversion == null) {
				mEngineInnerversion = "";
			}

			/*检查是否是SOSplit模式*/
			try {
				is = context.getResources().getAssets().open("bin/Data/Managed/Metadata/global-first-metadata.dat");
				// open throws when the marker asset is absent, and the silent catch then leaves
				// mIsSOSplit false. The flag is set only when the asset exists.
				if (is != null) {
					mIsSOSplit =true;
					is.close();
				}
			} catch (Throwable e) {
			}

			try{
				mOSVersion = android.os.Build.VERSION.RELEASE;
			} catch (Throwable e) {
				Log.e(TAG, "Init, isGameProcess: "+ bIsGameProcess + ", OSVersion, Throwable: " + e.toString());
			}

			/*登录游戏的时间,应用启动后固定不变*/
			mAppBeginTime = System.currentTimeMillis();
			// The begin time and session id are regenerated on every Init call, so they stay fixed
			// only while Init runs once per process.
			try
			{
				/*登录会话唯一标识符,应用启动后固定不变*/
				mSceneSessionId = UUID.randomUUID().toString();
			} catch (Throwable e) {
				Log.e(TAG, "Init, isGameProcess: "+ bIsGameProcess + ", SceneSessionId, Throwable: " + e.toString());
			}

			Log.d(TAG, "Init, isGameProcess: "+ bIsGameProcess
					+ ", sandbox: " + mIsDebugMode
					+ ", channel: " + mChannel
					+ ", APKVersionCode: " + mAPKVersionCode
					+ ", clientVersion: " + mClientVersion
					+ ", realVersion: " + mRealVersion
					+ ", engineVersion: " + mEngineVersion + "(" + mEngineInnerversion + ")"
					+ ", isSOSplit: "  + mIsSOSplit
					+ ", OSVersion: " + mOSVersion
					+ ", GPSAdId: " + mGPSAdId
					+ ", LastAPKUUId: " + mLastAPKUUId
					+ ", APKUUId: " + mAPKUUId
					+ ", InstallUUID: " + mInstallUUID
					+ ", ExtractUUId: " + mExtractUUId
					+ ", AppBeginTime: " + mAppBeginTime
					+ ", SceneSessionId: " + mSceneSessionId
					+ ", SceneProcessId: " + mSceneProcessId
					+ "");
		} catch (Throwable e) {
			Log.e(TAG, "Init, isGameProcess: "+ bIsGameProcess + ", Throwable: " + e.toString());
		}
	}
	
	/**
	 * Expects Init to have run first: debug mode, versions and channel come from it. Steps run in
	 * order because mLastAPKUUId must be read before the launch-count block compares it with the
	 * current build id.
	 */
	public static void InitActivity(Activity activity, boolean bIsGameProcess) {
		try {
			try {
					/*检查强制开启调试模式*/
					if(!isDebugMode()) {
						String folderPath = activity.getExternalFilesDir("").getAbsolutePath() + "/dragon2017/assets/";
						File fileForceDebug = new File(folderPath+"ForceDebug.dat");
						if(fileForceDebug.exists()) {
							mIsDebugMode = true;
							Log.d(TAG, "InitActivity, isGameProcess: " + bIsGameProcess + ", checkForceDebug: " + mIsDebugMode);
						}
					}
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", checkForceDebug, Throwable: " + e.toString());
				}

			SharedPreferences sharedPreferences = getSharedPrefs(activity);

			/**获取上一次的APKUUId*/
			try {
				// The key embeds the flag, for example "__LAST_APK_UUID_true__", so game and
				// non-game processes track their last build separately.
				mLastAPKUUId = sharedPreferences.getString("__LAST_APK_UUID_" + bIsGameProcess +"__", "");
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", LastAPKUUId, Throwable: " + e.toString());
			}

			/**应用UUID*/
			try {
				PackageManager pm = activity.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				// A missing metaData bundle throws and is caught, leaving mAPKUUId at its previous
				// value, initially empty.
				String strBuildId = ai.metaData.getString("unity.build-id");
				if(strBuildId != null && strBuildId.length() > 0) {
					mAPKUUId = strBuildId;
					// Persists the new id but leaves mLastAPKUUId at the old value in memory, so
					// the launch-count block can still detect the change.
					if(!mAPKUUId.contentEquals(mLastAPKUUId)) {
						SharedPreferences.Editor edit = sharedPreferences.edit();
						edit.putString("__LAST_APK_UUID_" + bIsGameProcess + "__",	mAPKUUId);
						edit.commit();

						Log.d(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess
								+ ", LastAPKUUId: " + mLastAPKUUId
								+ ", APKUUId: " + mAPKUUId);
					}
				}
				else {
					Log.w(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", can not get APKUUId from unity.build-id");
				}
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", APKUUId, Throwable: " + e.toString());
			}

			/**GPS广告唯一标识*/
			try {
				// Replaces anything passed earlier to setGPSAdId. Nothing in this class writes
				// "__GPSAdId__".
				mGPSAdId = sharedPreferences.getString("__GPSAdId__","");
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", GPSAdId, Throwable: " + e.toString());
			}

			/**安装级别唯一标识*/
			try {
				String strInstallUUID = sharedPreferences.getString("__Install_UUID__", "");
				mInstallUUID = strInstallUUID;
				// Generated only when the preferences file has no value, so it survives upgrades
				// and changes only after data is cleared.
				if (mInstallUUID == null || mInstallUUID.isEmpty()) {
					mInstallUUID = UUID.randomUUID().toString();
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString("__Install_UUID__", mInstallUUID);
					edit.commit();
					Log.d(TAG, "InitActivity, isGameProcess: " + bIsGameProcess + ", random " + "__Install_UUID__" + ": " + mInstallUUID);
				}
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", InstallUUID, Throwable: " + e.toString());
			}

			/*提取完毕的标志*/
			try {
				getExtractUUId(activity);
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", ExtractUUId, Throwable: " + e.toString());
			}

			/**当前场景的ID（跟Activity的生命周期同步进行生成）*/
			try {
				//进程号,线程号
				mSceneProcessId = android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-" + Thread.currentThread().getId();
				// A non-game process publishes its "pid-tid-threadId". A game process prefixes the
				// published id, so "100-100-2" and its own "200-201-15" give
				// "100-100-2&200-201-15". With nothing published, it keeps only its own id.
				if(!bIsGameProcess) {
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString("__Main_ProcessId__", mSceneProcessId);
					edit.commit();
				}
				else {
					String mainProcessId = sharedPreferences.getString("__Main_ProcessId__", "");
					if(mainProcessId != null && !mainProcessId.isEmpty()) {
						mSceneProcessId = mainProcessId + "&" + mSceneProcessId;
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", SceneProcessId, Throwable: " + e.toString());
			}

			/**当前活动范围（Activity）的名称*/
			try {
				mSceneName = activity.getClass().getSimpleName();
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", SceneName, Throwable: " + e.toString());
			}
			
			// getSimpleName is empty for anonymous classes, so the local class name is used
			// instead.
			if(mSceneName == null || mSceneName.isEmpty()) {
				mSceneName = activity.getLocalClassName();
			}

			/*获取启动次数，APK的UUId发生变化时重置为1*/
			try {
				// The key is "__LaunchCount__" for the game process and "__LaunchCount_false__"
				// otherwise.
				String strKey = "__LaunchCount_" + (bIsGameProcess?"":"false_") + "_";
				mLaunchCount = sharedPreferences.getLong(strKey, 0);
				if(mIsDebugMode) {
					Log.d(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", get LaunchCount: " + mLaunchCount);
				}
				
				// Used only to choose the log message below.
				boolean isReset = false;
				/*启动次数进行自增*/
				if (!mAPKUUId.contentEquals(mLastAPKUUId)) {
					//第一次启动或者老版本更新的，APK的UUId发生了变化
					mLastAPKUUId = mAPKUUId;
					// If the build id changed, the count restarts. A stored 4 becomes 1 after an
					// update, and stays 4 → 5 otherwise. If the id could not be read, "" equals an
					// empty last id, so the count keeps incrementing.
					mLaunchCount = 1;
					isReset = true;
				}
				else {
					mLaunchCount++;
				}
				
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putLong(strKey,	mLaunchCount);
				edit.commit();
				if(mIsDebugMode) {
					if(isReset) {
						Log.w(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", reset LaunchCount: " + mLaunchCount);
					}
					else {
						Log.d(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", set LaunchCount: " + mLaunchCount);
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", LaunchCount, Throwable: " + e.toString());
			}
			
			/*获取登录次数计数器*/
			try {
				// The count is stored as a string. A value of "7" gives 8 in memory only; nothing
				// here writes it back. A missing value keeps the field at 0, and non-numeric text
				// is caught.
				String loginCount = sharedPreferences.getString("__Game_LoginCount__",	"");
				if(loginCount != null && !loginCount.isEmpty())
				{
					mLoginCount = Integer.parseInt(loginCount) + 1;
				}
			} catch (Throwable e) {
				Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", LoginCount, Throwable: " + e.toString());
			}

			Log.d(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess
					+ ", LaunchCount: " + mLaunchCount
					+ ", LoginCount: " + mLoginCount
					+ ", sandbox: " + mIsDebugMode
					+ ", channel: " + mChannel
					+ ", APKVersionCode: " + mAPKVersionCode
					+ ", clientVersion: " + mClientVersion
					+ ", realVersion: " + mRealVersion
					+ ", engineVersion: " + mEngineVersion + "(" + mEngineInnerversion + ")"
					+ ", isSOSplit: "  + mIsSOSplit
					+ ", OSVersion: " + mOSVersion
					+ ", GPSAdId: " + mGPSAdId
					+ ", LastAPKUUId: " + mLastAPKUUId
					+ ", APKUUId: " + mAPKUUId
					+ ", InstallUUID: " + mInstallUUID
					+ ", ExtractUUId: " + mExtractUUId
					+ ", AppBeginTime: " + mAppBeginTime
					+ ", SceneSessionId: " + mSceneSessionId
					+ ", SceneProcessId: " + mSceneProcessId
					+ ", SceneName: " + mSceneName
					+ "");
		} catch (Throwable e) {
			Log.e(TAG, "InitActivity, isGameProcess: "+ bIsGameProcess + ", Throwable: " + e.toString());
		}
	}

	/**
	 * Prefers the application context and falls back to the context itself. If that throws, for
	 * example because context is null, it resolves the application by reflection; an exception on
	 * that path propagates to the caller.
	 */
	public static SharedPreferences getSharedPrefs(Context context){
		//优先使用ApplicationContext
		SharedPreferences sharedPreferences;
		try {
			Context tempContext = context.getApplicationContext();
			tempContext = (tempContext != null) ? tempContext : context;
			sharedPreferences = tempContext.getSharedPreferences("__SharedPreference__", Context.MODE_PRIVATE);
		} catch (Throwable e ) {
			Log.e(TAG, "getSharedPrefs, Throwable: " + e.toString());
			Context tempContext = getApplicationContext();
			sharedPreferences = tempContext.getSharedPreferences("__SharedPreference__", Context.MODE_PRIVATE);
		}

		return sharedPreferences;
	}

	/**
	 * Returns true when no fingerprint is cached, such as on a first run or after cleared data, or
	 * when it differs from the current one. Returns false when they match or when reading fails.
	 * The current fingerprint is only meaningful after Init and InitActivity.
	 */
	public  static boolean checkOverrideInstall(Activity activity, boolean bIsGameProcess){
		try {
			SharedPreferences sharedPreferences = AppInfo.getSharedPrefs(activity);
			String cachedUUId = sharedPreferences.getString("__CheckOverrideInstall_Cached_UUID__", "");
			if(cachedUUId == null || cachedUUId.isEmpty()){
				Log.w(TAG, "checkOverrideInstall, isGameProcess: "+ bIsGameProcess + ", cached UUId is null or empty");
				return true;
			}else{
				String nowUUId = getOverrideInstallUUID(bIsGameProcess);
				if(!cachedUUId.contentEquals(nowUUId)) {
					Log.w(TAG, "checkOverrideInstall, isGameProcess: " + bIsGameProcess
							+ ", cached UUId: " + cachedUUId
							+ ", now UUId: " + nowUUId
							+ "");
					return true;
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "isGameProcess: " + bIsGameProcess + ", checkOverrideInstall, Throwable: " + e.toString());
		}

		return false;
	}

	public static String getOverrideInstallUUID(boolean bIsGameProcess) {
		String overrideInstall = "";
		try {
			String apkUUId = AppInfo.getAPKUUId();
			String apkVersion = AppInfo.getAPKVersion();
			String channel = AppInfo.getChannel();
			String realVersion = AppInfo.getRealVersion();
			String engineInnerVersion = AppInfo.getEngineFullVersion();
			boolean isSOSplit = AppInfo.isSOSplit();
			// Joins the parts with "_". For example, id "abc", version "120(1.2.0)", channel "ch",
			// real "5", engine "5-12" and SOSplit true give "abc_120(1.2.0)_ch_5_5-12_1". Changing
			// any part makes checkOverrideInstall report true.
			overrideInstall = apkUUId + "_" +
					apkVersion + "_" +
					channel + "_" +
					realVersion + "_" +
					engineInnerVersion + "_" +
					(isSOSplit ? 1 : 0) + "";
		} catch (Throwable e) {
			Log.e(TAG, "isGameProcess: " + bIsGameProcess + ", getOverrideInstallUUID, Throwable: " + e.toString());
		}

		return overrideInstall;
	}

	public static void setOverrideInstall(Activity activity, String uuid, boolean bIsGameProcess){
		// A null or empty uuid stores the current fingerprint, so the next checkOverrideInstall
		// returns false until a part changes.
		if(uuid == null || uuid.isEmpty()){
			uuid = getOverrideInstallUUID(bIsGameProcess);
		}

		try{
			SharedPreferences sharedPreferences = AppInfo.getSharedPrefs(activity);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString("__CheckOverrideInstall_Cached_UUID__", uuid);
			edit.commit();

			if(mIsDebugMode) {
				Log.d(TAG, "setOverrideInstall, isGameProcess: "+ bIsGameProcess + ", uuid: " + uuid);
			}
		} catch (Throwable e) {
			Log.e(TAG, "isGameProcess: " + bIsGameProcess + ", setOverrideInstall, Throwable: " + e.toString());
		}
	}

	public static Application getApplication(){
		Application application = null;
		try {
			// Reaches ActivityThread through reflection, because getApplication is not a public
			// API. Any failure is logged and null is returned.
			Class<?> tActivityThread = Class.forName("android.app.ActivityThread");
			Method methodCurrentActivityThread = tActivityThread.getMethod("currentActivityThread");
			Object cActivityThread = methodCurrentActivityThread.invoke(null, null);
			Method methodGetApplication = tActivityThread.getMethod("getApplication");
			application = (Application) methodGetApplication.invoke(cActivityThread, null);
		}
		catch (Throwable e) {
			Log.e(TAG, "getApplication, Throwable: " + e.toString());
		}
		
		return application;
	}
	
	public static Context getApplicationContext(){
		Context applicationContext = null;
		try{
			Application application = getApplication();
			// A null application throws here; the exception is caught, and null is returned.
			applicationContext = application.getApplicationContext();
		}catch (Throwable e){
			Log.e(TAG, "getApplicationContext, Throwable: " + e.toString());
		}

		return applicationContext;
	}
}
