/*
 * Unpacks the bundled resource archives and libResources.so into the persistent assets path,
 * showing a progress screen, and then hands control to MobaGameUnityActivity. onCreate sets up
 * reporting and environment state, picks the archive split count in checkResources and logs the
 * native backend in loadIL2CPP. Each gain of window focus runs checkStartUnity, which either
 * starts extractAll (when UnityConfig.canStartUnity returns a non-empty reason) or launches the
 * game activity. SevenZipManager reports each task through the ISevenZipTaskCallback methods,
 * which update lock-guarded counters, and checkAllExtractFinished writes the result preference and
 * marker files once every planned task has succeeded or failed. A 50 ms progress runnable blends a
 * fake and a real percent; only when the real percent is set to 100 does it clear mIsExtracting
 * and call checkStartUnity again, so the launch follows a successful extraction.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.sevenzip.SevenZipInterface;
import com.privotix.sevenzip.SevenZipManager;
import com.privotix.sevenzip.SevenZipTask;
import com.privotix.unityplugin.ui.PromptDialog;
import com.lanrevo.sdk.DeviceInformation;
import com.lanrevo.sdk.SDKReportClient;
import com.muf.sdk.service.crash.LogService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * SevenZipManager reports task start, file totals, progress and final result through the
 * ISevenZipTaskCallback methods below. The Animation.AnimationListener methods at the end have
 * empty bodies.
 */
public final class MobaGameMainActivityWithExtractor extends Activity implements Animation.AnimationListener, ISevenZipTaskCallback
{
	//
	// Fields
	private static final String TAG = "MobaGameMainActivityWithExtractor";

	/**
	 * Set in onCreate and reapplied by checkThemeAndDismissSystemBar on create, new intent, resume
	 * and focus gain.
	 */
	private int mThemeStyle = 0;

	/**
	 * Read from DeviceEnvironment in onCreate and written to shared preferences under
	 * __Extracted_PersistentFilesPath__; the rest of this class does not read it.
	 */
	private String mPersistentFilesPath = "";
	/**
	 * Destination directory for every extraction task, the probe file, onceflag.dat and the copied
	 * realversion.xml. It stays "" if DeviceEnvironment throws in onCreate.
	 */
	private String mPersistentAssetsDataPath = "";
	/**
	 * Marker file path, built by plain concatenation with the assets path. checkAllExtractFinished
	 * writes one byte to it on success and deletes it when the version copy or marker write fails.
	 */
	private String mExtractorPath = "";

	/**
	 * A non-null handler means a start check is queued; checkStartUnity returns early while it is
	 * set, and the queued runnable clears both fields before doing its work.
	 */
	private Handler mCheckStartUnityHandler = null;
	private Runnable mCheckStartUnityRunnable = null;
	
	/**
	 * Set first thing in killMe; after that checkStartUnity only reports and returns.
	 */
	private boolean mIsKilled = false;
	/**
	 * True from extractAll until the progress runnable shows 100%. While true, checkStartUnity and
	 * extractAll return early and dispatchKeyEvent swallows the back key.
	 */
	private boolean mIsExtracting = false;
	
	/**
	 * Level of the ClipDrawable runs from 0 to 10000, so the runnable sets percent * 100 (for
	 * example 37% gives level 3700).
	 */
	private ClipDrawable mExtractProgressBar = null;
	private TextView mExtractProgressBarLabel = null;

	/**
	 * Handler and runnable for the 50 ms progress tick; both are nulled when the display reaches
	 * 100% and when extractAll restarts.
	 */
	private Handler mExtractHandler = null;
	private Runnable mExtractRunnable = null;
	/**
	 * Real percent comes from extracted file counts and is held at 99 by onSevenZipTaskSetProgress
	 * until the report thread in checkAllExtractFinished sets it to 100; the fake percent only
	 * grows on each tick and is capped at 100.
	 */
	private int mExtractRealPercent = 0;
	private int mExtractFakePercent = 0;
	
	/**
	 * 7-Zip library version, read in extractAll and attached to every extract report.
	 */
	private String mZ7Version = "";
	/**
	 * Wall-clock start and end of extraction in milliseconds; durations reported in callbacks are
	 * measured from mBeginExtractTime.
	 */
	private long mBeginExtractTime = 0;
	private long mEndExtractTime = 0;
	private int mBeginExtractPSS = 0;
	private int mEndExtractPSS = 0;
	/**
	 * Planned task count (resource parts plus libResources.so when found) and the succeeded and
	 * failed totals compared against it in checkAllExtractFinished.
	 */
	private int mResourceTotalCount = 0;
	private int mResourceSucceededCount = 0;
	private int mResourceFailedCount = 0;

	/**
	 * Set before the no-space dialog is posted so it shows at most once; it also makes
	 * checkStartUnity return early.
	 */
	private boolean mIsNoSpaceErrorShown = false;

	/**
	 * Latest SevenZipTask per task id (as a string), guarded by mExtractTaskMapLock; re-inserting
	 * the same id replaces the older snapshot.
	 */
	private Map<String, SevenZipTask> mExtractTaskMap = new HashMap<String, SevenZipTask>();
	private ReentrantLock mExtractTaskMapLock = new ReentrantLock();

	/**
	 * Derived from mExtractTaskMap on each insertOrReplaceTask: number of tasks seen plus summed
	 * total and current file counts across them.
	 */
	private int mExtractTaskCount = 0;
	private int mExtractTotalFileCount = 0;
	private int mExtractProgressFileCount = 0;

	/**
	 * Separate locks for the failed and succeeded counters; checkAllExtractFinished takes each
	 * briefly to read a consistent value.
	 */
	private ReentrantLock mExtractFailedLock = new ReentrantLock();
	private ReentrantLock mExtractSucceededLock = new ReentrantLock();

	/**
	 * Stores the URL in the static mDeepLinkUrl declared at the end of the class, so it outlives
	 * this activity instance; null and "" are stored too, only the debug log is skipped for them.
	 */
	public static void SetDeepLinkUrl(String deepLinkUrl) 
	{
		if (deepLinkUrl != null && !deepLinkUrl.isEmpty()) 
		{
			if (Utile.isDebug()) {
				Utile.LogDebug("AdjustHelper", "MobaGameUnityActivity, SetDeepLinkUrl: " + deepLinkUrl);
			}
		}

		mDeepLinkUrl = deepLinkUrl;
	}

	/**
	 * Maps a stored null to "", so callers always get a non-null string.
	 */
	public static String GetDeepLinkUrl() 
	{
		if (mDeepLinkUrl == null) {
			return "";
		}

		return mDeepLinkUrl;
	}

	//
	// Activity methods
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// These setup steps run before super.onCreate; a Throwable from the GPM init is only
		// logged so startup goes on.
		mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
		ActivityInstanceManager.SetupEnvironment(this);
		AppInfo.InitActivity(this, false);
		AppInfo.setExtractAll(false);
		try {
			AndroidUtile.initGPM(this.getApplication(), MobaGameUnityActivity.class.getCanonicalName(), false);
		} catch (Throwable throwable) {
			Log.e(TAG, "onCreate, init GPM, Throwable: " + throwable.toString());
		}

		// Utile.checkAppReplacingState runs after the base Activity is created and before the
		// exception handler is installed.
		super.onCreate(savedInstanceState);

		Utile.checkAppReplacingState(this, true);
		
		try {
			ExceptionHandlerManager.SetDebug(AppInfo.isDebugMode());
			ExceptionHandlerManager.Install(this);
		} catch (Throwable throwable) {
			Log.e(TAG, "onCreate, init ExceptionHandler, Throwable: " + throwable.toString());
		}

		checkThemeAndDismissSystemBar("onCreate");

		try {
			mPersistentFilesPath = DeviceEnvironment.GetPersistentDataPath();
			// Stores the current path and resets the extracted-resources flag to "" on every
			// launch; extractAll sets it to "1" when extraction actually starts.
			Utile.SetSharedPreferences(this, "__Extracted_PersistentFilesPath__", mPersistentFilesPath, true);
			Utile.SetSharedPreferences(this, "__If_Extracted_Resources__", "", true);

			// The marker path is derived only if GetPersistentAssetsDataPath succeeds; otherwise
			// both fields keep their "" defaults.
			mPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
			mExtractorPath = mPersistentAssetsDataPath + "_extractor_";
		} catch (Throwable throwable) {
			Log.e(TAG, "onCreate, init DeviceEnvironment, Throwable: " + throwable.toString());
		}

		try {
			DeviceInformation.Init(getApplicationContext(), this, false);
			DeviceInformation.FatchWifiStateInfo(this);
		} catch (Throwable throwable) {
			Log.e(TAG, "onCreate, init DeviceInformation, Throwable: " + throwable.toString());
		}

