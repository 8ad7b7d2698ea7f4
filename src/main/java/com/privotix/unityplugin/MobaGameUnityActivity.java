/*
 * Hosts the Unity player but keeps it hidden until two separate start-up tracks have both
 * finished: a splash logo animation, and a background check and copy of native logic libraries.
 * onCreate writes engine settings into UnityPlayer's static fields before the player is built,
 * detaches the player view, and starts both tracks. checkStartGame is where the two tracks meet;
 * startGame then re-attaches the view, runs native IL2CPP setup and plays a splash video. A static
 * reference to the current instance backs the static methods that Unity script code calls, and
 * shared preferences carry one-shot flags from one launch to the next.
 */
package com.privotix.unityplugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.privotix.unityplugin.device.Util;
import com.privotix.unityplugin.ui.PromptDialog;
import com.lanrevo.sdk.DeviceInformation;
import com.lanrevo.sdk.SDKReportClient;
import com.muf.sdk.service.crash.LogService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own splash logo animations, so the end of the fade-out is one of the events that
 * can let the game start.
 */
public final class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener
{
    private static final String TAG = "MobaGameUnityActivity";
    /**
     * Set at the start of onCreate and never cleared in this class. Every static entry point
     * called from Unity reads the running activity through it, and most of them return early while
     * it is null.
     */
    private static MobaGameUnityActivity mStaticActivity = null;

    /**
     * Shared-preference keys read by the Check* methods before the engine starts. Several of them
     * are reset right after they are read, so a value set by the game takes effect for a single
     * launch only.
     */
    private final String MULTITHREAD_RENDING_KEY = "_MULTITHREAD_RENDING_";
    private final String COLOR_SPACE_LINEAR_KEY = "_COLOR_SPACE_LINEAR_";
    private final String CHECK_COLOR_SPACE_LINEAR = "_CHECK_COLOR_SPACE_LINEAR_";
    private final String CHECK_UNDERANDROID19 = "_CHECK_UNDERANDROID19_";
    private final String CHECK_EMULATOR = "_CHECK_ISEMULATOR_";
    private final String ENABLE_SWAPPY_KEY = "_ENABLE_SWAPPY_";
    private final String CHECK_GCMAXTIMESLICE = "_CHECK_GCMAXTIMESLICE_";
    private final String CHECK_UNITY_MEMORY_CONFIG = "_UNITY_MEMORY_CONFIG_";
    private final String CHECK_GCALLINTERIORPOINTERS = "_CHECK_GCALLINTERIORPOINTERS_";

    /**
     * Start time of onCreate. The two extract reports subtract it from the current time to give
     * the elapsed milliseconds since creation.
     */
    private long mCreateBeginTime = 0;
    /**
     * Only a label for the log. It is "Dynamic" unless unity_commands.txt contains the
     * -systemallocator token, which switches it to "Default".
     */
    private String mUnityMemoryAllocatorType = "Dynamic";
    private String mPersistentAssetsDataPath = "";
    /**
     * Path of a marker file in the persistent assets folder. It is deleted after copy or
     * validation failures, and its presence gates the first-launch and first-start extract
     * reports.
     */
    private String mExtractorPath = "";
    /**
     * Guards that make restart and killMe run at most once per instance, even when several failure
     * paths call them.
     */
    private boolean mIsRestart = false;
    private boolean mIsKilled = false;
    /**
     * mIsPreSetupCalled lets preSetup run only once. mIsCheckStartGameCalled lets startGame be
     * reached only once, even though checkStartGame has several callers.
     */
    private boolean mIsPreSetupCalled = false;
    private boolean mIsCheckStartGameCalled = false;
    /**
     * Result of the last PreDownloadLogic.check call, and how many times doPreSetup has run. The
     * count stops further checks once it passes PreDownloadLogic.getOverrideTypeCount().
     */
    private String mUsePreDownloadLogic = "";
    private int mPreDownloadLogicCheckCount = 0;
    /**
     * Parent view of the Unity player, remembered when onCreate removes the player. startGame adds
     * the player back into it and then sets the field to null, which also makes a second startGame
     * call return at once.
     */
    private ViewGroup mUnityPlayerContainer = null;
    
    private LogicCopyHandler mLogicCopyHandler = null;
    /**
     * Set on the main thread by onLogicCopyFinished only when the copy result allows a start;
     * checkStartGame waits for it.
     */
    private boolean mIsLogicCopyFinished = false;
    
    private View mSplashLogoView = null;
    private Animation mSplashLogoAnimationFadeIn = null;
    private Animation mSplashLogoAnimationFadeOut = null;
    /**
     * True from showSplashLogo until the UI-thread part of stopSplashLogo runs; while it is true,
     * checkStartGame refuses to start the game.
     */
    private boolean mIsSplashLogoPlaying = false;
    private ImageView mSplashVideoImageView = null;
    private VideoView mSplashVideoView = null;
    /**
     * True while a splash video is set up or playing. It also makes the context wrapper from
     * attachBaseContext send audio service lookups to the application context.
     */
    private boolean mIsSplashVideoPlaying = false;
    private Handler mSplashVideoHandler = null;
    private Runnable mSplashVideoRunnable = null;
    private boolean mIsSplashVideoPrepared = false;
    /**
     * Starts as true so that a stop requested before the video is prepared can go ahead.
     * onPrepared sets it to false until completion or the 10-second timeout sets it back to true.
     */
    private boolean mIsSplashVideoCompleted = true;
    /**
     * Unity object and method that receive a message when the splash video ends. stopSplashVideo
     * does nothing until both are non-empty.
     */
    private String mSplashVideoCallbackObjectName = "";
    private String mSplashVideoCallbackFunction = "";
        
    private NetworkStateReceiver mNetworkStateReceiver = null;
    /**
     * Once the storage error dialog has been shown, the next onResume restarts the app, for
     * example after the user comes back from the storage settings screen.
     */
    private boolean mIsNoSpaceErrorShown = false;

    /**
     * Callback given to PreDownloadLogic.check. On success it records "__SDKOverrideExec__" = "1"
     * and calls doPreSetup again for the next check. On failure, three copy or MD5 codes delete
     * the extractor marker and restart the app; any other code simply moves on through doPreSetup.
     */
    private PreDownloadLogic.CheckResult mPreDownloadCheckResult = new PreDownloadLogic.CheckResult() {
        @Override
        public void onSucceeded() {
            if (AppInfo.isDebugMode())
            {
                String overrideError = Utile.GetSharedPreferences(MobaGameUnityActivity.this, "__SDKOverrideError__",
                        "");
                String fLog = "preSetup, PreDownloadLogic.check: ["
                        + mUsePreDownloadLogic
                        + "], onSucceeded"
                        + (overrideError != null && !overrideError.isEmpty() ? (", " + overrideError) : "");
                Log.d(TAG, fLog);
            }
            // The final true argument is passed the same way by every persistent write in this
            // class; its meaning is defined in Utile.
            Utile.SetSharedPreferences(MobaGameUnityActivity.this, "__SDKOverrideExec__", "1", true);
            doPreSetup();
        }

        @Override
        public void onFailed(PreDownloadLogic.kResultCode code, String msg) {
            if (AppInfo.isDebugMode())
            {
                String overrideError = Utile.GetSharedPreferences(MobaGameUnityActivity.this, "__SDKOverrideError__",
                        "");
                String fLog = "preSetup, PreDownloadLogic.check: ["
                        + mUsePreDownloadLogic
                        + "], onFailed"
                        + ", " + overrideError;
                Log.w(TAG, fLog);
            }
            if (code == PreDownloadLogic.kResultCode.SDKOverride_AssetsPathCopyFailed
                    || code == PreDownloadLogic.kResultCode.SDKOverride_PersistentAssetsPathMD5Invalid
                    || code == PreDownloadLogic.kResultCode.SDKOverride_PersistentAssetsPathCopyFailed) {
                try {
                    File extractorFile = new File(mExtractorPath);
                    if (extractorFile.exists()) {
                        extractorFile.delete();
                    }
                } catch (Throwable th) {
                }
                // The failure code becomes part of the restart source string, for example
                // "PreDownloadLogic-" followed by the code's name, and that string is sent with
                // the cold-start report.
                restart("PreDownloadLogic-" + code, true);
            } else {
                doPreSetup();
            }
        }
    };

    /**
     * Holds kInvalid until LogicCopyHandler stores the worker thread's result in it.
     * CopySOToAppLib reports true only when the stored code is kOK.
     */
    private CopySOResult cpSo2AppLib  = new CopySOResult(CopySOResult.eErrorCode.kInvalid,"");
    
    /**
     * Static list, so listeners stay registered across activity instances. Each lifecycle callback
     * walks the list by index and catches each listener's exception on its own, so one failing
     * listener does not stop the others.
     */
    private static List<GameActivityEventListener> mActivityEventListener;

    /**
     * A null listener is ignored. The same listener added twice is kept twice and will receive
     * each callback twice.
     */
    static public void AddGameActivityEventListener(GameActivityEventListener listener)
    {
        if(listener == null)
            return;

        if(mActivityEventListener == null)
            mActivityEventListener = new ArrayList<GameActivityEventListener>();

        mActivityEventListener.add(listener);
    }

    /**
     * Set only from the "__DEEP_LINK_TAG_" intent extra, and cleared by getDeepLinkURI once it has
     * been read.
     */
    private static String mDeepLinkUri = "";

    /**
     * Holds the latest link taken from the intent data or from the "__DEEP_LINK_TAG_" extra, and
     * is not cleared when read.
     */
    private static String mDeepLinkUrl = "";

    public static void SetDebug(boolean isDebugMode)
    {
        Utile.SetDebug(isDebugMode);
    }

    private static TracRoute trac = null;

    /**
     * Logs only in debug mode and only for non-empty values, but always stores the value, null
     * included; GetDeepLinkUrl turns null into "".
     */
    public static void SetDeepLinkUrl(String deepLinkUrl)
    {
        if(deepLinkUrl != null && !deepLinkUrl.isEmpty()) {
            if(Utile.isDebug())
                Utile.LogDebug("AdjustHelper","MobaGameUnityActivity, SetDeepLinkUrl: " + deepLinkUrl);
        }
        mDeepLinkUrl = deepLinkUrl;
    }
    
    public static String GetDeepLinkUrl()
    {
        return (mDeepLinkUrl != null ? mDeepLinkUrl : "");
    }

    // Returns the pending deep link (decoded if it is URL-encoded) and clears it
    public static String getDeepLinkURI()
    {
        if(mDeepLinkUri == null || mDeepLinkUri.isEmpty())
        {
            return "";
        }

        // Decoding is tried only when the text contains '%'; for example "a%20b" becomes "a b". If
        // decoding throws, the raw value is kept, returned and cleared just the same.
        if(mDeepLinkUri.contains("%"))
        {
            try
            {
                mDeepLinkUri = URLDecoder.decode(mDeepLinkUri, "UTF8");
                if(Utile.isDebug())
                    Utile.LogDebug("getDeepLinkURI, URLDecoder: " + mDeepLinkUri);
            } catch (Throwable th)
            {
                if(Utile.isDebug())
                    Utile.LogDebug(TAG, "getDeepLinkURI, URLDecoder Throwable: " + th.toString());
            }
        }
        else
        {
            if(Utile.isDebug())
                Utile.LogDebug("getDeepLinkURI: " + mDeepLinkUri);
        }

        String deepLinkUri = mDeepLinkUri;
        mDeepLinkUri = "";
        return deepLinkUri;
    }
    
    /**
     * Wraps the base context before the activity uses it. While the splash video is playing, audio
     * service lookups are answered by the application context; every other service, and every
     * lookup at other times, goes to the wrapped base.
     */
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(new ContextWrapper(base) {
            @Override
            public Object getSystemService(String name)
            {
                Object serviceObject = null;
                if(MobaGameUnityActivity.this.mIsSplashVideoPlaying && Context.AUDIO_SERVICE.equals(name))
                {
                    serviceObject = getApplicationContext().getSystemService(name);
                }
                else
                {
                    serviceObject = super.getSystemService(name);
                }
                return serviceObject;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set first, so that static methods called during the rest of initialisation can already
        // reach this instance.
        mStaticActivity = this;
        mCreateBeginTime = System.currentTimeMillis();

        ActivityInstanceManager.SetupEnvironment(this);
        
        AppInfo.InitActivity(this, true);
        // Cold-start reports mark the progress of start-up; each one passes an event name and a
        // step constant from ColdStartUtile.
        SDKReportManager.getInstance().reportColdStartApp(this, "Unity-OnCreate", ColdStartUtile.UNITY_ONCREATE);
        try {
            AndroidUtile.initGPM(getApplication(),  MobaGameUnityActivity.class.getCanonicalName(),false);
        } catch (Throwable th) {
            Log.e(TAG, "onCreate, init GPM, Throwable: " + th.toString());
        }
        // Runs before super.onCreate, so the UnityPlayer static fields already hold their values
        // when the base class creates mUnityPlayer. CheckBlitType also depends on
        // CheckColorSpaceLinear having run just before it.
        checkUnityPlayer();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
        SDKReportManager.getInstance().reportColdStartApp(this, "Unity-UnityPlayerOnCreateDone", ColdStartUtile.UNITY_UNITYPLAYERONCREATEDONE);
        try {
            ExceptionHandlerManager.SetDebug(AppInfo.isDebugMode());
            ExceptionHandlerManager.Install(this);

        } catch (Throwable th)
        {
            Log.e(TAG, "onCreate, init ExceptionHandler, Throwable: " + th.toString());
        }

        // Hides the system bars once at creation; onNewIntent, onResume and onWindowFocusChanged
        // repeat this, because the bars can come back.
        checkThemeAndDismissSystemBar("onCreate");
        
        try
        {
            // The cached persistent path takes priority. When no cached value exists, a newly
            // generated path is used and the event is reported. When the cached and generated
            // paths differ, the cached one is still used and the difference is reported as an
            // error.
            String PersistentFilesPath = Utile.GetSharedPreferences(this, "__Extracted_PersistentFilesPath__", "");
            if(PersistentFilesPath == null || PersistentFilesPath.isEmpty())
            {                
                PersistentFilesPath = DeviceEnvironment.GetPersistentDataPath();
                String fInfo = "onCreate, can not read cached PersistentFilesPath, now generate: " + PersistentFilesPath;
                Log.w(TAG, fInfo);
                
                SDKReportClient.SendError(TAG + ", " + fInfo);
            }
            else
            {
                String PersistentFilesPathNow = DeviceEnvironment.GetPersistentDataPath();
                if(!PersistentFilesPathNow.contentEquals(PersistentFilesPath))
                {
                    String fInfo = "onCreate, cached PersistentFilesPath: " + PersistentFilesPath + ", not equals now generate: " + PersistentFilesPathNow;
                    Log.e(TAG,fInfo);
                    
                    SDKReportClient.SendError(TAG + ", " + fInfo);
                }
            }
            DeviceEnvironment.SetPersistentDataPath(PersistentFilesPath);
            String assetDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            mPersistentAssetsDataPath = assetDataPath;
            // For example, an assets data path of ".../assets/" gives a marker path of
            // ".../assets/_extractor_".
            mExtractorPath = assetDataPath + "_extractor_";
        } catch (Throwable th)
        {
            Log.e(TAG, "onCreate, init DeviceEnvironment, Throwable: " + th.toString());
        }
        
        try
        {
            DeviceInformation.Init(getApplicationContext(), MobaGameUnityActivity.this, true);
            DeviceInformation.FatchWifiStateInfo(MobaGameUnityActivity.this);
        } catch (Throwable th)
        {
            Log.e(TAG, "onCreate, init DeviceInformation, Throwable: " + th.toString());
        }
        
        try
        {
            SDKReportClient.Init(this, true);
        } catch(Throwable th)
        {
            Log.e(TAG, "onCreate, init SDKReportClient, Throwable: " + th.toString());
        }
        
        SDKReportManager.getInstance().SetPersistentAssetsDataPath(mPersistentAssetsDataPath);

        // The asset manager is set before checkResources, which looks up the resource archive
        // names through FileUtile.
        FileUtile.SetAssetManager(getAssets());
        checkResources();
        
        // Configures the dynamic library loader and logs the build type. It needs
        // mPersistentAssetsDataPath, so it has to run after the path setup above.
        loadIL2CPP();
        
        PushNotification.getInstance().init(this);

        ParseDeeplink();
        setFullScreenWindowsAndroidP();
        initWebViewSettings();
        NativeUtility.invokeFunctionSetAssetManager(getAssets());
        if (AndroidUtile.IsArc(this)) {
            AndroidUtile.registerPCInput(this);
        }
        
        try
        {
            // Takes the player view off the screen until startGame puts it back. If this throws,
            // for example because the player has no parent, mUnityPlayerContainer may stay null,
            // and startGame will then return without showing the player.
            mUnityPlayerContainer = (ViewGroup)mUnityPlayer.getParent();
            mUnityPlayerContainer.removeView(mUnityPlayer);            
        } catch (Throwable th)
        {
            Log.e(TAG, "onCreate, removeView UnityPlayer, Throwable: " + th.toString());
        }
        
        // Created on the main thread, so the worker thread's copy result is handled on the main
        // thread.
        mLogicCopyHandler = new LogicCopyHandler(this);
        
        // The logo and preSetup run at the same time; whichever of them finishes last causes
        // checkStartGame to go ahead.
        showSplashLogo();
        preSetup();
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        LogService.I(TAG, "onNewIntent");
        try
        {
            super.onNewIntent(newIntent);
            setIntent(newIntent);
            checkThemeAndDismissSystemBar("onNewIntent");

            ParseDeeplink();

            // The tag is read and reset straight away, so each tag is acted on only once. Value
            // 6000 is logged as UNITY_KILL and ends the process; in debug mode, 400 is logged as
            // MAIN_START_UNITY and has no further effect here.
            int tag = Utile.GetBuddleTag(this);
            Utile.ResetBuddleTag(this);
            if(tag == 6000)
            {
                Log.d(TAG, "onNewIntent, tag: UNITY_KILL");

                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        killMe("onNewIntent-UNITY_KILL");
                    }
                }, 10);
            }
            else
            {
                if (AppInfo.isDebugMode())
                {
                    Log.d(TAG, "onNewIntent, tag: " + ((tag == 400) ? "MAIN_START_UNITY" : tag));
                }
            }
        } catch (Throwable th)
        {
            String fInfo = "onNewIntent, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
            // Listeners see onStart after the base class has handled it; onStop below follows the
            // same order.
            if(mActivityEventListener != null) {
                for (int i = 0; i < mActivityEventListener.size(); i++) {
                    try {
                        mActivityEventListener.get(i).onStart();
                    } catch (Throwable th) {
                        if (AppInfo.isDebugMode())
                        {
                            Log.e(TAG, "onStart, ActivityEventListener, Throwable: " + th.toString());
                        }
                    }
                }
            }
        }
        catch(Throwable th)
        {
            String fInfo = "onStart, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            checkThemeAndDismissSystemBar("onResume");

            // The wake lock is taken on every resume and released in onPause, so it is held only
            // while the activity is in the foreground.
            Utile.WakeLock(this);
            try
            {
                // The network receiver is registered only once per instance, even though onResume
                // runs many times; onDestroy unregisters it.
                if (null == mNetworkStateReceiver)
                {
                    mNetworkStateReceiver = new NetworkStateReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(mNetworkStateReceiver, filter);
                }
            } catch (Throwable th)
            {
                String fInfo = "onResume, NetworkStateReceiver, Throwable: " + th.toString();
                Log.e(TAG, fInfo);
                SDKReportClient.SendError(TAG + ", " + fInfo);
            }
            
            // Only set after showNoSpaceError, so returning to the game after that dialog restarts
            // the app instead of continuing.
            if(mIsNoSpaceErrorShown)
            {
                restart("onResume-NoSpaceErrorShown", false);
            }
        }
        catch(Throwable th)
        {
            String fInfo = "onResume, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();
            Utile.WakeUnLock();
        }
        catch(Throwable th)
        {
            String fInfo = "onPause, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            super.onStop();
            if(mActivityEventListener != null) {
                for (int i = 0; i < mActivityEventListener.size(); i++) {
                    try {
                        mActivityEventListener.get(i).onStop();
                    } catch (Throwable th) {
                        if (AppInfo.isDebugMode())
                        {
                            Log.e(TAG, "onStop, ActivityEventListener, Throwable: " + th.toString());
                        }
                    }
                }
            }
        }
        catch(Throwable th)
        {
            String fInfo = "onStop, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            super.onDestroy();
            try
            {
                if (mNetworkStateReceiver != null)
                {
                    unregisterReceiver(mNetworkStateReceiver);
                }
            } catch (Throwable th)
            {
                String fInfo = "onDestroy, NetworkStateReceiver, Throwable: " + th.toString();
                Log.e(TAG, fInfo);
                SDKReportClient.SendError(TAG + ", " + fInfo);
            }

            if(AndroidUtile.IsArc(this))
            {
                AndroidUtile.unregisterPCInput(this);
            }
            
            // Both stop methods check their own conditions first and may return without doing
            // anything, for example when the video callback names were never set.
            stopSplashVideo("onDestroy");
            stopSplashLogo("onDestroy");
        }
        catch(Throwable th)
        {
            String fInfo = "onDestroy, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        try
        {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus)
            {
                checkThemeAndDismissSystemBar("onWindowFocusChanged");
            }
        } catch (Throwable th)
        {
            String fInfo = "onWindowFocusChanged, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try {
            super.onConfigurationChanged(newConfig);
            if(Utile.isDebug())
                Utile.LogDebug(TAG, "onConfigurationChanged: " + newConfig.toString());

            // Passes an empty string to AndroidUtile's configuration handler; the new
            // configuration is only logged.
            AndroidUtile.onConfigurationChanged("");
        } catch(Throwable th) {
            String fInfo = "onConfigurationChanged, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are sent to registered listeners first, then to a fixed list of handlers.
        // Handlers found by class name are skipped quietly when their class is not in the app,
        // with a log only in debug mode.
        if(mActivityEventListener != null) {
            for (int i = 0; i < mActivityEventListener.size(); i++) {
                try {
                    mActivityEventListener.get(i).onActivityResult(requestCode, resultCode, data);
                } catch (Throwable th) {
                    if (AppInfo.isDebugMode())
                    {
                        Log.e(TAG, "onActivityResult, ActivityEventListener, Throwable: " + th.toString());
                    }
                }
            }
        }

        try
        {
            FacebookManager.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable th)
        {
            if (AppInfo.isDebugMode())
            {
                Log.e(TAG, "onActivityResult, FacebookManager, Throwable: " + th.toString());
            }
        }
        
        try
        {
            // The Class object is passed as the receiver, which Method.invoke ignores for a static
            // method.
            Class<?> cls = Class.forName("com.privotix.unityplugin.SocialGooglePlay");
            Method method = cls.getDeclaredMethod("OnActivityResult", int.class, int.class, android.content.Intent.class);
            method.invoke(cls, requestCode, resultCode, data);
        } catch (Throwable th)
        {
            if (AppInfo.isDebugMode())
            {
                Log.e(TAG, "onActivityResult, SocialGooglePlay, Throwable: " + th.toString());
            }
        }

        // Vk
        {
            try {
                Class<?> cls = Class.forName("com.muf.sdk.VKManager");
                if (cls != null) {
                    Method vkMethod = cls.getDeclaredMethod("onActivityResult",
                            int.class, int.class, android.content.Intent.class);
                    Object ret = vkMethod.invoke(cls, requestCode, resultCode, data);
                    // If this handler returns true, the method returns here and no later handler
                    // runs, super.onActivityResult included. A null return makes toString throw,
                    // which the catch below logs; processing then goes on.
                    if(Boolean.valueOf(ret.toString())) {
                        return;
                    }
                }
            } catch (Throwable th) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onActivityResult, VKManager, Throwable: " + th.toString());
                }
            }
        }

        // Stream
        {
            try
            {
                Class<?> cls = Class.forName("com.privotix.unityplugin.StreamManager");
                if(cls != null)
                {
                    Method method = cls.getDeclaredMethod("onActivityResult",int.class,int.class, android.content.Intent.class);
                    method.invoke(cls,requestCode,resultCode,data);
                }
            } catch (Throwable th)
            {
                if (AppInfo.isDebugMode())
                {
                    Log.e(TAG, "onActivityResult, StreamManager, Throwable: " + th.toString());
                }
            }
        }

        // SDKImageHelper
        try
        {
            // Helper classes that are compiled into the app are called directly, each inside its
            // own try, so a failure in one does not stop the next.
            SDKImageHelper.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable th)
        {
            if (AppInfo.isDebugMode())
            {
                Log.e(TAG, "onActivityResult, SDKImageHelper, Throwable: " + th.toString());
            }
        }

        // in-app update
        try
        {
            InAppUpdateProxy.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable th)
        {
            if (AppInfo.isDebugMode())
            {
                Log.e(TAG, "onActivityResult, InAppUpdateProxy, Throwable: " + th.toString());
            }
        }

        // DynamicDelivery
        {
            try
            {
                Class<?> cls = Class.forName("com.muf.sdk.googleplaycore.DynamicDelivery");
                if (cls != null)
                {
                    Method method = cls.getDeclaredMethod("onActivityResult",
                            int.class, int.class, android.content.Intent.class);
                    method.invoke(cls,requestCode,resultCode,data);
                }
            } catch (Throwable th)
            {
                if (AppInfo.isDebugMode())
                {
                    Log.e(TAG, "onActivityResult, DynamicDelivery, Throwable: " + th.toString());
                }
            }
        }

        // QiniuShortVideo
        {
            try
            {
                Class<?> cls = Class.forName("com.muf.sdk.qiniushortvideo.QiniuShortVideo");
                if (cls != null)
                {
                    Method method = cls.getDeclaredMethod("onActivityResult",
                            int.class, int.class, android.content.Intent.class);
                    method.invoke(cls,requestCode,resultCode,data);
                }
            } catch (Throwable th)
            {
                if (AppInfo.isDebugMode())
                {
                    Log.e(TAG, "onActivityResult, QiniuShortVideo, Throwable: " + th.toString());
                }
            }
        }

        // PermissionManager
        {
            try
            {
                PermissionManager.onActivityResult(requestCode, resultCode, data);
            } catch (Throwable th)
            {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onActivityResult, PermissionManager, Throwable: " + th.toString());
                }
            }
        }

        // Catappult
        if(requestCode == 8001){
            // Forwarded only for request code 8001, and invoked with a null receiver as a static
            // method.
            try {
                Class<?> cls = Class.forName("org.onepf.oms.CatappultPayManager");
                Method m = cls.getDeclaredMethod("onActivityResult",
                        int.class, int.class, android.content.Intent.class);
                m.invoke(null, requestCode, resultCode, data);
            } catch (Throwable th) {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "onActivityResult, CatappultPayManager, Throwable: " + th.toString());
                }
            }
        }
        
        // The base class gets the result last, and only if no handler above returned early.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Listeners see the permission result after the base class. PermissionManager is called
        // last and outside any try block.
        if(mActivityEventListener != null) {
            for (int i = 0; i < mActivityEventListener.size(); i++) {
                try {
                    mActivityEventListener.get(i).onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Throwable th) {
                    if (AppInfo.isDebugMode()) {
                        Log.e(TAG, "onRequestPermissionsResult, ActivityEventListener, Throwable: " + th.toString());
                    }
                }
            }
        }

        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Each Check* step writes one public static field of UnityPlayer through reflection and
     * catches its own failure, so a field missing from the engine build leaves only that setting
     * unchanged.
     */
    private void checkUnityPlayer()
    {
        CheckOpenMultiThreadRending();
        CheckColorSpaceLinear();
        CheckBlitType();
        CheckEnableSwappy();
        CheckGCMaxTimeSlice();
        CheckEngineMemoryConfig();
        CheckGCAllInteriorPointers();
        SetUnityEngineSDKReporter();
    }
    // enum {
    //     kGfxMTNone = 0,
    //     kGfxMTWorker = 1,
    //     kGfxMTDedicated = 2
    // } enableMTRendering;
    private void CheckOpenMultiThreadRending()
    {
        // Maps the stored value to the engine mode: "1" gives 1 and "2" gives 2, and both are
        // reset to "0" so they last one launch only; any other value gives 0. For example, a
        // stored "2" fails the first test, matches the second, sets type 2, and the next launch
        // reads "0".
        try
        {
            boolean openMultiThreadRending = Utile.GetSharedPreferences(this, MULTITHREAD_RENDING_KEY).equals("1");
            int type = 0;
            if (openMultiThreadRending)
            {
                Utile.SetSharedPreferences(MobaGameUnityActivity.this, MULTITHREAD_RENDING_KEY, "0", true);
                type = 1;
            }
            else
            {
                String multiThreadRending = Utile.GetSharedPreferences(MobaGameUnityActivity.this, MULTITHREAD_RENDING_KEY);
                if(multiThreadRending.equals("2"))
                {
                    Utile.SetSharedPreferences(MobaGameUnityActivity.this, MULTITHREAD_RENDING_KEY, "0", true);
                    type = 2;
                }
            }
            Log.d(TAG, "Engine, CheckOpenMultiThreadRending: " + type);
            Field field = UnityPlayer.class.getField("enableMTRendering");
            field.set(null, type);
        } catch (Exception ex)
        {
            Log.e(TAG, "CheckOpenMultiThreadRending, Exception: " + ex.toString());
        }
    }

    private void CheckColorSpaceLinear()
    {
        try
        {
            // Same one-launch rule as above: "1" sets enableColorspaceLinear to 1 and is reset to
            // "0"; anything else sets 0.
            boolean openColorSpaceLinear = Utile.GetSharedPreferences(this, COLOR_SPACE_LINEAR_KEY).equals("1");
            int type = 0;
            if (openColorSpaceLinear)
            {
                Utile.SetSharedPreferences(MobaGameUnityActivity.this, COLOR_SPACE_LINEAR_KEY, "0", true);
                type = 1;
            }
            Log.d(TAG, "Engine, CheckColorSpaceLinear: " + type);
            Field field = UnityPlayer.class.getField("enableColorspaceLinear");
            field.set(null, type);
        } catch (Exception ex)
        {
            Log.e(TAG, "CheckColorSpaceLinear, Exception: " + ex.toString());
        }
    }
    
    private void CheckBlitType()     
    {
        // enum {
        //     BlitType_Auto = 0,
        //     BlitType_Delegate = 1,
        //     BlitType_Direct = 2
        // } blitType;

        try
        {
            // Runs only when CHECK_COLOR_SPACE_LINEAR holds a non-empty value; otherwise blitType
            // keeps whatever value the engine gave it.
            if(Utile.GetSharedPreferences(this, CHECK_COLOR_SPACE_LINEAR, "").equals(""))
            {
                return;
            }
            
            boolean enableColorSpaceLinear = false; 
            try
            {
                // Reads back the value that CheckColorSpaceLinear has just set. The field is
                // static, so the receiver argument, still null before super.onCreate, is ignored.
                enableColorSpaceLinear = UnityPlayer.class.getField("enableColorspaceLinear").get(mUnityPlayer).toString().equals("1");
            }
            catch(Exception ex)
            {
                Log.e(TAG, "CheckBlitType, Exception1: " + ex.toString());
            }
            
            // KITKAT is API 19, so under19 is true on older Android versions.
            boolean under19 = Utile.GetAndroidVersionCode() < Build.VERSION_CODES.KITKAT;
            boolean isEmulator = Utils.CheckEmulator() || AndroidUtile.IsEmulatorX86();
            int type = 0;
            // Direct mode (2) is chosen when any check is enabled (its preference is not "0") and
            // its condition holds; otherwise delegate mode (1) is used. Example:
            // CHECK_COLOR_SPACE_LINEAR "1" with linear colour on gives 2, while all three set to
            // "0" gives 1.
            if((!Utile.GetSharedPreferences(this, CHECK_COLOR_SPACE_LINEAR, "").equals("0") && enableColorSpaceLinear)
                    || (!Utile.GetSharedPreferences(this, CHECK_UNDERANDROID19, "").equals("0") && under19)
                    || (!Utile.GetSharedPreferences(this, CHECK_EMULATOR, "").equals("0") && isEmulator))
            {
                type = 2;
            }
            else
            {
                type = 1;
            }
            Log.d(TAG, "Engine, CheckBlitType: " + type);
            
            Field field = UnityPlayer.class.getField("blitType");
            field.set(null, type);
            
            // All three check keys are cleared, so the blit decision is made again only when
            // something sets them for a later launch.
            Utile.SetSharedPreferences(this, CHECK_COLOR_SPACE_LINEAR, "", true);
            Utile.SetSharedPreferences(this, CHECK_UNDERANDROID19, "", true);
            Utile.SetSharedPreferences(this, CHECK_EMULATOR, "", true);
        } catch (Exception ex)
        {
            Log.e(TAG, "CheckBlitType, Exception2: " + ex.toString());
        }
    }
    
    private void CheckEnableSwappy()
    {
        /*
            SwappyMode  
            kNone=0, kEnabled=1, kDisabled=2,
        */
        
        try
        {
            // The default "2" means disabled; only an explicit "1" enables it. The key is not
            // reset, so the choice stays in effect until it is changed.
            String enableSwappy = Utile.GetSharedPreferences(this, ENABLE_SWAPPY_KEY, "2");
            int type = 2;
            if ("1".equals(enableSwappy))
            {
                type = 1;
            }
            Log.d(TAG, "Engine, CheckEnableSwappy: " + type);
            Field field = UnityPlayer.class.getField("swappyMode");
            field.set(null, type);
        } catch (Exception ex)
        {
            Log.e(TAG, "CheckEnableSwappy, Exception: " + ex.toString());
        }
    }
    
    private void CheckGCMaxTimeSlice()
    {
        try
        {
            // A stored "0" gives a time slice of 0; anything else gives 3. The key is cleared on
            // every launch, so a "0" lasts one launch.
            boolean checkGCMaxTimeSlice = Utile.GetSharedPreferences(this, CHECK_GCMAXTIMESLICE, "").equals("0");
            int gcMaxTimeSlice = 3;
            if(checkGCMaxTimeSlice)
            {
                gcMaxTimeSlice = 0;
            }
            Utile.SetSharedPreferences(this, CHECK_GCMAXTIMESLICE, "", true);
            
            Log.d(TAG, "Engine, CheckGCMaxTimeSlice: " + gcMaxTimeSlice);
            
            Field f_gcMaxTimeSlice = UnityPlayer.class.getField("gcMaxTimeSlice");
            f_gcMaxTimeSlice.set(null, gcMaxTimeSlice);
        } catch (Throwable th)
        {
            Log.e(TAG, "CheckGCMaxTimeSlice, Throwable: " + th.toString());
        }
    }
    
    public static int GetGCMaxTimeSlice()
    {
        // Returns 3 when the field cannot be read or parsed, the same default that
        // CheckGCMaxTimeSlice uses.
        int gcMaxTimeSlice = 3;
        try
        {
            Field f_gcMaxTimeSlice = UnityPlayer.class.getField("gcMaxTimeSlice");
            if(f_gcMaxTimeSlice != null)
            {
                f_gcMaxTimeSlice.setAccessible(true);
                Object value = f_gcMaxTimeSlice.get(null);
                if(value != null)
                {
                    gcMaxTimeSlice = Integer.parseInt(value.toString());
                }
            }
        } catch (Throwable th)
        {
            Log.e(TAG, "GetGCMaxTimeSlice, Throwable: " + th.toString());
        }
        Log.d(TAG, "Engine, GetGCMaxTimeSlice: " + gcMaxTimeSlice);
        return gcMaxTimeSlice;
    }

    private void CheckEngineMemoryConfig()
    {
        try
        {
            // Fixed values written on every launch; no preference changes them.
            int blockSize = 1024;
            int blockCount = 1;

            Log.d(TAG, "Engine, CheckEngineMemoryConfig, blockSize: " + blockSize+ ", blockCount: " + blockCount);

            Field f_blockSize = UnityPlayer.class.getField("blockSize");
            Field f_blockCount = UnityPlayer.class.getField("blockCount");
            f_blockSize.set(null, blockSize);
            f_blockCount.set(null, blockCount);
        } catch (Throwable th)
        {
            Log.e(TAG, "CheckEngineMemoryConfig, Throwable 2: " + th.toString());
        }
    }
    
    // Passes the stored GCAllInteriorPointers setting to the engine
    private void CheckGCAllInteriorPointers()
    {
        // The key is written back as "1" after being read, so a stored "0" turns the setting off
        // for one launch only, and every later launch uses 1.
        String GCAllInteriorPointersValue = Utile.GetSharedPreferences(this, CHECK_GCALLINTERIORPOINTERS, "1");
        Utile.SetSharedPreferences(this, CHECK_GCALLINTERIORPOINTERS, "1", true);
        int GCAllInteriorPointers = "1".equals(GCAllInteriorPointersValue) ? 1 : 0;
        Log.d(TAG, "Engine, CheckGCAllInteriorPointers: " + GCAllInteriorPointers);
        try
        {
            Field f_GCAllInteriorPointers = UnityPlayer.class.getField("GCAllInteriorPointers");
            f_GCAllInteriorPointers.setInt(null, GCAllInteriorPointers);
        } catch (Throwable th)
        {
            Log.e(TAG, "CheckGCAllInteriorPointers, Throwable: " + th.toString());
        }
    }

    private void SetUnityEngineSDKReporter()
    {
        try
        {
            // Gives the engine this class's name and the name of the static method
            // ReportColdStartForUnityEngine, so that native code can send start-up events back
            // through that method.
            UnityPlayer.class.getMethod("SetSDKReporter", String.class, String.class).invoke(null, this.getClass().getName(), "ReportColdStartForUnityEngine");
        } catch (Throwable th)
        {
            Log.d(TAG, "SetUnityEngineSDKReporter, Throwable: " + th.toString());
        }
    }
    
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        // Unity calls this to get its command line; the extra arguments from the asset file are
        // appended to the incoming line.
        return appendCommandLineArgument(cmdLine);
    }
    
    private String appendCommandLineArgument(String commandLine)
    {
        String argument = "";
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try
        {
            // The asset is read completely into memory; if it is missing, the exception is
            // swallowed and the incoming command line is returned unchanged.
            inputStream = getResources().getAssets().open("unity_commands.txt");
            outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = -1;
            while ((len = inputStream.read(buf)) != -1)
            {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            // ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
            String content = new String(outputStream.toByteArray(), "ISO-8859-1");
            if(!content.isEmpty()) 
            {
                // Line breaks and tabs become spaces, and the split skips empty pieces, so
                // arguments end up separated by single spaces. For example "-a\r\n\t-b" gives "-a
                // -b".
                content = content.replace("\r\n", " ").replace("\r", " ").replace("\n", " ").replace("\t", " ");
                String[] tempCmd = content.split(" ");
                if(tempCmd != null && tempCmd.length > 0)
                {
                    boolean hasArgument = false;
                    for(String s : tempCmd)
                    {
                        if(s == null || s.isEmpty()) continue;

                        if(s.equals("-systemallocator"))
                        {
                            mUnityMemoryAllocatorType = "Default";
                        }
                         
                        // Adds a space only between arguments, so the result has no leading or
                        // trailing space.
                        if(hasArgument)
                        {
                            argument += " ";
                        }
                        argument += s;
                        hasArgument = true;
                    }
                }
            }
        } catch (Throwable th)
        {
        }

        if(outputStream != null)    
        {
            try
            {
                outputStream.close();
            } catch (Throwable th)
            {
                Log.e(TAG, "appendCommandLineArgument, close Throwable: " + th.toString());
            }
            outputStream = null;
        }
        if(inputStream != null)
        {
            try
            {
                inputStream.close();
            } catch (Throwable th)
            {
                Log.e(TAG, "appendCommandLineArgument, close Throwable: " + th.toString());
            }
            
        }
        
        // When a line already exists, the file's arguments follow it after one space; for example
        // "x" and "-a -b" give "x -a -b". A null or empty line is replaced by the arguments alone.
        if(argument != null && !argument.isEmpty())
        {
            Log.d(TAG, "appendCommandLineArgument: " + argument);
            
            if(commandLine != null && !commandLine.isEmpty())
            {
                return commandLine + " " + argument;
            }
            else
            {
                return argument;
            }
        }
        else
        {
            return commandLine;
        }
    }
    
    private int getNewSystemUiVisibility()
    {
        // Sticky immersive full screen that hides both the status bar and the navigation bar while
        // the layout stays stable behind them.
        int flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        return flag;
    }
    
    private void checkThemeAndDismissSystemBar(String info)
    {
        try
        {
            // Always passes forceSet as true; this is the only caller of dismissSystemBar in this
            // class.
            dismissSystemBar(info, true);
        } catch (Throwable th)
        {
            Log.e(TAG, "checkThemeAndDismissSystemBar, Throwable: " + th.toString());
        }
    }

    private void dismissSystemBar(String from, boolean forceSet)
    {
        // Does nothing below API 19, the level at which the immersive flags used here were added.
        if (Utile.GetAndroidVersionCode() < Build.VERSION_CODES.KITKAT)
        {
            return;
        }
        
        try
        {
            if(from == null)
            {
                from = "null";
            }
            
            if(AppInfo.isDebugMode()) {
                Log.d(TAG, "dismissSystemBar, from: " + from + ", forceSet: " + forceSet);
            }
            
            // Clearing the flags to VISIBLE first, then setting them again, re-applies them even
            // when the value already matches, so the system treats it as a new request.
            if (forceSet)
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            int systemUiVisibility = getWindow().getDecorView()
                    .getSystemUiVisibility();

            int flags = getNewSystemUiVisibility();

            if ((flags != systemUiVisibility) || forceSet)
            {
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }

        } catch (Throwable th)
        {
            Log.e(TAG, "dismissSystemBar, from: " + from + ", Throwable: " + th.toString());
        }
    }

    private void checkResources()
    {
        // Looks for archive names in a fixed order and takes the first that exists, with its part
        // count: 1, 2, 4 or 8. If none exists, Utile's name and count keep their earlier values.
        if (FileUtile.IsFileExist("Resources.dat"))
        {
            Utile.Z7RESOURCE_NAME = "Resources.dat";
            Utile.kZ7RESOURCE_COUNT = 1;
        }
        else if (FileUtile.IsFileExist("Resources2-1.dat"))
        {
            Utile.Z7RESOURCE_NAME = "Resources2-1.dat";
            Utile.kZ7RESOURCE_COUNT = 2;
        }
        else if (FileUtile.IsFileExist("Resources4-1.dat"))
        {
            Utile.Z7RESOURCE_NAME = "Resources4-1.dat";
            Utile.kZ7RESOURCE_COUNT = 4;
        } else if (FileUtile.IsFileExist("Resources8-1.dat"))
        {
            Utile.Z7RESOURCE_NAME = "Resources8-1.dat";
            Utile.kZ7RESOURCE_COUNT = 8;
        }
    }
    
    private void loadIL2CPP()
    {
        try
        {
            // load lib
            DynamicSOLoader soLoader = DynamicSOLoader.getInstance();
            // Loader settings must be in place before UnityConfig and the copy thread use the
            // loader singleton.
            soLoader.setLoggable(AppInfo.isDebugMode());
            soLoader.setGameProcess(true);
            soLoader.setActivity(this);
            soLoader.setPersistentAssetsDataPath(mPersistentAssetsDataPath);
            soLoader.setUseMD5(true);
            
            UnityConfig.setPersistentAssetsDataPath(mPersistentAssetsDataPath);
            UnityConfig.init(this);
            String scriptingBackend = UnityConfig.getScriptingBackend(this);
            int cpuArchitecture = UnityConfig.getCPUArchitecture(this);
            int repackVersion = UnityConfig.getRepackIL2CPPVersion(this);
            
            String fInfo = "loadIL2CPP, CPUArchitecture: " + cpuArchitecture;
            // The labels come from the numbers checked here: 1 for x86, 2 for arm, 3 for arm64.
            // Any other value is logged with no label.
            if(cpuArchitecture == 1)
            {
                fInfo += "(x86)";
            }
            else if(cpuArchitecture == 3)
            {
                fInfo += "(arm64)";
            }
            else if(cpuArchitecture == 2)
            {
                fInfo += "(arm)";
            }
            
            if(scriptingBackend == UnityConfig.kScriptingBackendRepackIL2CPP)
            {
                fInfo += ", This is Repack IL2CPP version: " + repackVersion;
            }
            else if(scriptingBackend == UnityConfig.kScriptingBackendIL2CPP)
            {
                fInfo += ", This is Unity IL2CPP version";
            }
            else if(scriptingBackend == UnityConfig.kScriptingBackendMono)
            {
                fInfo += ", This is Unity Mono version";
            }
            
            fInfo += ", allocator: " + mUnityMemoryAllocatorType;

            fInfo += ", useMD5: " + soLoader.useMD5();
            boolean UseXXHash = soLoader.checkUseXXHash();
            fInfo += ", useXXHash: " + UseXXHash + ", lXXHashSeed: " +soLoader.getXXHashSeed();
            
            Log.d(TAG, fInfo);            
            // The scripting backend is kept on SDKReportClient, and the build summary is sent
            // through its error channel even though it is not an error.
            SDKReportClient.mScriptingBackend = scriptingBackend;
            SDKReportClient.SendError(TAG + ", " + fInfo);
            
            //  First launch after extracted
            if(scriptingBackend == UnityConfig.kScriptingBackendRepackIL2CPP)
            {
                try
                {
                    // The first-launch report needs the extractor marker and a stored extract
                    // result of "0".
                    File ExtractorFile = new File(mExtractorPath);
                    if(ExtractorFile.exists())
                    {
                        String Extracted_Result = Utile.GetSharedPreferences(this, "__Extracted_Result__", "");
                        if(Extracted_Result != null && Extracted_Result.contentEquals("0"))
                        {
                            String Extracted_UUID = Utile.GetSharedPreferences(this, "__Extracted_UUID__", "");
                            String First_Launch_After_Extracted = Utile.GetSharedPreferences(this, "__First_Launch_After_Extracted__", "");
                            // Counts as first when no UUID has been recorded yet, or when the
                            // recorded one differs from the current extract's UUID. Storing the
                            // UUID right after means each extract is reported once.
                            boolean IsFirstLaunchAfterExtracted = First_Launch_After_Extracted == null || First_Launch_After_Extracted.isEmpty() || !First_Launch_After_Extracted.contentEquals(Extracted_UUID);
                            if(IsFirstLaunchAfterExtracted)
                            {
                                Utile.SetSharedPreferences(this, "__First_Launch_After_Extracted__", Extracted_UUID, true);
                                String extractVersion = Utile.GetSharedPreferences(this, "__Extracted_Version__", "");                              
                                SDKReportManager.getInstance().reportExtract(this, "First Launch After Extract", System.currentTimeMillis() - mCreateBeginTime, "", 0, 0, Utile.kZ7RESOURCE_COUNT, extractVersion);
                            }
                        }
                    }
                } catch (Throwable th){
                    Log.e(TAG, "loadIL2CPP, First Launch After Extract, Throwable: " + th.toString());
                }
            }
        } catch (Throwable th)
        {
            Log.e(TAG, "loadIL2CPP, Throwable: " + th.toString());
        }
    }
    
    private void ParseDeeplink()
    {
        try
        {
            // Runs from onCreate and onNewIntent, so the current intent is checked each time a new
            // intent arrives.
            Intent intent = getIntent();
            if(intent != null)
            {
                Uri uri = intent.getData();
                if(uri != null)
                {
                    if(AppInfo.isDebugMode())
                    {
                        Log.d(TAG, "ParseDeeplink, getData: " + uri.toString());
                    }
                    SetDeepLinkUrl(uri.toString());
                }
                
                // Extras from a clicked notification hand the notification name to
                // PushNotification.
                Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
                if(bundle != null)
                {
                    String name = bundle.getString("name","");
                    if(AppInfo.isDebugMode())
                    {
                        Log.d("NotificationClickReceiver", "MobaGameUnityActivity, ParseDeeplink, hasExtra, name: " + name);
                    }
                    PushNotification.getInstance().setLaunchNotification(name);
                }
                
                // This extra sets both mDeepLinkUri and mDeepLinkUrl. It is handled after the
                // intent data, so when both are present the extra's value is the one that stays in
                // mDeepLinkUrl.
                String innerLink = intent.getStringExtra("__DEEP_LINK_TAG_");
                if(innerLink != null && innerLink.length() > 0)
                {
                    mDeepLinkUri = innerLink;
                    if(AppInfo.isDebugMode())
                    {
                        Log.d(TAG, "ParseDeeplink, getStringExtra: " + innerLink);
                    }
                    SetDeepLinkUrl(innerLink);
                }
            }
        } catch (Throwable th)
        {
            String fInfo = "ParseDeeplink, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }
    
    /**
     * From Android P, lets content extend into the display cutout along the short edges and hides
     * the system bars.
     */
    @TargetApi (Build.VERSION_CODES.P)
    private void setFullScreenWindowsAndroidP()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                Window window = getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(params);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );

                window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            }
        } catch (Throwable th)
        {
            Log.e(TAG, "setFullScreenWindowsAndroidP, Throwable: " + th.toString());
        }
    }

    /**
     * From Android P, each process other than the main one gets its own WebView data directory
     * suffix; WebView does not allow two processes to share one data directory.
     */
    @TargetApi (Build.VERSION_CODES.P)
    private void initWebViewSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            try
            {
                String processName = Util.getProcessName(this);
                // The main process, whose name equals the package name, keeps the default
                // directory.
                if (processName != null && !processName.equals(getPackageName()))
                {
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Throwable th)
            {
                Log.e(TAG, "initWebViewSettings, setDataDirectorySuffix, Throwable: " + th.toString());
            }
        }
    }
    
    private void showSplashLogo()
    {
        // Only one logo run may be active at a time; a second call returns while the first is
        // still running.
        if (mIsSplashLogoPlaying)
        {
            if (AppInfo.isDebugMode())
            {
                Log.w(TAG, "SplashLogo, showSplashLogo, showing...");
            }
            return;
        }
        if (AppInfo.isDebugMode())
        {
            Log.d(TAG, "SplashLogo, showSplashLogo");
        }
        mIsSplashLogoPlaying = true;
        try
        {
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    stopSplashLogo("showSplashLogo-onDelayed");
                    checkStartGame("showSplashLogo-onDelayed");
                }
            }, 5000);
        } catch (Throwable th)
        {
            Log.e(TAG, "SplashLogo, showSplashLogo, postDelayed, Throwable: " + th.toString());
        }
        SDKReportManager.getInstance().reportColdStartApp(this, "Unity-ShowSplashLogo", ColdStartUtile.UNITY_SHOWSPLASHLOGO);
        try
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = 0;
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.splash_screen, null);
            addContentView(view, params);

            mSplashLogoView = findViewById(R.id.my_relative_layout_id);
            mSplashLogoView.setAlpha(1.0f);
            mSplashLogoView.setVisibility(View.VISIBLE);
            mSplashLogoAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            SharedPreferences sharedPreferences = getSharedPreferences("loading_animation", MODE_PRIVATE);
            // Marked in the "loading_animation" preferences: the very first run on a device uses
            // the long fade-out, and later runs use the normal one.
            if (sharedPreferences.getInt("__is_first__", 0) == 0)
            {
                mSplashLogoAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_long);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("__is_first__", 1);
                editor.apply();

            } else
            {
                mSplashLogoAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            }
            // This activity listens to both animations. Fade-in starts now; onAnimationEnd chains
            // the fade-out to it and ends the logo after the fade-out.
            mSplashLogoAnimationFadeIn.setAnimationListener(this);
            mSplashLogoAnimationFadeOut.setAnimationListener(this);
            mSplashLogoView.startAnimation(mSplashLogoAnimationFadeIn);
            mSplashLogoView.bringToFront();
        } catch (Throwable th)
        {
            String fInfo = "SplashLogo, showSplashLogo, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }
    
    private void stopSplashLogo(String from)
    {
        // After the first stop, further calls from the fallback timer, the fade-out end or C#
        // return here.
        if (!mIsSplashLogoPlaying)
        {
            if (AppInfo.isDebugMode())
            {
                Log.w(TAG, "SplashLogo, tag: " + (from == null ? "null" : from) + ", stopSplashLogo, stoped");
            }
            return;
        }
        if (AppInfo.isDebugMode())
        {
            Log.d(TAG, "SplashLogo, tag: " + (from == null ? "null" : from) + ", stopSplashLogo");
        }

        SDKReportManager.getInstance().reportColdStartApp(this, "Unity-StopSplashLogo", ColdStartUtile.UNITY_STOPSPLASHLOGO, (from == null ? "null" : from));

        // On the main thread, runOnUiThread runs at once, so callers on that thread see the flag
        // cleared before they call checkStartGame. A call from any other thread only queues the
        // work.
        runOnUiThread(new Runnable() {            
            @Override
            public void run()
            {
                mIsSplashLogoPlaying = false;
                // Listeners are removed before cancel, so cancelling does not call onAnimationEnd
                // again and start this stop a second time.
                if (mSplashLogoAnimationFadeIn != null)
                {
                    mSplashLogoAnimationFadeIn.setAnimationListener(null);
                    mSplashLogoAnimationFadeIn.cancel();
                    mSplashLogoAnimationFadeIn = null;
                }
                if (mSplashLogoAnimationFadeOut != null)
                {
                    mSplashLogoAnimationFadeOut.setAnimationListener(null);
                    mSplashLogoAnimationFadeOut.cancel();
                    mSplashLogoAnimationFadeOut = null;
                }

                if(mSplashLogoView != null)
                {
                    // The view is hidden at once but removed from its parent 10 ms later through
                    // its own message queue.
                    mSplashLogoView.setAlpha(0.0f);
                    mSplashLogoView.setVisibility(View.INVISIBLE);
                    final View splashLogoView = mSplashLogoView;
                    mSplashLogoView = null;

                    splashLogoView.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            ViewParent vp = splashLogoView.getParent();
                            if (splashLogoView != null)
                            {
                                try
                                {
                                    ((ViewGroup) vp).removeView(splashLogoView);
                                } catch (Throwable th)
                                {
                                }
                            }
                        }
                    }, 10);

                }
            }
        });
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        try
        {
            if (animation == mSplashLogoAnimationFadeIn)
            {
            }
            else if (animation == mSplashLogoAnimationFadeOut)
            {
            }
            else
            {
                if (AppInfo.isDebugMode())
                {
                    Log.d(TAG, "SplashLogo, onAnimationStart: " + animation.toString());
                }
            }
        } catch (Throwable th)
        {
            String fInfo = "SplashLogo, onAnimationStart, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        try
        {
            // When the fade-in ends, the reference to it is dropped and the fade-out starts,
            // provided the view and the fade-out are still there, meaning no stop has happened in
            // between.
            if (animation == mSplashLogoAnimationFadeIn)
            {
                mSplashLogoAnimationFadeIn.setAnimationListener(null);
                mSplashLogoAnimationFadeIn = null;
                
                if((mSplashLogoView != null) && (mSplashLogoAnimationFadeOut != null))
                {
                    mSplashLogoView.startAnimation(mSplashLogoAnimationFadeOut);
                }
            }
            else if (animation == mSplashLogoAnimationFadeOut)
            {
                // Ends the logo; checkStartGame then starts the game only if the logic copy has
                // already finished.
                stopSplashLogo("onAnimationEnd");
                checkStartGame("onAnimationEnd");
            }
            else
            {   
                if (AppInfo.isDebugMode())
                {
                    Log.d(TAG, "SplashLogo, onAnimationEnd: " + animation.toString());
                }
            }
        } catch (Throwable th)
        {
            String fInfo = "SplashLogo, onAnimationEnd, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    private void showNoSpaceError(String error, String detailedInfo)
    {
        // Shown once per instance. Setting the flag also makes the next onResume restart the app.
        if (mIsNoSpaceErrorShown)
            return;

        mIsNoSpaceErrorShown = true;
        if(error == null) error = "";
        if(detailedInfo == null) detailedInfo = "";
        SDKReportManager.getInstance().reportColdStartApp(MobaGameUnityActivity.mStaticActivity, "C#-GameEntryStart", ColdStartUtile.CSHARP_GAMEENTRYSTART, error);
        Log.e(TAG, "Show no space error(" + error + ")");
        SDKReportClient.SendError(TAG + ", " + "Show no space error(" + error + ")");
        
        // The details are added in parentheses only when present; onLogicCopyFinished supplies
        // them only in debug mode.
        String fShowTips = getString(R.string.SpaceTips);
        if( detailedInfo != null
         && !detailedInfo.isEmpty()) {
            fShowTips += "(" + detailedInfo + ")";
        }
        
        final String showTips = fShowTips;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PromptDialog(MobaGameUnityActivity.this)
                        .setDialogType(4).setAnimationEnable(true)
                        .setContentText(showTips)
                        .setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {
                                // The dialog's button opens the system internal-storage settings
                                // screen and then closes the dialog.
                                Intent intent = new Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }
    
    private void restart(String from, boolean needReport)
    {
        if(from == null)
        {
            from = "null";
        }
        
        // Only the first restart request runs; later ones are logged and ignored.
        if (mIsRestart)
        {
            Log.w(TAG, "restart, from: " + from + ", restart...");
            return;
        }
        mIsRestart = true;
        
        if(needReport)
        {
            SDKReportManager.getInstance().reportColdStartApp(MobaGameUnityActivity.mStaticActivity, "C#-GameEntryStart", ColdStartUtile.CSHARP_GAMEENTRYSTART, from);
        }
        try
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                // Marks the current intent with -1 under "__ACTIVITY_TAG_" before the restart;
                // killMe applies the same mark.
                intent.putExtra("__ACTIVITY_TAG_", -1);
            }
            
            Log.d(TAG, "MobaGameUnityActivity, restart, from: " + from + ", pid: " + Process.myPid() + ", tid: " + Process.myTid() + ", threadId: " + Thread.currentThread().getId());

            // Blocks the calling thread for up to about 5 seconds so that pending reports can
            // finish before the process is replaced.
            checkReport("restart");
            AndroidUtile.ReStart(this, 10);
        } catch (Throwable th)
        {
            String fInfo = "restart, from: " + from + ", Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }
    
    private void killMe(String from)
    {
        if(from == null)
        {
            from = "null";
        }
        
        if (mIsKilled == true)
        {
            Log.w(TAG, "killMe, from: " + from + ", killed...");
            return;
        }
        mIsKilled = true;
        
        try
        {
            Intent myIntent = getIntent();
            if (myIntent != null)
            {
                myIntent.putExtra("__ACTIVITY_TAG_", -1);
            }

            Log.d(TAG, "MobaGameUnityActivity, killMe, from: " + from + ", pid: " + Process.myPid() + ", tid: " + Process.myTid() + ", threadId: " + Thread.currentThread().getId());

            checkReport("killMe");
            
            try
            {
                // The activity is finished first and the process is killed after; each step has
                // its own catch, so a failing finish does not prevent the kill.
                finish();
            } catch (Throwable th)
            {
                Log.e(TAG, "killMe, from: " + from + ", finish, Throwable: " + th.toString());
            }
            try
            {
                Process.killProcess(Process.myPid());
            } catch (Throwable th)
            {
                Log.e(TAG, "killMe, from: " + from + ", killProcess, Throwable: " + th.toString());
            }
        } catch (Throwable th)
        {
            String fInfo = "killMe, from: " + from + ", Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }

    private void checkReport(String from)
    {
        if (from == null)
        {
            from = "null";
        }
        
        try
        {
            // Checks every 50 ms. If the reporters never go idle, the loop ends on the first check
            // at or after 5000 ms, after roughly 100 sleeps.
            long time = System.currentTimeMillis();
            
            if(SDKReportClient.IsRunning())
            {
                Log.w(TAG, "MobaGameUnityActivity, checkReport: " + from + ", SDKReportClient is running...");
            }
            if(SDKCommonReport.IsRunning())
            {
                Log.w(TAG, "MobaGameUnityActivity, checkReport: " + from + ", SDKCommonReport is running...");
            }
            // wait up to 5 seconds for pending reports
            while(SDKReportClient.IsRunning() || SDKCommonReport.IsRunning())
            {
                try
                {
                    Thread.sleep(50);
                } catch (Throwable th) {}

                long elapsedTime = System.currentTimeMillis() - time;
                if(elapsedTime >= 5 * 1000)
                {
                    Log.w(TAG, "MobaGameUnityActivity, checkReport: " + from + ", has been waiting for " + elapsedTime / 1000 + " seconds, there may be a network error!");
                    break;
                }
            }
        } catch (Throwable th)
        {
            String fInfo = "checkReport: " + from + ", Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            SDKReportClient.SendError(TAG + ", " + fInfo);
        }
    }
    
    private void preSetup()
    {
        // One-shot: clears the exec flag that the success callback sets, reports the stored
        // override account and zone, then starts the first check.
        if (mIsPreSetupCalled == true) return;
        mIsPreSetupCalled = true;

        Utile.SetSharedPreferences(this,"__SDKOverrideExec__","",true);
        String overrideZoneId =
                Utile.GetSharedPreferences(this,"__SDKOverrideZoneId__","");
        String overrideAccountId =
                Utile.GetSharedPreferences(this,"__SDKOverrideAccountId__","");
        SDKReportManager.getInstance().reportColdStartApp(this, "SDKOverride",
                overrideAccountId, overrideZoneId, "", "preSetup");
        doPreSetup();
    }

    private void doPreSetup() 
    {
        // Logger and path are set only before the first check; later calls, made from the check
        // callback, reuse them.
        if(mPreDownloadLogicCheckCount <= 0) {
            PreDownloadLogic.setLoggable(AppInfo.isDebugMode());
            PreDownloadLogic.setPersistentAssetsDataPath(mPersistentAssetsDataPath);
        }

        mPreDownloadLogicCheckCount += 1;
        // Each call uses up one check. For example, with an override type count of 2, the third
        // call goes straight to the copy.
        if (mPreDownloadLogicCheckCount <= PreDownloadLogic.getOverrideTypeCount())
        {
            mUsePreDownloadLogic = PreDownloadLogic.check(this, mPreDownloadCheckResult);
            if(AppInfo.isDebugMode())
            {
                Log.d(TAG, "doPreSetup, PreDownloadLogic.check " + mPreDownloadLogicCheckCount + ": [" + mUsePreDownloadLogic + "]");
            }
            SDKReportManager.getInstance().reportColdStartApp(this, "Unity-doPreSetup", ColdStartUtile.UNITY_DOPRESTEUP, mUsePreDownloadLogic);

            // An empty result starts the copy now. Otherwise nothing more happens here, and the
            // next step comes from mPreDownloadCheckResult calling doPreSetup again.
            if(mUsePreDownloadLogic == null
                    || mUsePreDownloadLogic.isEmpty()) {
                doCopyLogic();
            }
        } else
        {
            SDKReportManager.getInstance().reportColdStartApp(this, "Unity-doPreSetup", ColdStartUtile.UNITY_DOPRESTEUP, "OverrideTypeCount");
            doCopyLogic();
        }
    }
    
    private void doCopyLogic()
    {
        (new Thread(new Runnable() {
            public void run() {
                String checkInfo = null;
                CopySOResult result = new CopySOResult();

                // An empty string means Unity can start; otherwise the text is sorted by substring
                // into an error code.
                checkInfo = UnityConfig.canStartUnity(TAG, "doCopyLogic", false);
                if(checkInfo != null && !checkInfo.isEmpty())
                {
                    if(checkInfo.contains("not exists _extractor_")
                        || checkInfo.contains("not exists realversion")
                        || checkInfo.contains("not exists lib")  
                        || checkInfo.contains("not exists global") )
                    {
                        result.setError(CopySOResult.eErrorCode.kError_WithoutExtracted, checkInfo);
                    }
                    else if(checkInfo.contains("OverrideInstall")
                                || checkInfo.contains("OverridePlatform"))
                    {
                        result.setError(CopySOResult.eErrorCode.kError_OverrideInstall, checkInfo);
                    }
                    else if(checkInfo.contains("MD5.xml"))
                    {
                        result.setError(CopySOResult.eErrorCode.kError_BinaryPatchMD5Missing, checkInfo);
                    }
                    else
                    {
                        result.setError(CopySOResult.eErrorCode.kError, checkInfo);
                    }
                }
                else 
                {
                    // When there are no errors, only the repack IL2CPP backend copies or moves the
                    // library; every backend then initialises NativeLogin with the same
                    // copy-or-move choice.
                    boolean CopyOrMove = UnityConfig.isCopyOrMoveLogic();
                    if(UnityConfig.getScriptingBackend(MobaGameUnityActivity.this) == UnityConfig.kScriptingBackendRepackIL2CPP)
                    {
                        result = CopyOrMoveSOToAppLibImpl(CopyOrMove);
                    }
                    NativeLogin.setLoggable(AppInfo.isDebugMode());
                    NativeLogin.init(CopyOrMove);
                }
                
                // The handler may be null only if this runs before onCreate has created it; in
                // that case the result is dropped and the game never starts.
                if(mLogicCopyHandler != null)
                {
                    Message message = mLogicCopyHandler.obtainMessage();
                    message.what = LogicCopyHandler.MSG_SETUP;
                    message.obj = result;
                    mLogicCopyHandler.sendMessage(message);
                }
            }
        })).start();
    }

    private CopySOResult CopyOrMoveSOToAppLibImpl(boolean CopyOrMove)
    {
        boolean sosplit   = AppInfo.isSOSplit();
        String  subType   = CopyOrMove ? "Copy" : "Move";
        // For example, a split build copying gives "SOSplit-Copy", and a plain build moving gives
        // "Move"; the done report appends "-" and the error code.
        String  eventType = (sosplit ? "SOSplit-" + subType:subType);
        
        SDKReportManager.getInstance().reportColdStartApp(this, "Unity-CopySOToAppLibImplStart", ColdStartUtile.UNITY_COPYSOTOAPPLIBIMPLSTART, eventType);
        
        CopySOResult result = new CopySOResult();

        try
        {
            // The target path of the logic library is recorded before the copy, so it is stored
            // even if the copy then fails.
            Utile.SetSharedPreferences(this, "__Current_Logic_Dir__", DynamicSOLoader.getInstance().getDynamicFilePath("liblogic"), true);
            
            // If this throws, result stays the default CopySOResult created above.
            result = DynamicSOLoader.getInstance().copyOrMove(CopyOrMove);
        } catch (Throwable th)
        {
            Log.e(TAG, "CopyOrMoveSOToAppLibImpl, Throwable: " + th.toString());
        }
        
        SDKReportManager.getInstance().reportColdStartApp(this, "Unity-CopySOToAppLibImplDone", ColdStartUtile.UNITY_COPYSOTOAPPLIBIMPLDONE, (eventType == null || eventType.isEmpty() ? "": eventType + "-") + result.getErrorCode());
        
        return result;
    }
    
    private void onLogicCopyFinished()
    {
        // Only the repack IL2CPP backend checks the copy result; other backends always go on to
        // the start check.
        if(UnityConfig.getScriptingBackend(this) == UnityConfig.kScriptingBackendRepackIL2CPP)
        {
            if(cpSo2AppLib.getErrorCode() != CopySOResult.eErrorCode.kOK)
            {
                // For missing-extraction, override-install, missing-MD5 and hash-mismatch codes,
                // the extractor marker is deleted before the dialog is shown. Every other non-OK
                // code shows the dialog only.
                if (cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_WithoutExtracted
                   || cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_OverrideInstall
                   || cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_BinaryPatchMD5Missing
                   || cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_Logic_MD5
                   || cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_Logic_XXHash
                   || cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_Metadata_MD5
                   || cpSo2AppLib.getErrorCode() == CopySOResult.eErrorCode.kError_Metadata_XXHash)
                {
                    try 
                    {
                        File ExtractorFile = new File(mExtractorPath);
                        if(ExtractorFile.exists())
                        {
                            ExtractorFile.delete();
                        }
                    } catch (Throwable th){
                    }
                }

                showNoSpaceError("onLogicCopyFinished-" + cpSo2AppLib.getErrorCode(),
                        (AppInfo.isDebugMode()) ? cpSo2AppLib.toString() : "");
                // Without this return, a failed copy would go on to start the game.
                return;
            }
        }
        
        mIsLogicCopyFinished = true;
        checkStartGame("onLogicCopyFinished");
    }
    
    /**
     * The point where start-up paths meet: it goes ahead only when the logo has stopped and the
     * logic copy has finished, and only once. For example, if the copy ends first, that call
     * returns at the logo test, and the later fade-out end starts the game.
     */
    private void checkStartGame(String from)
    {
        if(from == null) 
        {
            from = "null";
        }
        if(mIsCheckStartGameCalled)
        {
            if (AppInfo.isDebugMode())
            {
                Log.w(TAG, "checkStartGame, from: " + from + ", called");
            }
            return;
        }
        
        if(mIsSplashLogoPlaying)
        {
            if (AppInfo.isDebugMode())
            {
                Log.d(TAG, "checkStartGame, from: " + from + ", Splash Logo Playing...");
            }
            return;
        }
        
        if(!mIsLogicCopyFinished)
        {
            if (AppInfo.isDebugMode())
            {
                Log.d(TAG, "checkStartGame, from: " + from + ", Logic Copying...");
            }
            return;
        }
        
        mIsCheckStartGameCalled = true;

        startGame();
    }
    
    private void startGame()
    {
        // A null container means the player was already added back, or was never detached; either
        // way nothing happens.
        if (mUnityPlayerContainer == null) return;

        SDKReportManager.getInstance().reportColdStartApp(this, "Unity-StartGame", ColdStartUtile.UNITY_STARTGAME);

        // Puts the player back filling its parent and gives it focus; the container is then
        // cleared so the view is added only once.
        mUnityPlayerContainer.addView(mUnityPlayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mUnityPlayer.requestFocus();
        mUnityPlayerContainer = null;
        
        String scriptingBackend = UnityConfig.getScriptingBackend(this);

        if(scriptingBackend == UnityConfig.kScriptingBackendRepackIL2CPP)
        {
            // If native setup fails, the extractor marker is deleted and the app restarts.
            if(setupIL2CPP() == false)
            {
                Log.e(TAG, "startGame, setupIL2CPP failed, restart");
                SDKReportClient.SendError("startGame, setupIL2CPP failed, restart");
                try 
                {
                    File ExtractorFile = new File(mExtractorPath);
                    if(ExtractorFile.exists())
                    {
                        ExtractorFile.delete();
                    }
                } catch (Throwable th)
                {
                }
                
                restart("startGame-failed", true);
            }
            else
            {
                // first start after extracted
                try 
                {
                    File ExtractorFile = new File(mExtractorPath);
                    if(ExtractorFile.exists())
                    {
                        String Extracted_Result = Utile.GetSharedPreferences(this, "__Extracted_Result__", "");
                        if(Extracted_Result != null && Extracted_Result.contentEquals("0"))
                        {
                            String Extracted_UUID = Utile.GetSharedPreferences(this, "__Extracted_UUID__", "");
                            // Works like the first-launch report in loadIL2CPP, but under its own
                            // key, so launch and start are each reported once per extract UUID.
                            String First_Start_After_Extracted = Utile.GetSharedPreferences(this, "__First_Start_After_Extracted__", "");
                            boolean IsFirstStartAfterExtracted = First_Start_After_Extracted == null || First_Start_After_Extracted.isEmpty() || !First_Start_After_Extracted.contentEquals(Extracted_UUID);
                            if(IsFirstStartAfterExtracted)
                            {
                                Utile.SetSharedPreferences(this, "__First_Start_After_Extracted__", Extracted_UUID, true);
                                String extractVersion = Utile.GetSharedPreferences(this, "__Extracted_Version__", "");
                                SDKReportManager.getInstance().reportExtract(this, "First Start After Extract", System.currentTimeMillis() - mCreateBeginTime, "", 0, 0, Utile.kZ7RESOURCE_COUNT, extractVersion);
                            }
                        }
                    }
                } catch (Throwable th)
                {
                    Log.e(TAG, "startGame, First Start After Extract, Throwable: " + th.toString());
                }
            }
        }else
        {
            SDKReportManager.getInstance().reportColdStartApp(this, "Unity-StartGameDone", ColdStartUtile.UNITY_STARTGAMEDONE, (scriptingBackend));
        }

        if(NativeLogin.isInitialized())
        {
            NativeLogin.start(DeviceEnvironment.GetPersistentDataPath() + "/dragon2017/");
        }
        
        // Records that Java started the splash video; PlaySplashVideo from C# writes "0" instead.
        Utile.SetSharedPreferences(this, "__PlaySplashVideoJava__","1");
        playSplashVideo("Java", "Audio/android/", "splash.mp4");

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    Map<Thread, StackTraceElement[]> maps = Thread.getAllStackTraces();
                    if(maps != null) 
                    {
                        for(Map.Entry<Thread, StackTraceElement[]> entry : maps.entrySet())
                        {
                            Thread thread = entry.getKey();
                            if(thread.getName().equals("UnityMain"))
                            {
                                StringBuilder builder = new StringBuilder();
                                StackTraceElement[] stackElements = entry.getValue();
                                for(StackTraceElement stackElement : stackElements)
                                {
                                    String methodName = stackElement.getMethodName();
                                    builder.append(stackElement.getClassName());
                                    builder.append("-");
                                    builder.append(methodName);
                                    builder.append(";");
                                }
                                if(!builder.toString().contains("nativeRender"))
                                {
                                    SDKReportClient.SendError("MobaGameUnityActivityUnityMainThread, StackTraces: " + builder.toString());
                                }
                                break;
                            }
                        }
                    }
                } catch (Throwable th)
                {
                    Log.e(TAG, "startGame, UnityMain StackTraces, Throwable: " + th.toString());
                }
            }
        }, 2000);
    }
    
    private boolean setupIL2CPP()
    {
        boolean result = true;
        try
        {
            String scriptingBackend = UnityConfig.getScriptingBackend(this);            
            if(scriptingBackend == UnityConfig.kScriptingBackendRepackIL2CPP)
            {
                long startTime = System.currentTimeMillis();

                int cpuArchitecture = UnityConfig.getCPUArchitecture(this);
                int repackVersion = UnityConfig.getRepackIL2CPPVersion(this);

                // Native setup runs first. For split builds, the split libraries are loaded only
                // if it returned 0, and their result replaces the native one.
                int nativeResult = NativeSetupIL2CPP();
                int resultValue = nativeResult;

                boolean sosplit = AppInfo.isSOSplit();
                if (resultValue == 0)
                {
                    if (sosplit)
                    {
                        resultValue = DynamicSOLoader.getInstance().loadSplit();
                    }
                }

                // Runs whether or not setup succeeded.
                cleanupIL2CPP();

                long elapsedTime = System.currentTimeMillis() - startTime;
                String fInfo = "setupIL2CPP, CPUArchitecture: " + cpuArchitecture;
                if (cpuArchitecture == 1)
                {
                    fInfo += "(x86)";
                } else if (cpuArchitecture == 3)
                {
                    fInfo += "(arm64)";
                } else if (cpuArchitecture == 2)
                {
                    fInfo += "(arm)";
                }

                if (scriptingBackend == UnityConfig.kScriptingBackendRepackIL2CPP)
                {
                    fInfo += ", This is Repack IL2CPP version: " + repackVersion;
                } 
                else if (scriptingBackend == UnityConfig.kScriptingBackendIL2CPP)
                {
                    fInfo += ", This is Unity IL2CPP version";
                } else if (scriptingBackend == UnityConfig.kScriptingBackendMono)
                {
                    fInfo += ", This is Unity Mono version";
                }

                fInfo += ", allocator: " + mUnityMemoryAllocatorType;
                fInfo += ", isSOSplit: " + sosplit;
                fInfo += ", elapsedTime: " + elapsedTime + " milliseconds";

                // Any non-zero value makes the method return false, which in startGame means a
                // restart. A native result of 2006 also clears the stored new logic directory.
                if (resultValue == 0)
                {
                    Log.d(TAG, fInfo);
                } else
                {
                    result = false;

                    if (nativeResult == 2006)
                    {
                        Utile.SetSharedPreferences(this, "__New_Logic_Dir__", "", true);
                    }

                    Log.e(TAG, fInfo);
                }

                SDKReportClientBridge.LogExtraInfo extraInfo = new SDKReportClientBridge.LogExtraInfo();
                // The setup time is reported in the unzip time field of the log extras.
                extraInfo.mUnzipTotalTimeMS = elapsedTime;
                SDKReportClient.SendLog(TAG + ", " + fInfo, extraInfo);

                SDKReportManager.getInstance().reportColdStartApp(this, "Unity-StartGameDone", ColdStartUtile.UNITY_STARTGAMEDONE, (sosplit ? "SOSplit-" : "") + scriptingBackend + "-" + resultValue);
            }
        } catch (Throwable th)
        {
            String fInfo = "setupIL2CPP, Throwable: " + th.toString();
            Log.e(TAG, fInfo);
            LogService.E(TAG, fInfo);
            SDKReportClientBridge.LogExtraInfo extraInfo = new SDKReportClientBridge.LogExtraInfo();
            SDKReportClient.SendLog(TAG + ", " + fInfo, extraInfo);
        }
        
        return result;
    }

    private native static int NativeSetupIL2CPP();

    private void cleanupIL2CPP()
    {
        // delete the copied logic library after it has been loaded
        try
        {
            // If this builder class is present, nothing is deleted here. Otherwise split builds
            // keep the library, and copy-or-move builds delete the app-lib copy now that it has
            // been loaded.
            Class.forName("com.privotix.sdk.appbuild.Builder");
            Log.d(TAG, "---- ML KM Build -----");
        } catch (Exception e)
        {
            if(AppInfo.isSOSplit())
            {
                Log.d(TAG, "---- ML SOSplit Build -----");
            }
            else if(UnityConfig.isCopyOrMoveLogic()) 
            {
                DynamicSOLoader.getInstance().deleteApplibAfterLoaded("liblogic");
            }
        }

        // The symbol map files for all three architectures are deleted under the persistent assets
        // path each time this runs.
        Utile.tryDeleteFile("cleanupIL2CPP", mPersistentAssetsDataPath + "UnityData/Managed/SymbolMap-ARMv7");
        Utile.tryDeleteFile("cleanupIL2CPP", mPersistentAssetsDataPath + "UnityData/Managed/SymbolMap-ARM64");
        Utile.tryDeleteFile("cleanupIL2CPP", mPersistentAssetsDataPath + "UnityData/Managed/SymbolMap-x86");          
    }
    
    public static String GetSOPath()
    {
        return DynamicSOLoader.getInstance().getApplibFilePath("liblogic");
    }
    
    public static boolean SetCPUArchitecture(int value)
    {
        return DynamicSOLoader.getInstance().setCPUArchitecture(value);
    }

    public static boolean CopySOToAppLib()
    {
        // False before onCreate, and false until the copy result has reached the main thread.
        if(mStaticActivity == null) return false;
        CopySOResult.eErrorCode resultCode = (mStaticActivity.cpSo2AppLib != null ? mStaticActivity.cpSo2AppLib.getErrorCode() : CopySOResult.eErrorCode.kInvalid);

        return (resultCode == CopySOResult.eErrorCode.kOK);
    }
    
    /**
     * Called from C#. Stops the logo and the video; the video stop still checks its own
     * conditions, so it may do nothing.
     */
    public static void StopSplashScreenFromCSharp()
    {
        if(mStaticActivity == null) return;
        
        if (AppInfo.isDebugMode())
        {
            Log.d(TAG, "SplashLogo, CSharp, stopSplashLogo");
        }
        mStaticActivity.stopSplashLogo("CSharp");

        if (AppInfo.isDebugMode())
        {
            Log.d(TAG, "SplashVideo, CSharp, stopSplashVideo");
        }
        mStaticActivity.stopSplashVideo("CSharp");
    }

    public static boolean IsSplashVedioPlaying()
    {
        if(mStaticActivity == null) return false;
        return mStaticActivity.mIsSplashVideoPlaying;
    }
    
    public static boolean GetSplashVideoFinished(String ObjectName, String FunctionName)
    {
        // Returns true when no activity exists. Otherwise it returns whether the video is no
        // longer playing.
        if(mStaticActivity == null) return true;
        
        if(AppInfo.isDebugMode())
        {
            Log.d(TAG, "SplashVideo, CSharp, GetSplashVideoFinished: " + (!mStaticActivity.mIsSplashVideoPlaying) + ", callbackObjectName: " + (ObjectName != null ? ObjectName : "null") + ", callbackFunction: " + (FunctionName != null ? FunctionName : "null"));
        }
        
        // Saves the callback names as a side effect. stopSplashVideo finishes only when both are
        // set, so C# must register them here or in PlaySplashVideo, and a stop tried before that
        // returns without effect.
        mStaticActivity.mSplashVideoCallbackObjectName = ObjectName;
        mStaticActivity.mSplashVideoCallbackFunction = FunctionName;
        
        return (!mStaticActivity.mIsSplashVideoPlaying);
    }
    
    public static void PlaySplashVideo(String FilePath, String FileName, String ObjectName, String FunctionName)
    {
        // The folder and file name are required. Missing callback names are only logged, but
        // without them the video cannot be stopped through the normal path.
        if(FilePath == null || FilePath.isEmpty())
        {
            Log.w(TAG, "SplashVideo, CSharp, PlaySplashVideo, videoFolder is null or empty");
            return;
        }
        if(FileName == null || FileName.isEmpty())
        {
            Log.w(TAG, "SplashVideo, CSharp, PlaySplashVideo, videoName is null or empty");
            return;
        }
        
        if(ObjectName == null || ObjectName.isEmpty()) 
        {
            Log.w(TAG, "SplashVideo, CSharp, PlaySplashVideo, callbackObjectName is null or empty");
        }
        if(FunctionName == null || FunctionName.isEmpty()) 
        {
            Log.w(TAG, "SplashVideo, CSharp, PlaySplashVideo, callbackFunction is null or empty");
        }
        
        if(mStaticActivity == null)
        {
            Log.w(TAG, "SplashVideo, CSharp, PlaySplashVideo, unityActivity is null");
            return;
        }
        
        // Records that C#, not Java, started this video.
        Utile.SetSharedPreferences(mStaticActivity, "__PlaySplashVideoJava__","0");
        mStaticActivity.mSplashVideoCallbackObjectName = ObjectName;
        mStaticActivity.mSplashVideoCallbackFunction = FunctionName;
        mStaticActivity.playSplashVideo("CSharp", FilePath, FileName);
    }
    
    private void playSplashVideo(final String from, final String videoFolder, final String videoName)
    {
        // A second request while a video is active is ignored, including the Java request from
        // startGame after a C# one.
        if (mIsSplashVideoPlaying)
        {
            Log.w(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", playSplashVideo, is playing...");
            return;
        }

        if (AppInfo.isDebugMode())
        {
            Log.d(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", playSplashVideo...");
        }
        SDKReportManager.getInstance().reportColdStartApp(MobaGameUnityActivity.mStaticActivity, "Unity-PlaySplashVideo", ColdStartUtile.UNITY_PLAYSPLASHVIDEO, (from == null ? "null" : from));

        mIsSplashVideoPlaying = true;
        
        try
        {
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    mIsSplashVideoCompleted = true;
                    stopSplashVideo((from == null ? "null" : from) + "-onDelayed");
                }
            }, 10000);
        } catch (Throwable th)
        {
            Log.e(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", playSplashVideo, postDelayed, Throwable: " + th.toString());
        }

        runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                try
                {
                    // getVideoPath may copy a file, and here it runs on the UI thread.
                    String videoPath = getVideoPath(videoFolder, videoName);

                    if (videoPath != null && !videoPath.isEmpty())
                    {
                        // Param image
                        {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            params.gravity = Gravity.CENTER;
                            params.topMargin = 0;
                            params.bottomMargin = 0;

                            // A full-screen black ImageView is added under the video as a
                            // backdrop.
                            mSplashVideoImageView = new ImageView(MobaGameUnityActivity.this);
                            mSplashVideoImageView.setBackgroundColor(Color.BLACK);
                            mSplashVideoImageView.setVisibility(View.VISIBLE);
                            mSplashVideoImageView.setAlpha(1.0f);
                            addContentView(mSplashVideoImageView, params);
                        }

                        // Param video
                        {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            params.gravity = Gravity.CENTER;
                            params.topMargin = 0;
                            params.bottomMargin = 0;
                            boolean fixUI = false;
                            try
                            {
                                String device = Build.DEVICE;
                                // A fixed device name, or the one-shot "SDK_playLogo_fixUI"
                                // preference (reset to "0" once read), selects FillScreenVideoView
                                // instead of the plain VideoView.
                                if (!TextUtils.isEmpty(device))
                                {
                                    if (device.trim().equals("OP5AE7L1"))
                                    {
                                        fixUI = true;
                                    }
                                }
                            } catch (Exception ex)
                            {
                            }
                            if (fixUI || "1".equals(Utile.GetSharedPreferences(MobaGameUnityActivity.this, "SDK_playLogo_fixUI", "0")))
                            {
                                Utile.SetSharedPreferences(MobaGameUnityActivity.this, "SDK_playLogo_fixUI", "0");
                                mSplashVideoView = new FillScreenVideoView(getApplicationContext());
                            } else
                            {
                                mSplashVideoView = new VideoView(getApplicationContext());
                            }

                            mSplashVideoView.setAlpha(1.0f);
                            // The video surface is placed above the window, so it covers the Unity
                            // view that startGame has just added back.
                            mSplashVideoView.setZOrderOnTop(true);
                            mSplashVideoView.setZOrderMediaOverlay(true);
                            addContentView(mSplashVideoView, params);
                        }

                        mSplashVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp)
                            {
                                if (AppInfo.isDebugMode()) {
                                    Log.d(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", playSplashVideo, onPrepared");
                                }
                                // Preparation marks the video as not completed, so stop requests
                                // wait until it completes or the timeout passes.
                                mIsSplashVideoPrepared = true;
                                mIsSplashVideoCompleted = false;
                                mSplashVideoView.setOnPreparedListener(null);
                                mSplashVideoView.start();
                            }
                        });

                        mSplashVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp)
                            {
                                if (AppInfo.isDebugMode()) {
                                    Log.d(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", playSplashVideo, onCompletion");
                                }
                                mIsSplashVideoCompleted = true;
                                stopSplashVideo((from != null ? from : "null") + "-onCompletion");
                            }
                        });

                        // Returning true tells MediaPlayer the error has been handled. An error
                        // before preparation stops the video at once, because the completed flag
                        // is still true.
                        mSplashVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra)
                            {
                                String info = "SplashVideo, tag: " + (from == null ? "null" : from) + ", playSplashVideo, onError, what: " + what + ", extra: " + extra;
                                Log.w(TAG, info);
                                SDKReportClient.SendError(TAG + ", " + info);
                                stopSplashVideo((from != null ? from : "null") + "-onError");
                                return true;
                            }
                        });

                        // Any pending path-setting task from an earlier run is cancelled before a
                        // new one replaces it.
                        if(mSplashVideoHandler != null 
                            && mSplashVideoRunnable != null)
                        {
                            mSplashVideoHandler.removeCallbacks(mSplashVideoRunnable);
                        }
                        mSplashVideoHandler = new Handler(Looper.getMainLooper());
                        mSplashVideoRunnable = new Runnable() {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    mSplashVideoView.setVideoPath(videoPath);
                                } catch (Throwable th)
                                {
                                    String info = "SplashVideo, tag: " + (from == null ? "null" : from) + ", playSplashVideo, setVideoPath, Throwable: " + th.toString();
                                    Log.e(TAG, info);
                                    SDKReportClient.SendError(TAG + ", " + info);
                                    stopSplashVideo((from != null ? from : "null") + "-setVideoPath");
                                }
                            }
                        };

                        // The path is set 10 ms later from the main looper;
                        // removeAllSplashVideoViews cancels this if the stop comes first.
                        mSplashVideoHandler.postDelayed(mSplashVideoRunnable, 10);

                    } else
                    {
                        Log.w(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", playSplashVideo, videoPath is null or empty");
                        stopSplashVideo((from != null ? from : "null") + "-PathEmpty");
                    }
                } catch (Throwable th)
                {
                    String info = "SplashVideo, tag: " + (from == null ? "null" : from) + ", playSplashVideo, Throwable: " + th.toString();
                    Log.e(TAG, info);
                    SDKReportClient.SendError(TAG + ", " + info);
                    stopSplashVideo((from != null ? from : "null") + "-Throwable");
                }
            }
        });
    }
    
    private String getVideoPath(String videoFolder, String videoName)
    {
        String videoPath = "";
        try
        {
            // Looks first under persistent assets path + folder + name. If the file is missing
            // there, the APK asset at folder + name is copied into place.
            File videoSDFolder = new File(mPersistentAssetsDataPath, videoFolder);
            if (!videoSDFolder.exists())
            {
                videoSDFolder.mkdirs();
            }

            File SrcVideo = new File(videoSDFolder.getAbsolutePath(), videoName);
            if (SrcVideo.exists())
            {
                return SrcVideo.getAbsolutePath();
            }

            // The folder and name are joined without a separator, so the folder needs a trailing
            // slash: "Audio/android/" + "splash.mp4".
            String AssetPackageVideo = videoFolder + videoName;
            if(FileUtile.IsFileExist(AssetPackageVideo))
            {
                if(Utils.CopyAsset(getAssets(), AssetPackageVideo, videoSDFolder.getAbsolutePath(), videoName))
                {
                    SrcVideo = new File(videoSDFolder.getAbsolutePath(), videoName);
                    if (SrcVideo.exists())
                    {
                        return SrcVideo.getAbsolutePath();
                    }
                    else
                    {
                        Log.w(TAG, "SplashVideo, getVideoPath, not exists file: " + SrcVideo.getAbsolutePath());
                    }
                }
            }
            else
            {
                Log.w(TAG, "SplashVideo, getVideoPath, not exists asset: " + AssetPackageVideo);
            }
        } catch (Throwable th)
        {
            Log.e(TAG, "SplashVideo, getVideoPath, Throwable: " + th.toString());
        }

        // Returns "" when there is no file and no asset, when the copy fails, or when an exception
        // is thrown; playSplashVideo then stops at once.
        return videoPath;
    }

    private void stopSplashVideo(final String from)
    {
        if(AppInfo.isDebugMode())
        {
            Log.d(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", stopSplashVideo, SplashVideoCallbackObjectName: " + mSplashVideoCallbackObjectName + ", SplashVideoCallbackFunction: " + mSplashVideoCallbackFunction);
        }
        
        // The checks run in order: not playing, playing but unfinished, then callbacks missing.
        // Each one returns without touching the views.
        if(!mIsSplashVideoPlaying)
        {
            if(AppInfo.isDebugMode())
            {
                Log.w(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", stopSplashVideo, not playing");
            }
            return;
        }
        
        if (mIsSplashVideoPrepared && !mIsSplashVideoCompleted)
        {
            if(AppInfo.isDebugMode())
            {
                Log.w(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", stopSplashVideo, not completed");
            }
            return;
        }
        
        if((mSplashVideoCallbackObjectName == null || mSplashVideoCallbackObjectName.isEmpty())
                || (mSplashVideoCallbackFunction == null || mSplashVideoCallbackFunction.isEmpty()))
        {
            if(AppInfo.isDebugMode())
            {
                Log.w(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", stopSplashVideo, unity not ready");
            }
            return;
        }

        runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                // The flag is cleared on the UI thread before the views are removed; after that,
                // Unity is told through UnitySendMessage with an empty argument, and then each
                // listener is told in turn.
                mIsSplashVideoPlaying = false;
                removeAllSplashVideoViews();
                
                try
                {
                    if(AppInfo.isDebugMode())
                    {
                        Log.d(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", stopSplashVideo, send unity message");
                    }
                    UnityPlayer.UnitySendMessage(mSplashVideoCallbackObjectName, mSplashVideoCallbackFunction, "");
                } catch (Throwable th)
                {
                    Log.e(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", stopSplashVideo, UnitySendMessage, Throwable: " + th.toString());
                }
                
                if(mActivityEventListener != null) 
                {
                    for(int i=0; i < mActivityEventListener.size(); i++) 
                    {
                        try
                        {
                            mActivityEventListener.get(i).onSplashPlayFinished();
                        } catch (Throwable th)
                        {
                            Log.e(TAG, "SplashVideo, tag: " + (from == null ? "null" : from) + ", stopSplashVideo, i: " + (i+1) +", Throwable: " + th.toString());
                        }
                    }
                }
            }
        });
    }
    
    private void removeAllSplashVideoViews()
    {
        // Cancels the delayed setVideoPath, so a stop that arrives within 10 ms of the start does
        // not load the video afterwards.
        if (mSplashVideoHandler != null
                && mSplashVideoRunnable != null)
        {
            mSplashVideoHandler.removeCallbacks(mSplashVideoRunnable);
        }
        mSplashVideoRunnable = null;
        mSplashVideoHandler = null;
        
        try
        {
            if (mSplashVideoView != null)
            {
                // Listeners are removed before stopPlayback, so stopping does not trigger the
                // completion or error handlers and start this path again.
                mSplashVideoView.setOnPreparedListener(null);
                mSplashVideoView.setOnCompletionListener(null);
                mSplashVideoView.setOnErrorListener(null);

                try
                {
                    mSplashVideoView.stopPlayback();
                } catch (Throwable th)
                {
                    Log.e(TAG, "SplashVideo, removeAllSplashVideoViews, stopPlayback Throwable: " + th.toString());
                }
                mSplashVideoView.setAlpha(0.0f);
                mSplashVideoView.setVisibility(View.INVISIBLE);

                // Like the logo, each view is hidden now and removed from its parent 10 ms later.
                final View splashVideoView = mSplashVideoView;
                mSplashVideoView = null;

                splashVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        ViewParent vp = splashVideoView.getParent();
                        if (splashVideoView != null)
                        {
                            try
                            {
                                ((ViewGroup) vp).removeView(splashVideoView);
                            } catch (Throwable th)
                            {
                            }
                        }
                    }
                }, 10);
            }
        } catch (Throwable th)
        {
            Log.e(TAG, "SplashVideo, removeAllSplashVideoViews, videoView Throwable: " + th.toString());
        }
        
        try
        {
            if (mSplashVideoImageView != null)
            {
                mSplashVideoImageView.setAlpha(0.0f);
                mSplashVideoImageView.setVisibility(View.INVISIBLE);

                final View splashVideoImageView = mSplashVideoImageView;
                mSplashVideoImageView = null;

                splashVideoImageView.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        ViewParent vp = splashVideoImageView.getParent();
                        if (splashVideoImageView != null)
                        {
                            try
                            {
                                ((ViewGroup) vp).removeView(splashVideoImageView);
                            } catch (Throwable th)
                            {
                            }
                        }
                    }
                }, 10);
            }
        } catch (Throwable th)
        {
            Log.e(TAG, "SplashVideo, removeAllSplashVideoViews, imageView Throwable: " + th.toString());
        }

        // Asks the runtime to collect the released views and player; Java does not guarantee that
        // a collection actually happens.
        System.gc();
    }

    public static void InitMultiNetwork()
    {
        // Passes the static activity, which is null if no activity has been created yet.
        MultiNetworkUtility.init(mStaticActivity);
    }
    public static void TraceRt(String host, int count, String onTraceRtFinishedCallBack)
    {
        // Only one trace can run at a time; calls are ignored until TraceStop releases the current
        // one.
        if(trac == null) {
            trac = new TracRoute();
            trac.UnityMessageObj = onTraceRtFinishedCallBack;
            trac.StartTrac(host, count);
        }
    }
    public static void TraceStop(boolean bforce)
    {
        if(trac != null) {
            trac.StopTrac(bforce);
            trac = null;
        }
    }
    public static String getSDPath(){
        try{
            //判断sd卡是否存在
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            // When storage is not mounted, file is null; the exception that follows is caught and
            // "" is returned.
            File file = sdCardExist ? Environment.getExternalStorageDirectory() : null;
            return file.toString();

        }catch (Throwable throwable){
            Log.e(TAG, "getSDPath, Throwable: " + throwable.toString());
            return "";
        }
    }

    /**
     * Fixes the player orientation to sensor landscape; the portrait version below differs only in
     * the orientation.
     */
    public static void PlayNativeVideoLandscape(
            String videoPath,
            int skipTime,
            String skipNamePath,
            String callbackObjectName,
            String completeCallbackFunction,
            String closeCallbackFunction
    ) {
        PlayNativeVideo(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                videoPath,
                skipTime,
                skipNamePath,
                callbackObjectName,
                completeCallbackFunction,
                closeCallbackFunction
        );
    }

    public static void PlayNativeVideoPortrait(
            String videoPath,
            int skipTime,
            String skipNamePath,
            String callbackObjectName,
            String completeCallbackFunction,
            String closeCallbackFunction
    ) {
        PlayNativeVideo(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                videoPath,
                skipTime,
                skipNamePath,
                callbackObjectName,
                completeCallbackFunction,
                closeCallbackFunction
        );
    }

    public static void PlayNativeVideo(
            final int orientation,
            final String videoPath,
            final int skipTime,
            final String skipNamePath,
            final String callbackObjectName,
            final String completeCallbackFunction,
            final String closeCallbackFunction
    )
    {
        // Every value is stored as a string, with numbers in decimal, for example a skipTime of 5
        // is stored as "5".
        Bundle bundle = new Bundle();
        bundle.putString("screenOrientation", "" + orientation);
        bundle.putString("callbackObjectName", callbackObjectName);
        bundle.putString("completeCallbackFunc", completeCallbackFunction);
        bundle.putString("closeCallbackFunc", closeCallbackFunction);
        bundle.putString("videoPath", videoPath);
        bundle.putString("skipTime", "" + skipTime);
        bundle.putString("skipText", skipNamePath);
        Intent intent = new Intent(mStaticActivity, NativeVideoPlayerActivity.class);
        // Starts NativeVideoPlayerActivity on the UI thread, using the flags to open it as a new
        // task or reuse it when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);

        mStaticActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStaticActivity.startActivity(intent);
            }
        });
    }

    /**
     * From Android R, sets a frame rate on the Surface of the player's private mGlView field; a
     * value of 0 or less is passed as 0, which removes any preferred rate.
     */
    public void setFrameRate(float frameRate) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Field glViewField = UnityPlayer.class.getDeclaredField("mGlView");
                glViewField.setAccessible(true);
                SurfaceView glView = (SurfaceView) glViewField.get(mUnityPlayer);
                Surface surface = null;
                if (glView != null) {
                    surface = glView.getHolder().getSurface();
                }

                if (frameRate <= 0) {
                    surface.setFrameRate(0, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                } else {
                    surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "setFrameRate, Throwable: " + th.toString());
        }
    }

    public static void ReportColdStartForUnityEngine(String eventRemark)
    {
        if(mStaticActivity == null 
                || TextUtils.isEmpty(eventRemark))
            return;

        String eventType = "";
        String eventInfo = "";
        int eventStep = 0;
        // Splits at commas: "A,B,C" gives type "A" and info "B", and the rest is dropped. Text
        // with no comma is used as the type with empty info. The step comes from GetColdStartStep
        // and is 0 for unknown types.
        if(eventRemark.contains(","))
        {
            String[] eventRemarks = eventRemark.split(",");
            if(eventRemarks.length >= 1)
            {
                eventType = eventRemarks[0];
            }
            if(eventRemarks.length >= 2)
            {
                eventInfo = eventRemarks[1];
            }
        }
        else
        {
            eventType = eventRemark;
        }

        eventStep = GetColdStartStep(eventType);
        SDKReportManager.getInstance().reportColdStartApp(mStaticActivity, eventType, eventStep, eventInfo);
    }
    
    public static void ReportColdStartForUnity(String eventRemark)
    {
        String eventType = eventRemark;
        // This event is dropped and not reported.
        if(eventType.equals("C#-SplashScreenLoadNextLevel")) 
        {
            return;
        }
        
        if(mStaticActivity != null) 
        {
            int eventStep = GetColdStartStep(eventType);
            SDKReportManager.getInstance().reportColdStartApp(mStaticActivity, eventType, eventStep); 
        }
    }
    
    private static int GetColdStartStep(String eventType)
    {
        // Maps known event names to ColdStartUtile steps, and any other name to 0.
        // "C#-LStep_GameInitStart" also stores the elapsed start-up time.
        int eventStep = 0;
        switch(eventType)
        {
            case "Engine-il2cpp_set_data_dir_v2": eventStep = ColdStartUtile.ENGINE_IL2CPP_SET_DATA_DIR_V2; break;
                
            case "UnityPlayer-NativeRenderFirstFrameStart": eventStep = ColdStartUtile.UNITYPLAYER_NATIVERENDERFIRSTFRAMESTART; break;
            case "Engine-il2cpp_set_data_dir": eventStep = ColdStartUtile.ENGINE_IL2CPP_SET_DATA_DIR; break;
            case "Engine-il2cpp_init": eventStep = ColdStartUtile.ENGINE_IL2CPP_INIT; break;
            case "Engine-il2cpp_set_config": eventStep = ColdStartUtile.ENGINE_IL2CPP_SET_CONFIG; break;
            case "UnityPlayer-NativeRenderFirstFrameEnd": eventStep = ColdStartUtile.UNITYPLAYER_NATIVERENDERFIRSTFRAMEEND; break;
            
            case "C#-SplashScreenStart": eventStep = ColdStartUtile.CSHARP_SPLASHSCREENSTART; break;
            case "C#-GameEntryStart": eventStep = ColdStartUtile.CSHARP_GAMEENTRYSTART; break;
            case "C#-GameStartStartUp": eventStep = ColdStartUtile.CSHARP_GAMESTARTSTARTUP; break;
            case "C#-GameMainStart": eventStep = ColdStartUtile.CSHARP_GAMEMAINSTART; break;              
            case "C#-GameInitInit": eventStep = ColdStartUtile.CSHARP_GAMEINITINIT; break;
            case "C#-LStep_GameInitStart": { 
                eventStep = ColdStartUtile.CSHARP_LSTEP_GAMEINITSTART;
                SaveElapsedTime();
                break;
            }
            default: eventStep = 0; break;
        }
        return eventStep;
    }
    
    static void SaveElapsedTime()
    {
        // Time since AppInfo's recorded app start, written with commit so it is saved before the
        // method returns.
        long ElapsedTime = System.currentTimeMillis() - AppInfo.getAppBeginTime();
        try
        {
            SharedPreferences.Editor sharedPreferencesEditor = AppInfo.getSharedPrefs(mStaticActivity).edit();
            sharedPreferencesEditor.putLong("__ColdStartAppElapsedTime__", ElapsedTime);
            sharedPreferencesEditor.commit();

        } catch (Throwable th)
        {
            Log.e(TAG, "SaveElapsedTime, Throwable: " + th.toString());
        }
    }

    /**
     * Receives the copy result from the worker thread. It holds the activity only through a
     * WeakReference and falls back to mStaticActivity once that reference has been cleared.
     */
    private class LogicCopyHandler extends Handler
    {
        private static final int MSG_SETUP = 0;
        
        private WeakReference<MobaGameUnityActivity> mTarget;
        
        public LogicCopyHandler(MobaGameUnityActivity activity)
        {
            mTarget = new WeakReference<MobaGameUnityActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == MSG_SETUP)
            {
                MobaGameUnityActivity activity = mTarget.get();
                if(activity == null) activity = mStaticActivity;
                if(activity != null)
                {
                    try
                    {
                        // If the message object is not a CopySOResult, the cast fails and is
                        // logged. onLogicCopyFinished still runs, using the result stored before.
                        activity.cpSo2AppLib = (CopySOResult) msg.obj;
                    } catch (Throwable th)
                    {
                        Log.e(TAG, "LogicCopyHandler, Throwable: " + th.toString());
                    }
                    
                    activity.onLogicCopyFinished();
                } else
                {
                    Log.e(TAG, "LogicCopyHandler, activity is null");
                }
            } else
            {
                Log.e(TAG, "LogicCopyHandler, msg.what: " + msg.what + " != MSG_SETUP");
            }
        }
    }
}