		try {
			SDKReportClient.Init(this, true);
		} catch (Throwable throwable) {
			Log.e(TAG, "onCreate, init SDKReportClient, Throwable: " + throwable.toString());
		}

		// Passes the assets path even when the try above failed, in which case the value is "".
		SDKReportManager.getInstance().SetPersistentAssetsDataPath(mPersistentAssetsDataPath);

		// Must precede checkResources, which probes archive names through FileUtile.IsFileExist.
		FileUtile.SetAssetManager(getAssets());

		// Chooses the archive name and part count in Utile before any extraction can be planned;
		// if no archive is found Utile's existing values are left untouched.
		checkResources();

		// Configures DynamicSOLoader and UnityConfig with the assets path; checkStartUnity later
		// relies on UnityConfig.canStartUnity.
		loadIL2CPP();

		PushNotification.getInstance().init(this);

		// Reads deep-link data and notification extras from the launch intent.
		ParseDeeplink();
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		try {
			super.onNewIntent(intent);
			
			// Replaces the stored intent so ParseDeeplink and the later hand-off in
			// checkStartUnity, which both call getIntent, see the new one.
			this.setIntent(intent);

			checkThemeAndDismissSystemBar("onNewIntent");

			ParseDeeplink();
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", onNewIntent, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	@Override
	protected void onStart() 
	{
		// Each lifecycle override wraps the super call so any Throwable is logged and sent via
		// SDKReportClient.SendError instead of propagating.
		try {
			super.onStart();
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", onStart, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}
	
	@Override
	protected void onResume() 
	{
		try {
			super.onResume();

			checkThemeAndDismissSystemBar("onResume");
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", onResume, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	@Override
	protected void onPause() 
	{
		try {
			super.onPause();
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", onPause, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	@Override
	protected void onStop() 
	{
		try {
			super.onStop();
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", onStop, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	@Override
	protected void onDestroy() 
	{
		try {
			super.onDestroy();
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", onDestroy, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) 
	{
		try {
			super.onWindowFocusChanged(hasFocus);

			// Focus gain is what triggers the start decision; repeated gains are filtered by the
			// pending-handler guard and the state flags in checkStartUnity.
			if (hasFocus) {
				checkThemeAndDismissSystemBar("onWindowFocusChanged");

				checkStartUnity("onWindowFocusChanged");
			}
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", onWindowFocusChanged, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Only the key code is tested, so both down and up events for back are consumed while
		// extracting; all other keys pass through.
		if (mIsExtracting) 
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
			{
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	//
	// Methods
	private void checkThemeAndDismissSystemBar(final String info) 
	{
		try {
			// The theme is re-set on each call, then system bars are hidden with forceSet true.
			setTheme(mThemeStyle);

			dismissSystemBar(info, true);
		} catch (Throwable throwable) {
			Log.e(TAG, "checkThemeAndDismissSystemBar, Throwable: " + throwable.toString());
		}
	}

	@SuppressWarnings("deprecation")
	private void dismissSystemBar(final String info, final boolean forceSet) 
	{
		// Below KitKat (API 19) the method returns without touching the bars;
		// SYSTEM_UI_FLAG_IMMERSIVE_STICKY used in getNewSystemUiVisibility needs API 19.
		if (Utile.GetAndroidVersionCode() < Build.VERSION_CODES.KITKAT) {
			return;
		}

		try 
		{
			final String from = (info == null) ? "null" : info;

			if (AppInfo.isDebugMode()) {
				Log.d(TAG, "dismissSystemBar, from: " + from + ", forceSet: " + forceSet);
			}

			// With forceSet the flags are first reset to VISIBLE, so the comparison below always
			// leads to a fresh set of the immersive flags.
			if (forceSet) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}

			int uiOption = getWindow().getDecorView().getSystemUiVisibility();
			int newUiOption = getNewSystemUiVisibility();
			// Without forceSet the flags are written only when they differ from the current ones.
			if (newUiOption != uiOption || forceSet) 
			{
				getWindow().getDecorView().setSystemUiVisibility(newUiOption);
			}
		} catch (Throwable throwable) {
			Log.e(TAG, "dismissSystemBar, from: " + info + ", Throwable: " + throwable.toString());
		}
	}

	private void loadIL2CPP()
	{
		try 
		{
			// DynamicSOLoader is a singleton; all settings are applied before UnityConfig.init
			// reads the same assets path.
			DynamicSOLoader.getInstance().setLoggable(AppInfo.isDebugMode());
			DynamicSOLoader.getInstance().setGameProcess(false);
			DynamicSOLoader.getInstance().setActivity(this);
			DynamicSOLoader.getInstance().setPersistentAssetsDataPath(mPersistentAssetsDataPath);
			DynamicSOLoader.getInstance().setUseMD5(true);

			UnityConfig.setPersistentAssetsDataPath(mPersistentAssetsDataPath);
			UnityConfig.init(this);

			String scriptingBackend = UnityConfig.getScriptingBackend(this);
			int cpuArchitecture = UnityConfig.getCPUArchitecture(this);
			int repackIL2CPPVersion = UnityConfig.getRepackIL2CPPVersion(this);

			String info = "loadIL2CPP, CPUArchitecture: " + cpuArchitecture;
			// The architecture code only adds a label to the log text: 1 gives "(x86)", 2 "(arm)",
			// 3 "(arm64)"; any other value prints the bare number.
			if (cpuArchitecture == 1) {
				info += "(x86)";
			} else if (cpuArchitecture == 3) {
				info += "(arm64)";
			} else if (cpuArchitecture == 2) {
				info += "(arm)";
			}
			
			// The returned backend is matched against the three UnityConfig constants only to pick
			// a log suffix; an unmatched value adds nothing.
			if (scriptingBackend == UnityConfig.kScriptingBackendRepackIL2CPP) {
				info += ", This is Repack IL2CPP version: " + repackIL2CPPVersion;
			} else if (scriptingBackend == UnityConfig.kScriptingBackendIL2CPP) {
				info += ", This is Unity IL2CPP version";
			} else if (scriptingBackend == UnityConfig.kScriptingBackendMono) {
				info += ", This is Unity Mono version";
			}

			info += ", useMD5: " + DynamicSOLoader.getInstance().useMD5();
			boolean useXXHash = DynamicSOLoader.getInstance().checkUseXXHash();
			long lxxhash = DynamicSOLoader.getInstance().getXXHashSeed();
			info += ", useXXHash: " + useXXHash + ", lXXHashSeed: " + lxxhash;
			Log.d(TAG, info);

			// Stored on SDKReportClient before the first log is sent.
			SDKReportClient.mScriptingBackend = scriptingBackend;
			SDKReportClient.SendLogLite("Enter Application");
			SDKReportClient.SendError(TAG + ", " + info);

			// The detail is backend plus "-" plus the repack version only for the repack backend;
			// for example repack version 5 gives "<backend>-5", other backends give "<backend>-".
			SDKReportManager.getInstance().reportColdStartApp(this, "Main-loadIL2CPP"
				, scriptingBackend + "-" + ((scriptingBackend == UnityConfig.kScriptingBackendRepackIL2CPP) ? String.valueOf(repackIL2CPPVersion) : ""));
		} catch (Throwable throwable) {
			Log.e(TAG, "loadIL2CPP, Throwable: " + throwable.toString());
		}
	}

	private void checkStartUnity(final String info) 
	{
		// Guard against stacking: while a check is queued, further calls log "running..." and
		// return.
		if (mCheckStartUnityHandler != null) // checking
		{
			Log.d(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info) + ", running...");
			return;
		}
		
		try 
		{
			final MobaGameMainActivityWithExtractor mainActivity = this;
			// Killed, no-space and extracting states each return after reporting a distinct
			// suffix, in that order of priority.
			if (mIsKilled) 
			{
				Log.d(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info) + ", killed...");
				SDKReportManager.getInstance().reportColdStartApp(this, "Main-CheckStartUnity", ((info == null) ? "null" : info) + "-Killed");
				return;
			}

			if (mIsNoSpaceErrorShown) 
			{
				Log.d(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info) + ", no space...");
				SDKReportManager.getInstance().reportColdStartApp(this, "Main-CheckStartUnity", ((info == null) ? "null" : info) + "-NoSpace");
				return;
			}

			if (mIsExtracting) 
			{
				Log.d(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info) + ", extracting...");
				SDKReportManager.getInstance().reportColdStartApp(this, "Main-CheckStartUnity", ((info == null) ? "null" : info) + "-Extracting");
				return;
			}

			// Runs 50 ms later on the main looper; the decision to extract or launch is made
			// there, not in the caller.
			mCheckStartUnityRunnable = new Runnable() 
			{
				@Override
				public void run() 
				{
					// Cleared first so a later call, such as the one from the progress runnable
					// after extraction, can queue a new check.
					mCheckStartUnityHandler = null;
					mCheckStartUnityRunnable = null;

					// A non-null, non-empty result means extraction is required; its text becomes
					// part of the extraction label.
					String canStartInfo = UnityConfig.canStartUnity(TAG, info, true);
					if (canStartInfo != null && !canStartInfo.isEmpty()) 
					{
						if (AppInfo.isDebugMode()) {
							Log.d(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info) + ", info: " + canStartInfo);
						}

						SDKReportManager.getInstance().reportColdStartApp(mainActivity, "Main-CheckStartUnity", ((info == null) ? "null" : info) + "-Extract");
						try 
						{
							ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

							// Before extracting, any running process named with the package plus
							// ":UnityKillsMe" (compared ignoring case) is killed by pid.
							List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
							for (ActivityManager.RunningAppProcessInfo rai : processInfos) 
							{
								String pkgName = getPackageName() + ":UnityKillsMe";
								if (rai.processName.equalsIgnoreCase(pkgName)) 
								{
									Log.d(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info) + ", info: " + canStartInfo + ", kill Unity process: " + rai.pid);
									android.os.Process.killProcess(rai.pid);
								}
							}
						} catch (Throwable throwable) {
							Log.e(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info) + ", kill Unity process, Throwable: " + throwable.toString());
						}

						// For example a result of "X" yields the label "Extract With X", which
						// extractAll uses as the report source.
						String command = "Extract With " + canStartInfo;
						extractAll(command);
						return;  // return when extracting
					}

					if (AppInfo.isDebugMode()) {
						Log.d(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info));
					}

					// Only the kill tag stops here; any other tag launches, and the check for 3000
					// only changes the log and report label.
					int buddleTag = Utile.GetBuddleTag(mainActivity);
					if (buddleTag == 600) // MAIN_KILL
					{
						Log.d(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info) + ", tag: MAIN_KILL");
						SDKReportManager.getInstance().reportColdStartApp(mainActivity, "Main-CheckStartUnity", ((info == null) ? "null" : info) + "-MAIN_KILL");
						killMe();
						return;
					} 
					Log.d(TAG, "checkStartUnity, from: " + ((info == null) ? "null" : info) + ", tag: " + ((buddleTag == 3000) ? "UNITY_RESTART" : "MAIN_START_UNITY"));

					SDKReportManager.getInstance().reportColdStartApp(mainActivity, "Main-CheckStartUnity", ((info == null) ? "null" : info) + "-" + ((buddleTag == 3000) ? "UNITY_RESTART" : "MAIN_START_UNITY"));
					
					// Old tasks of this app are finished before the game activity is started.
					finishAndRemoveNoAvailableTasks();

					// Sends tag 400 and the current intent, which onNewIntent keeps up to date, to
					// MobaGameUnityActivity.
					Utile.SendTag2ActivityWithIntent(
						mainActivity, 
						400, 
						MobaGameUnityActivity.class, 
						mainActivity.getIntent());
				}
			};
			// Posted on the main looper regardless of the calling thread.
			mCheckStartUnityHandler = new Handler(Looper.getMainLooper());
			mCheckStartUnityHandler.postDelayed(mCheckStartUnityRunnable, 50);
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", checkStartUnity, from: " + ((info == null) ? "null" : info) + ", Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	/**
	 * Collects this app's tasks from ActivityManager.getAppTasks and finishes all but the last one
	 * in list order; does nothing below API 21.
	 */
	private void finishAndRemoveNoAvailableTasks() 
	{
		// API >= 21
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}

		try 
		{
			ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
			List<ActivityManager.AppTask> selfAppTasks = null;
			if (appTasks != null) {
				for (ActivityManager.AppTask item : appTasks) {
					// Tasks whose origActivity is null are skipped, as are tasks of other
					// packages.
					if (item.getTaskInfo().origActivity != null) {
						String pkgName = item.getTaskInfo().origActivity.getPackageName();
						if (pkgName.equals(getPackageName())) {
							if (selfAppTasks == null) {
								selfAppTasks = new ArrayList<ActivityManager.AppTask>();
							}
							selfAppTasks.add(item);
						}
					}
				}
			}

			// For example three own tasks finish indices 0 and 1 and keep index 2; with zero or
			// one own task nothing is finished.
			if (selfAppTasks != null) {
				// keep the last task of this app, finish the others
				for (int i=0; i<selfAppTasks.size()-1; i++) {
					try {
						selfAppTasks.get(i).finishAndRemoveTask();
					} catch (Throwable throwable) {
						if (AppInfo.isDebugMode()) {
							Log.e(TAG, "finishAndRemoveNoAvailableTasks, finishAndRemoveTask, Throwable: " + throwable.toString());
						}
					}
				}
			}
		} catch (Throwable throwable) {
			// The logging in the outer catch is itself wrapped; only if that throws is the error
			// sent through SDKReportClient.
			try {
				if (AppInfo.isDebugMode()) {
					Log.e(TAG, "finishAndRemoveNoAvailableTasks, Throwable: " + throwable.toString());
				}
			} catch (Throwable throwable2) {
				String errorMsg = TAG + ", finishAndRemoveNoAvailableTasks, Throwable: " + throwable2.toString();
				Log.e(TAG, errorMsg);
				SDKReportClient.SendError(errorMsg);
			}
		}
	}

	private void ParseDeeplink() 
	{
		try 
		{
			// Handles three sources on the current intent: the data URI, the notification bundle
			// and all extras flattened to JSON.
			Intent intent = this.getIntent();
			if (intent != null) 
			{
				Uri uri = intent.getData();
				if (uri != null) 
				{
					if (AppInfo.isDebugMode()) {
						Log.d(TAG, "ParseDeeplink, getData: " +  uri.toString());
					}

					// The whole URI string is stored in the static deep-link field.
					SetDeepLinkUrl(uri.toString());
				}

				// Present when the launch came from a notification click; missing fields default
				// to "" before being passed to the push reporter.
				Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
				if (bundle != null) 
				{
					String pushName = bundle.getString("name", "");
					String pushTime = bundle.getString("end_time", "");
					String pushTestId = bundle.getString("test_id", "");
					String usrLabel = bundle.getString("usr_label", "");
					if (AppInfo.isDebugMode()) {
						Log.d("NotificationClickReceiver", 
							TAG + ", ParseDeeplink, hasExtra, name: " + pushName + ", test_id:" + pushTestId + ", end_time:" + pushTime + ", usr_label:" + usrLabel);
					}

					PushNotification.getInstance().setLaunchNotification(pushName);

					PushNotification.PushReporter.report(this, pushName, "|0|0|0|1|0|", pushTestId, "1", pushTime, usrLabel);
				}

				// Stays "" when there are no extras or JSON building fails; setLaunchExtras is
				// called either way, so a previous value is overwritten.
				String jsonStr = "";
				final Bundle extras = intent.getExtras();
				if (extras != null) 
				{
					Set<String> keys = extras.keySet();
					if (keys != null && keys.size() > 0) 
					{
						Map<String, String> saveMap = new HashMap<String, String>();
						for (String key : keys) 
						{
							try 
							{
								// A key whose value is null throws on toString and is skipped by
								// the catch; non-string values, including the notification bundle
								// itself, are stored as their toString text.
								String value = extras.get(key).toString();
								saveMap.put(key, value);
								if (AppInfo.isDebugMode()) {
									Log.d(TAG, "ParseDeeplink, getExtras, key: " + key + ", value: " + value);
								}
							} catch (Throwable throwable) {
								if (AppInfo.isDebugMode()) {
									Log.e(TAG, "ParseDeeplink, getExtras, Throwable: " + throwable.toString());
								}
							}
						}

						try {
							jsonStr = new JSONObject(saveMap).toString();
						} catch (Throwable throwable) {
							if (AppInfo.isDebugMode()) {
								Log.e(TAG, "ParseDeeplink, getExtras, JSONObject Throwable: " + throwable.toString());
							}
						}
					}
				}

				// Reached for any non-null intent, even one without extras.
				PushNotification.getInstance().setLaunchExtras(jsonStr);
			}
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", ParseDeeplink, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	private void killMe() 
	{
		// Set before anything else so a concurrent checkStartUnity call returns instead of
		// launching.
		mIsKilled = true;
		try {
			try {
				// Drops a queued start check so it cannot run between finish and the process kill.
				if (mCheckStartUnityHandler != null && mCheckStartUnityRunnable != null) {
					mCheckStartUnityHandler.removeCallbacks(mCheckStartUnityRunnable);
				}
			} catch (Throwable throwable) {
				String errorMsg = TAG + ", killMe, removeCallbacks, Throwable: " + throwable.toString();
				Log.e(TAG, errorMsg);
				SDKReportClient.SendError(errorMsg);
			}
			
			// exit current activity
			Intent curIntent = getIntent();
			if (curIntent != null) {
				// The intent is tagged with __ACTIVITY_TAG_ = -1 before finishing.
				curIntent.putExtra("__ACTIVITY_TAG_", -1);
			}
			// Blocks for up to about 5 seconds so pending reports get a chance to send before the
			// process is killed.
			checkReport("killMe");
		
			Log.d(TAG, TAG + ", killMe, pid: " + android.os.Process.myPid() + ", tid: " + android.os.Process.myTid() + ", threadId: " + Thread.currentThread().getId());
			
			try {
				finish();
			} catch (Throwable ignore) {
				Log.e(TAG, "killMe, finish, Throwable: " + ignore.toString());
			}

			try {
				// Kills this process; nothing after this call is expected to run in it.
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Throwable ignore) {
				Log.e(TAG, "killMe, killProcess, Throwable: " + ignore.toString());
			}
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", killMe, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	private void checkReport(final String info)
	{
		// Returns at once when neither SDKReportClient nor SDKCommonReport is running; otherwise
		// polls every 50 ms.
		final String from = (info == null) ? "null" : info;
		try {
			long beginTime = System.currentTimeMillis();
			// These warnings only appear when a reporter is already busy at entry.
			if (SDKReportClient.IsRunning()) {
				Log.w(TAG, TAG + ", checkReport: " + from + ". SDKReportClient is running...");
			}
			if (SDKCommonReport.IsRunning()) {
				Log.w(TAG, TAG + ", checkReport: " + from + ". SDKCommonReport is running...");
			}
			// wait for the reports to finish, at most 5 seconds
			while (SDKReportClient.IsRunning() || SDKCommonReport.IsRunning()) {
				try{
					Thread.sleep(50);
				} catch (Throwable ignore){}
	
				// Elapsed time is measured after each 50 ms sleep; at 5000 ms or more it logs
				// whole seconds (5000 ms prints 5) and gives up.
				long waitingTime = System.currentTimeMillis() - beginTime;
				if (waitingTime >= 5000) {
					Log.w(TAG, TAG + ", checkReport: " + from + ". Has been waiting for " + (waitingTime/1000) + " seconds, there may be a network error!");
					return;
				}
			}
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", checkReport, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	private void checkResources() 
	{
		// The first archive found wins, in the order 1, 2, 4, 8 parts; the name stored is always
		// the first part, which extractAll rewrites per part.
		if (FileUtile.IsFileExist("Resources.dat")) {
			Utile.Z7RESOURCE_NAME = "Resources.dat";
			Utile.kZ7RESOURCE_COUNT = 1;
		} else if (FileUtile.IsFileExist("Resources2-1.dat")) {
			Utile.Z7RESOURCE_NAME = "Resources2-1.dat";
			Utile.kZ7RESOURCE_COUNT = 2;
		} else if (FileUtile.IsFileExist("Resources4-1.dat")) {
			Utile.Z7RESOURCE_NAME = "Resources4-1.dat";
			Utile.kZ7RESOURCE_COUNT = 4;
		} else if (FileUtile.IsFileExist("Resources8-1.dat")) {
			Utile.Z7RESOURCE_NAME = "Resources8-1.dat";
			Utile.kZ7RESOURCE_COUNT = 8;
		}
	}

	/**
	 * Starts one asset task per archive part plus one file task for libResources.so when it can be
	 * found, and shows the progress screen; completion is handled by the callbacks.
	 */
	private void extractAll(final String info) 
	{
		// Null or empty labels fall back to "Extract With".
		final String from = (info != null && !info.isEmpty()) ? info : "Extract With";

		if (mIsExtracting) 
		{
			Log.w(TAG, "extractAll, info: " + from + ", extracting...");
			return;
		}

		try {
			// Cancels any leftover progress tick and nulls the fields, which showExtractScreen
			// requires before it will build a new screen and runnable.
			if (mExtractHandler != null && mExtractRunnable != null) 
			{
				Log.w(TAG, "extractAll, info: " + from + ", ExtractHandler is not null");
				mExtractHandler.removeCallbacks(mExtractRunnable);
			}

			mExtractHandler = null;
			mExtractRunnable = null;
		} catch (Throwable ignore) {
		}

		// The screen is shown before the state below is reset; the first tick runs 50 ms later.
		showExtractScreen();

		// Counters are zeroed per run; the task map is not reset here.
		mIsExtracting = true;
		mExtractRealPercent = 0;
		mExtractFakePercent = 0;
		mResourceTotalCount = 0;
		mResourceSucceededCount = 0;
		mResourceFailedCount = 0;
		// Reset to "" here; checkAllExtractFinished later writes "1" when any task failed, "2"
		// when the version copy or marker write failed, and "0" on success.
		Utile.SetSharedPreferences(this, "__Extracted_Result__", "", true);

		try {
			// The UUID joins three AppInfo values with "&" and is stored both in preferences and
			// in AppInfo.
			String uuid = AppInfo.getAPKUUId() + "&" + AppInfo.getInstallUUID() + "&" + AppInfo.getSceneSessionId();
			Utile.SetSharedPreferences(this, "__Extracted_UUID__", uuid, true);
			Utile.SetSharedPreferences(this, "__If_Extracted_Resources__", "1", true);
			Utile.SetSharedPreferences(this, "__First_Launch_After_Extracted__", "", true);
			Utile.SetSharedPreferences(this, "__First_Start_After_Extracted__", "", true);
			AppInfo.setExtractUUId(uuid);
			AppInfo.setExtractAll(true);
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", extractAll, info: " + from + ", SetExtractInfo, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}

		// Extract start
		mBeginExtractTime = System.currentTimeMillis();
		// API Level
		if (Utile.GetAndroidVersionCode() <= Build.VERSION_CODES.P) {
			// PSS is sampled only up to Android 9 (API 28); on newer versions mBeginExtractPSS
			// stays 0 in every report.
			mBeginExtractPSS = Utile.GetTotalPSS(this);
		}

		// memory per task: 16 MB shared by all resource tasks
		long taskMemory = (Utile.kZ7RESOURCE_COUNT > 0) ? (16L * 1024 * 1024 / Utile.kZ7RESOURCE_COUNT) : (16L * 1024 * 1024);

		// Read once and reused in every report for this run.
		mZ7Version = SevenZipInterface.getVersion();
		Utile.SetSharedPreferences(this, "__Extracted_Version__", mZ7Version, true);

		SDKReportManager.getInstance().reportExtract(this
			, "Extract Start"
			, 0
			, from
			, mBeginExtractPSS
			, 0 // mEndExtractPSS
			, Utile.kZ7RESOURCE_COUNT
			, mZ7Version
		);

		// Passes the current thread's looper, which is the main looper when reached through the
		// checkStartUnity runnable.
		SevenZipManager.getInstance().setHandlerCallback(Looper.myLooper(), this);

		try {
			// For example with four parts this is "4-1", the suffix replaced in each part name.
			String zResourceCountStr = Utile.kZ7RESOURCE_COUNT + "-1";
			for (int i=1; i<=Utile.kZ7RESOURCE_COUNT; i++) 
			{
				// Incremented before each task is added, so the total counts planned tasks.
				mResourceTotalCount++;

				// With "Resources4-1.dat" and count 4 this gives "Resources4-1.dat" through
				// "Resources4-4.dat"; with "Resources.dat" and count 1 there is no "1-1" in the
				// name, so it stays unchanged.
				String resourceName = Utile.Z7RESOURCE_NAME.replace(zResourceCountStr, Utile.kZ7RESOURCE_COUNT + "-" + i);

				// Rounded up to whole MB for the report, so 1.2 MB reports 2; a size lookup
				// failure reports 0 but the task is still added.
				int zResourceSize = 0;
				try {
					// bytes to MB
					zResourceSize = (int)Math.ceil(FileUtile.GetFileSize(resourceName) / (1024.0F * 1024.0F));
				} catch (Throwable throwable) {
					String errorMsg = TAG + ", extractAll, info: " + from + ", Extract Resources.dat GetFileSize, Throwable: " + throwable.toString();
					Log.e(TAG, errorMsg);
				}

				// Task ids run 1..N for the parts; each gets the same per-task memory, for example
				// 4 MB each with four parts.
				SevenZipManager.getInstance().addAssetTask(i, getAssets(), resourceName, mPersistentAssetsDataPath, taskMemory);

				SDKReportManager.getInstance().reportExtract(this
					, from
					, zResourceSize
					, resourceName
					, mBeginExtractPSS
					, mEndExtractPSS // end
					, Utile.kZ7RESOURCE_COUNT
					, mZ7Version
				);
			}
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", extractAll, info: " + from + ", Extract Resources.dat, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}

		try {
			// The library task is planned only when an existing libResources.so is found; any
			// missing step is reported as an error and extraction continues with the resource
			// tasks alone.
			ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
			if (applicationInfo != null)
			{
				String nativeLibraryDir = applicationInfo.nativeLibraryDir;
				if (nativeLibraryDir != null && !nativeLibraryDir.isEmpty()) 
				{
					// The installed native library directory is tried first; the APK fallbacks
					// only run when the file is not there.
					File soFile = new File(applicationInfo.nativeLibraryDir, "libResources.so");
					if (!soFile.exists()) {
						// When the library is not in nativeLibraryDir, it is copied out of the
						// APK, first through a jar URL and then by scanning the zip. If both fail,
						// soFile stays the missing file and the error branch below reports it.
						String realPath = extractFromJarFile();
						if (TextUtils.isEmpty(realPath)) {
							realPath = extractFromZipFile();
						}
			
						if (!TextUtils.isEmpty(realPath)) {
							soFile = new File(realPath);
						}
					}
			
					if (soFile.exists()) 
					{
						int soSize = 0;
						try {
							soSize = (int)Math.ceil(soFile.length() / (1024.0F * 1024.0F));
						} catch (Throwable throwable) {
							String errorMsg = TAG + ", extractAll, info: " + from + ", Extract libResources.so GetFileSize, Throwable: " + throwable.toString();
							Log.e(TAG, errorMsg);
						}

						// The library task takes the next id after the parts, for example id 5
						// with four parts, and raises the total that checkAllExtractFinished waits
						// for.
						mResourceTotalCount++;
						SevenZipManager.getInstance().addFileTask(mResourceTotalCount, soFile.getAbsolutePath(), mPersistentAssetsDataPath, taskMemory);
						SDKReportManager.getInstance().reportExtract(this
									, from
									, soSize
									, soFile.getAbsolutePath()
									, mBeginExtractPSS
									, mEndExtractPSS
									, Utile.kZ7RESOURCE_COUNT
									, mZ7Version
								);
					}
					else 
					{
						String errorMsg = TAG + ", extractAll, info: " + from + ", libResources.so is not exists in path: " + soFile.getAbsolutePath();
						Log.e(TAG, errorMsg);
						SDKReportClient.SendError(errorMsg);
					}
				}
				else 
				{
					String errorMsg = TAG + ", extractAll, info: " + from + ", Extract libResources.so, nativeLibraryDir is null or empty";
					Log.e(TAG, errorMsg);
					SDKReportClient.SendError(errorMsg);
				}
			}
			else 
			{
				String errorMsg = TAG + ", extractAll, info: " + from + ", Extract libResources.so, applicationInfo is null";
				Log.e(TAG, errorMsg);
				SDKReportClient.SendError(errorMsg);
			}
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", extractAll, info: " + from + ", Extract libResources.so, Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
		}
	}

	/**
	 * Asks the class loader, through reflection on findLibrary, where the "Resources" library
	 * lives; returns null on failure or when none is found.
	 */
	private String getResourcesPath() {
		String path = null;
		ClassLoader classLoader = MobaGameMainActivityWithExtractor.class.getClassLoader();
		try {
			// findLibrary is looked up on the loader's runtime class; any reflection or invocation
			// exception returns null.
			Method method = classLoader.getClass().getMethod("findLibrary", String.class);
			method.setAccessible(true);
			path = (String) method.invoke(classLoader, "Resources");
		} catch (Exception e) {
			String msg = "getResourcesPath, Exception:" + e;
			Log.d(TAG, msg);
			SDKReportClient.SendError(msg);
			return path;
		}
		// The remaining code only runs for a non-null path.
		if (path == null) {
			Log.e(TAG, "MobaGameMainActivityWithExtractor, getResourcesPath, path is null");
			return null;
		}
		// On API 30 and above the path is checked against the live install; if its install root no
		// longer exists it is rebuilt under the current nativeLibraryDir.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) { // Android 11 and above

			String newPath = null;
			try {
				if (!path.contains("!")) {
					// not contain split_config.{abi}.apk
					Log.e(TAG, "MobaGameMainActivityWithExtractor, getResourcesPath, " + "! not found in path. " + path);
					SDKReportClient.SendError("MobaGameMainActivityWithExtractor, getResourcesPath, " + "! not found in path. " + path);
					return path;
				}

				// The install root is the part before the last "/split_config."; paths without a
				// "!" or this marker are returned unchanged.
				int startIndex = path.lastIndexOf("/split_config.");
				if (startIndex < 0) {
					// not contain split_config.{abi}.apk
					Log.e(TAG, "MobaGameMainActivityWithExtractor, getResourcesPath, " + "/split_config. not found in path");
					SDKReportClient.SendError("MobaGameMainActivityWithExtractor, getResourcesPath, " + "/split_config. not found in path");
					return path;
				}
				// If this directory still exists the original path is kept.
				String installRoot = path.substring(0, startIndex);

				File installDir = new File(installRoot);
				if (installDir.exists()) {
					Log.e(TAG, "MobaGameMainActivityWithExtractor, getResourcesPath, " + "install Root:" + installRoot);
					// the package is installed
					return path;
				}
				// A null nativeLibraryDir, or one that already sits under the old root, also keeps
				// the original path.
				String nativeLibraryDir = getApplicationInfo().nativeLibraryDir;
				if (nativeLibraryDir == null || nativeLibraryDir.contains(installRoot)) {
					return path;
				}

				// The new root is the grandparent of nativeLibraryDir, so "<root>/lib/<abi>" gives
				// "<root>", and the split name and entry part of the old path are appended to it.
				String newInstallRoot = new File(nativeLibraryDir)
						.getParentFile().getParentFile().getAbsolutePath();
				newPath = newInstallRoot + path.substring(startIndex);
				Log.d(TAG, "getResourcesPath, new path:" + newPath);

				// The APK part is everything before the last "!/lib/"; if the APK file is missing
				// the original path is returned. If that marker is absent, substring throws and
				// the catch returns newPath.
				int endIndex = newPath.lastIndexOf("!/lib/");
				File apkFile = new File(newPath.substring(0, endIndex));
				if (!apkFile.exists()) {
					Log.e(TAG, "MobaGameMainActivityWithExtractor, getResourcesPath, new path not exists. " + newPath);
					SDKReportClient.SendError("MobaGameMainActivityWithExtractor, getResourcesPath, new path not exists. " + newPath);
					return path;
				}
				Log.e(TAG, "MobaGameMainActivityWithExtractor, getResourcesPath, " + "done");
				path = newPath;
			} catch (Exception e) {
				String msg = "getResourcesPath, Exception:" + e;
				Log.d(TAG, msg);
				SDKReportClient.SendError(msg);
				// once the new path is built it is returned even if the check failed
				return (newPath != null) ? newPath : path;
			}
		}
		return path;
	}

	private String extractFromJarFile() {
		String path = null;
		try {
			String apkPath = getResourcesPath();
			String source = "jar:file://" + apkPath;
			InputStream is = null;
			try {
				URL url = new URL(source);
				URLConnection connection = url.openConnection();
				is = connection.getInputStream();
			} catch (Exception e) {
				Log.e(TAG, "MobaGameMainActivityWithExtractor, extractFromJarFile, OpenInputStream, Exception: " + e.toString());
				SDKReportClient.SendError("MobaGameMainActivityWithExtractor, extractFromJarFile, OpenInputStream, Exception: " + e.toString());
			}

			// A null stream from a failed open makes writeStream2Dat return null, so this method
			// then returns null.
			String result = writeStream2Dat(is, "extractFromJarFile");
			if (!TextUtils.isEmpty(result)) {
				path = result;
			}
		} catch (Exception e) {
			String msg = "MobaGameMainActivityWithExtractor, extractFromJarFile, a, Exception: " + e.toString();
			LogService.E(TAG, msg);
			Log.e(TAG, msg);
			SDKReportClient.SendError(msg);
		}
		return path;
	}

	/**
	 * Looks up libResources.so inside the APK that holds the native libraries.
	 * @return path of the written copy, or null
	 */
	private String extractFromZipFile() {
		String path = null;
		String apkPath = null;
		try {
			// The APK path is the library path up to its last "!"; a null path or one without "!"
			// throws here and the method returns null.
			String dexPath = getResourcesPath();
			int indexApk = dexPath.lastIndexOf("!");
			apkPath = dexPath.substring(0, indexApk);
		} catch (Exception e) {
			String msg = "MobaGameMainActivityWithExtractor, extractFromZipFile, find apk, Exception: " + e.toString();
			Log.e(TAG, msg);
			SDKReportClient.SendError(msg);
			return null;
		}
		// An empty prefix, as with a path that starts with "!", also returns null.
		if (TextUtils.isEmpty(apkPath)) {
			return null;
		}

		ZipFile zipFile = null;
		ZipEntry zipEntry = null;
		try {
			// Entries are scanned in order and the first whose name ends with libResources.so is
			// used.
			zipFile = new ZipFile(apkPath);

			Enumeration e = zipFile.entries();
			if (e == null) {
				closeZipFile(zipFile);
				return null;
			}
			while (e.hasMoreElements()) {
				ZipEntry temp = (ZipEntry) e.nextElement();
				if (temp.getName().endsWith("libResources.so")) {
					zipEntry = temp;
					break;
				}
			}
		} catch (Exception e) {
			String msg = "MobaGameMainActivityWithExtractor, extractFromZipFile, find Resources Exception: " + e.toString();
			LogService.E(TAG, msg);
			Log.e(TAG, msg);
			SDKReportClient.SendError(msg);
		}
		// Also reached when the ZipFile constructor failed, leaving zipFile null; closeZipFile
		// accepts null.
		if (zipEntry == null) {
			closeZipFile(zipFile);
			return null;
		}

		// 生成 libResources 文件
		try {
			InputStream inputStream = zipFile.getInputStream(zipEntry);
			String result = writeStream2Dat(inputStream, "extractFromZipFile");
			if (!TextUtils.isEmpty(result)) {
				path = result;
			}
		} catch (Exception e) {
			String msg = "MobaGameMainActivityWithExtractor, extractFromZipFile, find Resources Exception: " + e.toString();
			Log.e(TAG, msg);
			SDKReportClient.SendError(msg);
		}
		closeZipFile(zipFile);
		return path;
	}

	/**
	 * Closes the archive, tolerating null, and only logs a close failure.
	 */
	private static void closeZipFile(ZipFile zipFile) {
		try {
			if (zipFile != null) {
				zipFile.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "closeZipFile, Exception: " + e.toString());
		}
	}

	/**
	 * Copies the stream to DynamicSOLoader's libResources path and returns that path only after a
	 * full copy and flush; returns null for a null stream or any copy error.
	 */
	private String writeStream2Dat(InputStream inputStream, String info) {
		String libPath = null;
		if (inputStream == null) {
			return libPath;
		}

		String fileName = DynamicSOLoader.getInstance().getApplibFilePath("libResources");
		File libFile = new File(fileName);
		// An existing file is deleted first, so the copy never appends to an older one.
		if (libFile.exists()) {
			libFile.delete();
		}
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(inputStream);
			bos = new BufferedOutputStream(new FileOutputStream(libFile));
			// Copies in 8 KB chunks until read returns -1.
			byte[] buffer = new byte[8192];
			int off = 0;
			while ((off = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, off);
			}
			bos.flush();
			// Set only after the flush, so a failure mid-copy leaves the return value null even
			// though a partial file may remain.
			libPath = fileName;
		} catch (Exception e) {
			String c = String.format("writeStream2Dat, from:%s, Exception:%s", info, e.toString());
			String msg = "MobaGameMainActivityWithExtractor, " + c;
			LogService.E(TAG, msg);
			Log.e(TAG, msg);
			SDKReportClient.SendError(msg);
		}
		// All three streams are closed separately so one close failure does not skip the others.
		try {
			if (bos != null) {
				bos.close();
			}
		} catch (Exception e) {
			String msg = String.format("writeStream2Dat, from:%s, close bos, Exception:%s", info, e.toString());
			Log.e(TAG, msg);
		}
		try {
			if (bis != null) {
				bis.close();
			}
		} catch (Exception e) {
			String msg = String.format("writeStream2Dat, from:%s, close bis, Exception:%s", info, e.toString());
			Log.e(TAG, msg);
		}
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (Exception e) {
			String msg = String.format("writeStream2Dat, from:%s, close is, Exception:%s", info, e.toString());
			Log.e(TAG, msg);
		}
		return libPath;
	}

	/**
	 * Builds the extraction layout and starts the 50 ms progress tick; does nothing while a tick
	 * handler exists.
	 */
	private void showExtractScreen() 
	{
		if (mExtractHandler != null)
		{
			Log.d(TAG, "showExtractScreen...");
			return;
		}
	
		// Replaces the whole content view with the extraction screen and fades it in.
		setContentView(R.layout.extrat_screen);

		Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		
		View rv = findViewById(R.id.extrator_parent);
	
		rv.setVisibility(View.VISIBLE);
		rv.setAlpha(1.0F);
		rv.startAnimation(animFadeIn);
		
		mExtractProgressBar = (ClipDrawable)((ImageView)findViewById(R.id.progress_bar)).getDrawable();
		mExtractProgressBar.setLevel(0);
		
		mExtractProgressBarLabel = findViewById(R.id.progress_number_label);
		mExtractProgressBarLabel.setText("");

		// Each tick advances the fake percent and shows the average of the truncated halves of
		// fake and real.
		mExtractRunnable = new Runnable() 
		{
			@Override
			public void run() 
			{
				// The fake percent gains 1 per tick, 2 more when behind the real percent, and 20
				// or 5 more once the real percent reaches 100 or 99.
				mExtractFakePercent += 1;
				
				if (mExtractFakePercent < mExtractRealPercent) {
					mExtractFakePercent += 2;
				}
				
				if (mExtractRealPercent >= 100) {
					mExtractFakePercent += 20;
				} else if (mExtractRealPercent >= 99) {
					mExtractFakePercent += 5;
				}
				
				if (mExtractFakePercent > 100) {
					mExtractFakePercent = 100;
				}
				
				// For example fake 40 and real 60 show 20 + 30 = 50%. With real held at 99 the
				// best is 50 + 49 = 99%, so 100% needs the real percent set to 100.
				int percent = ((int)(mExtractFakePercent * 0.5F)) + ((int)(mExtractRealPercent * 0.5F));
				mExtractProgressBar.setLevel(percent * 100);

				mExtractProgressBarLabel.setText(percent + "%");
				
				// At 100% the tick stops, extraction is marked finished and the start check is run
				// again to launch the game.
				if (percent >= 100) {
					
					if (mExtractHandler != null && mExtractRunnable != null) {
						mExtractHandler.removeCallbacks(mExtractRunnable);

						mExtractHandler = null;
						mExtractRunnable = null;
					}

					mIsExtracting = false;

					checkStartUnity("onExtractFinished");
				} else {
					// Reposts itself only while the fields are set, so nulling them in extractAll
					// stops the chain.
					if (mExtractHandler != null && mExtractRunnable != null) {
						mExtractHandler.postDelayed(mExtractRunnable, 50);
					}
				}
			}
		};
		// The tick always runs on the main looper, where the views are touched.
		mExtractHandler = new Handler(Looper.getMainLooper());
		mExtractHandler.postDelayed(mExtractRunnable, 50);
	}

	/**
	 * Shows a one-time dialog on the UI thread; confirming opens storage settings and kills the
	 * process.
	 */
	private void ShowNoSpaceError(final String info) 
	{
		if (mIsNoSpaceErrorShown) {
			return;
		}

		// The flag is set before posting, so later calls return even if the dialog has not
		// appeared yet.
		mIsNoSpaceErrorShown = true;

		final String errorInfo = "Show no space error(" + ((info == null) ? "" : info) + ")";

		this.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Log.e(TAG, errorInfo);
				SDKReportClient.SendError(TAG + ", " + errorInfo);

				// Dialog type 4 with the SpaceTips text and a single OK button.
				PromptDialog dialog = new PromptDialog(MobaGameMainActivityWithExtractor.this);
				dialog.setDialogType(4)
				.setAnimationEnable(true)
				.setContentText(R.string.SpaceTips)
				.setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() 
				{
					@Override
					public void onClick(PromptDialog dialog) 
					{
						// Go to settings, display internal storage area
						Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
						startActivity(intent);

						dialog.dismiss();
						// Storage settings are started before the process is killed.
						killMe();
					}
				}).show();
			}
		});
	}

	/**
	 * Stores the task snapshot and recomputes task count and summed file counts under the map
	 * lock.
	 */
	private void insertOrReplaceTask(SevenZipTask task) 
	{
		try {
			mExtractTaskMapLock.lock();
			try {
				// Keyed by id as a string, so progress updates for the same task replace its
				// entry.
				mExtractTaskMap.put(String.valueOf(task.getId()), task);

				// For example tasks with totals 100 and 50 and current counts 30 and 50 give total
				// 150 and progress 80.
				mExtractTaskCount = mExtractTaskMap.size();
				mExtractTotalFileCount = 0;
				mExtractProgressFileCount = 0;
				for (Map.Entry<String, SevenZipTask> item : mExtractTaskMap.entrySet()) 
				{
					SevenZipTask curTask = item.getValue();
					mExtractTotalFileCount += curTask.getTotalFileCount();
					mExtractProgressFileCount += curTask.getCurrentFileCount();
				}
			} catch (Throwable throwable) {
				Log.e(TAG, "insertOrReplaceTask, Map, Throwable: " + throwable.toString());
			}
			mExtractTaskMapLock.unlock();
		} catch (Throwable throwable) {
			Log.e(TAG, "insertOrReplaceTask, Throwable: " + throwable.toString());
		}
	}

	/**
	 * Only logs and records the start; no counters change here.
	 */
	@Override
	public void onSevenZipTaskStart(SevenZipTask task)
	{
		if (AppInfo.isDebugMode()) {
			Log.d(TAG, "onSevenZipTaskStart, id: " + task.getId() + ", filePath: " + task.getFilePath());
		}

		LogService.I(TAG, "Extract Start: " + task.getFilePath());
	}

	/**
	 * Registering the task here is what raises mExtractTaskCount toward mResourceTotalCount.
	 */
	@Override
	public void onSevenZipTaskSetTotalFileCount(SevenZipTask task)
	{
		insertOrReplaceTask(task);

		if (AppInfo.isDebugMode()) {
			Log.d(TAG, "onSevenZipTaskSetTotalFileCount"
				+ ", id: " + task.getId()
				+ ", filePath: " + task.getFilePath()
				+ ", totalFileCount: " + task.getTotalFileCount() + "/" + mExtractTotalFileCount
				+ ", taskCount: " + mExtractTaskCount + "/" + mResourceTotalCount);
		}
	}

	/**
	 * Updates the real percent from the summed file counts once every planned task has reported.
	 */
	@Override
	public void onSevenZipTaskSetProgress(SevenZipTask task)
	{
		insertOrReplaceTask(task);

		// Until all tasks are in the map the summed total is too small, so the percent would
		// overshoot.
		if (mExtractTaskCount < mResourceTotalCount) {
			return; // return when not all tasks set
		}

		// For example 80 of 150 files gives 53 after truncation.
		mExtractRealPercent = (int) (mExtractProgressFileCount * 100.0F / mExtractTotalFileCount);
		// Held at 99 so the display cannot reach 100% before checkAllExtractFinished finishes its
		// work.
		if (mExtractRealPercent >= 100) {
			Log.d(TAG, "Extract Real Percent is 100");
			mExtractRealPercent = 99; // must be less than 100
		}
	}

	/**
	 * Counts the failure, probes disk space, reports and then checks whether all tasks are done; a
	 * toast is shown for every failure.
	 */
	@Override
	public void onSevenZipTaskFailed(SevenZipTask task)
	{
		// The lock covers the counter and the probe file, so two failing tasks do not delete each
		// other's probe.
		mExtractFailedLock.lock();

		mResourceFailedCount++;
		
		int errorCode = task.getErrorCode();
		String errorMsg = task.getErrorMsg();
		if (errorMsg == null) {
			errorMsg = "";
		}

		String postInfo = "";
		// Writes a one-byte checkDiskMsg.dat; if that throws, the text becomes "No space left on
		// device" when the error mentions it, otherwise the full error text.
		try {
			File diskCheck = new File(mPersistentAssetsDataPath + "/checkDiskMsg.dat");
			if (diskCheck.exists()) {
				diskCheck.delete();
			}
			diskCheck.createNewFile();

			try (FileOutputStream fos = new FileOutputStream(diskCheck, true)) {
				fos.write(1);
				fos.flush();
			}
		} catch (Throwable throwable) {
			postInfo = throwable.toString();
			if (postInfo.contains("No space left on device")) {
				postInfo = "No space left on device";
			}
		}

		mExtractFailedLock.unlock();

		// The assets path is removed from the error message before it goes into the report.
		errorMsg = errorMsg.replace(mPersistentAssetsDataPath, "");

		String failedInfo = "Extract Failed. (ErrorCode: " + errorCode
						+ ", ErrorMessage: " + errorMsg
						+ ", CheckDisk: [" + postInfo + "]"
						+ ", RetryCount: " + task.getRetryCount() + "/" + task.getMaxRetryCount()
						+ ")";

		Log.e(TAG, "onSevenZipTaskFailed, id: " + task.getId()
					+ ", filePath: " + task.getFilePath()
					+ ", " + failedInfo);

		// End
		long extractDuration = (System.currentTimeMillis() - mBeginExtractTime); // MS
		// Duration is measured from the start of the whole run, not of this task; PSS is sampled
		// only up to Android 9.
		int extractPss = 0; // MB
		if (Utile.GetAndroidVersionCode() <= Build.VERSION_CODES.P) {
			extractPss = Utile.GetTotalPSS(this);
		}

		SDKReportManager.getInstance().reportExtract(this
			, failedInfo
			, extractDuration
			, task.getFilePath()
			, mBeginExtractPSS
			, extractPss
			, Utile.kZ7RESOURCE_COUNT
			, mZ7Version
		);

		LogService.E(TAG, failedInfo);

		// Called after the report, so the last callback to finish triggers the final step.
		checkAllExtractFinished();

		try {
			// The toast shows SpaceTips whatever the error was.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(MobaGameMainActivityWithExtractor.this, R.string.SpaceTips, Toast.LENGTH_LONG).show();
					} catch (Throwable throwable) {
						Log.e(TAG, "onSevenZipTaskFailed, makeText, Throwable: " + throwable.toString());
					}
				}
			});
		} catch (Throwable throwable) {
			Log.e(TAG, "onSevenZipTaskFailed, Throwable: " + throwable.toString());
		}
	}

	/**
	 * Counts the success under its lock, reports duration and PSS, then checks whether all tasks
	 * are done.
	 */
	@Override
	public void onSevenZipTaskSucceeded(SevenZipTask task)
	{
		mExtractSucceededLock.lock();

		mResourceSucceededCount++;

		mExtractSucceededLock.unlock();
		if (AppInfo.isDebugMode()) {
			if (task.getRetryCount() > 0) {
				Log.d(TAG, "onSevenZipTaskSucceeded, id: " + task.getId() + ", filePath: " + task.getFilePath() + ", retryCount: " + task.getRetryCount() + "/" + task.getMaxRetryCount());
			} else {
				Log.d(TAG, "onSevenZipTaskSucceeded, id: " + task.getId() + ", filePath: " + task.getFilePath());
			}
		}

		// End
		long extractDuration = (System.currentTimeMillis() - mBeginExtractTime);  // MS
		int extractPss = 0; // MB
		if (Utile.GetAndroidVersionCode() <= Build.VERSION_CODES.P) {
			extractPss = Utile.GetTotalPSS(this);
		}

		SDKReportManager.getInstance().reportExtract(this
			, "Extract Succeeded"
			, extractDuration
			, task.getFilePath()
			, mBeginExtractPSS
			, extractPss
			, Utile.kZ7RESOURCE_COUNT
			, mZ7Version
		);

		LogService.I(TAG, "Extract Succeeded: " + task.getFilePath());

		// The last task to finish, failed or not, is the one that triggers the final step.
		checkAllExtractFinished();
	}

	/**
	 * Runs the final step once succeeded plus failed reaches the planned task count; with any
	 * failure it records "1" and shows the no-space dialog, otherwise it finishes on the UI
	 * thread.
	 */
	private void checkAllExtractFinished() 
	{
		mExtractSucceededLock.lock();
		int succeedCount = mResourceSucceededCount;
		mExtractSucceededLock.unlock();
		mExtractFailedLock.lock();
		int failedCount = mResourceFailedCount;
		mExtractFailedLock.unlock();
		if (Utile.isDebug()) {
			Log.d(TAG, "checkAllExtractFinished, " + succeedCount + " + " + failedCount + "/" + mResourceTotalCount);
		}
		// For example with five planned tasks, 4 succeeded and 1 failed proceeds, while 3 plus 1
		// returns.
		if ((succeedCount + failedCount) < mResourceTotalCount) {
			return; // return when unfinished
		}

		// Override-install state and __LastCopyPlatform__ are cleared before the outcome is known,
		// so both outcomes do it.
		String overrideInstallUUID = AppInfo.getOverrideInstallUUID(false);
		AppInfo.setOverrideInstall(this, overrideInstallUUID, false);
		Utile.SetSharedPreferences(this, "__LastCopyPlatform__", "", true);

		// On failure the real percent never reaches 100, so the progress screen stops at or below
		// 99% and no launch follows.
		if (failedCount > 0) 
		{
			Utile.SetSharedPreferences(this, "__Extracted_Result__", "1", true);

			ShowNoSpaceError(TAG + ", checkAllExtractFinished, failedCount: " + failedCount);
			return; // return when failed
		}

		try {
			// The version copy, marker writes and result preference run on the UI thread.
			this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() {
					try {
						AssetManager assetManager = getAssets();
						String origDir = mPersistentAssetsDataPath + "version/android";

						int err = 0;
						// A failed copy shows the dialog and sets err, but the marker is still
						// written and then deleted below.
						if (!Utils.CopyAsset(assetManager, "version/android/realversion.xml", origDir, "realversion.xml")) {
							ShowNoSpaceError(TAG + ", checkAllExtractFinished, Utils.CopyAsset realversion.xml failed");
							err = 1;
						}
	
						String temp = "";
						try {
							// Write extractor
							File extractor = new File(mExtractorPath);
							// Deleted and recreated with one byte; a failure sets err and shows
							// the no-space dialog.
							try {
								if (extractor.exists()) {
									extractor.delete();
								}
							} catch (Throwable ignore) {
							}
	
							extractor.createNewFile();
	
							try (FileOutputStream fos = new FileOutputStream(extractor, true)) {
								fos.write(1);
								fos.flush();
							}
						
							if (Utile.isDebug()) {
								Log.d(TAG, "Extract Stop, write _extractor_: " + mExtractorPath);
							}
						} catch (Throwable throwable) {
							temp = throwable.toString();
							err = 1;
							String errorMsg = TAG + ", checkAllExtractFinished, write extrator Throwable: " + temp;
							Log.e(TAG, errorMsg);
							SDKReportClient.SendError(errorMsg);
							ShowNoSpaceError(errorMsg);
						}
						
						// On error the marker is removed and the result is "2".
						if (err != 0) 
						{
							try {
								File extractor = new File(mExtractorPath);
								if (extractor.exists()) {
									extractor.delete();
								}
							} catch (Throwable ignore) {
							}
	
							try {
								Utile.SetSharedPreferences(MobaGameMainActivityWithExtractor.this, "__Extracted_Result__", "2", true);
								// This return exits run, so the background notification below is
								// skipped on this path.
								return;
							} catch (Throwable throwable) {
								temp = throwable.toString();
								String errorMsg = TAG + ", checkAllExtractFinished, 2 Throwable: " + temp;
								Log.e(TAG, errorMsg);
								SDKReportClient.SendError(errorMsg);
								ShowNoSpaceError(errorMsg);
							}
						} 
						else 
						{
							try {
								// Success writes "0", then onceflag.dat; a failed onceflag write
								// is reported but does not change the result.
								Utile.SetSharedPreferences(MobaGameMainActivityWithExtractor.this, "__Extracted_Result__", "0", true);
	
								// write onceflag.dat
								try {
									File onceFlag = new File(mPersistentAssetsDataPath + "/onceflag.dat");
									if (onceFlag.exists()) {
										onceFlag.delete();
									}
	
									onceFlag.createNewFile();
	
									try (FileOutputStream fos = new FileOutputStream(onceFlag, true)) {
										fos.write(1);
										fos.flush();
									}
								} catch (Throwable throwable) {
									String errorMsg = TAG + ", checkAllExtractFinished, write onceflag Throwable: " + throwable.toString();
									Log.e(TAG, errorMsg);
									SDKReportClient.SendError(errorMsg);
								}
	
								mEndExtractTime = System.currentTimeMillis();
								// Stored in seconds, for example 1700000000123 ms becomes
								// 1700000000.
								Utile.SetUnzipTimestamp(MobaGameMainActivityWithExtractor.this, (mEndExtractTime / 1000));
	
								if (Utile.GetAndroidVersionCode() <= Build.VERSION_CODES.P) {
									mEndExtractPSS = Utile.GetTotalPSS(MobaGameMainActivityWithExtractor.this);
								}
	
								long extractDuration = (mEndExtractTime - mBeginExtractTime); // MS
								Log.d(TAG, "Extract Stop. Total time: " + extractDuration + " MS"
												+ ", extractBeginPss: " + mBeginExtractPSS + " MB"
												+ ", extractEndPss: " + mEndExtractPSS + " MB"
												+ ", threadCount: " + Utile.kZ7RESOURCE_COUNT
												+ ", checkOverrideUUID: " + overrideInstallUUID);
	
								SDKReportManager.getInstance().reportExtract(MobaGameMainActivityWithExtractor.this
										, "Extract Stop"
										, extractDuration
										, mExtractorPath
										, mBeginExtractPSS
										, mEndExtractPSS // end
										, Utile.kZ7RESOURCE_COUNT
										, mZ7Version
								);
	
								// The report wait runs on its own thread so the UI thread is not
								// blocked; only after it returns is the real percent set to 100,
								// letting the progress screen finish and relaunch.
								Thread reportThread = new Thread(new Runnable() {
									@Override
									public void run() {
										checkReport("checkAllExtractFinished");
										mExtractRealPercent = 100;
									}
								});
								reportThread.setName(TAG + "-checkReport");
								reportThread.start();
							} catch (Throwable throwable) {
								temp = throwable.toString();
								String errorMsg = TAG + ", checkAllExtractFinished, 2 Throwable: " + temp;
								Log.e(TAG, errorMsg);
								SDKReportClient.SendError(errorMsg);
								ShowNoSpaceError(errorMsg);
							}
						}
					} catch (Throwable throwable) {
						String errorMsg = TAG + ", checkAllExtractFinished, 2 Throwable: " + throwable.toString();
						Log.e(TAG, errorMsg);
						SDKReportClient.SendError(errorMsg);
						ShowNoSpaceError(errorMsg);
					}

					try {
						// When the app is in the background, a local push tells the user
						// extraction has finished.
						boolean isForeground = Utile.isAppInForeground(MobaGameMainActivityWithExtractor.this, getPackageName());
						if (!isForeground) {
							Log.d(TAG, "checkAllExtractFinished, create background push notification");

							final String pkgName = getPackageName();
							final Context context = MobaGameMainActivityWithExtractor.this;
							PushNotification.getInstance().init(MobaGameMainActivityWithExtractor.this);
							HashMap<String, String> pushInfo = new HashMap<String, String>();
							// The push gets name "99", a delay of "1", no repeat, priority "2", an
							// empty sound and badge "1".
							pushInfo.put("name", "99"); // ID 99
							try {
								// Title and body come from string resources looked up by name,
								// each with a fixed fallback if the lookup throws.
								int sid = context.getResources().getIdentifier("app_name", "string", pkgName);
								pushInfo.put("title", context.getResources().getString(sid));
							} catch(Throwable ignore){
								pushInfo.put("title", "Mobile Legends: Bang Bang");
							}
							try {
								int sid = context.getResources().getIdentifier("resource_unpack_finished_push", "string", pkgName);
								pushInfo.put("body", context.getResources().getString(sid));
							} catch(Throwable ignore){
								pushInfo.put("body", "Resources extract completed. Log in the game now!>>>");
							}
							pushInfo.put("delay", "1");
							pushInfo.put("repeat", "false");
							pushInfo.put("priority", "2");
							pushInfo.put("sound", "");
							pushInfo.put("badge", "1");

							PushNotifacationManager.AddPush(pushInfo);
						}
					} catch (Throwable throwable) {
						String errorMsg = TAG + ", checkAllExtractFinished, create background push notification Throwable: " + throwable.toString();
						Log.e(TAG, errorMsg);
						SDKReportClient.SendError(errorMsg);
					}
				}
			});
		} catch (Throwable throwable) {
			String errorMsg = TAG + ", checkAllExtractFinished, 1 Throwable: " + throwable.toString();
			Log.e(TAG, errorMsg);
			SDKReportClient.SendError(errorMsg);
			ShowNoSpaceError(errorMsg);
		}
	}

	/**
	 * Builds the immersive full-screen flag set used by dismissSystemBar.
	 */
	private int getNewSystemUiVisibility() 
	{
		int newUiOption = 0;
		// Sticky immersive mode lets swiped-in bars hide again by themselves.
		newUiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		// The layout flags lay the content out as if the bars were hidden, so it does not resize
		// when they appear.
		newUiOption |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		newUiOption |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		newUiOption |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		// These two flags actually hide the navigation and status bars.
		newUiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		newUiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;

		return newUiOption;
	}

	//
	// 实现 Animation.AnimationListener
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
	@Override
	public void onAnimationEnd(Animation animation) {}

	//
	// Properties
	private static String mDeepLinkUrl = "";
}
