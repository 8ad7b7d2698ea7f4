package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import com.lanrevo.sdk.SDKReportClient;

/**
 * Reports an uncaught exception through SDKReportClient, then hands it to the handler that was
 * installed before.
 */
public class ExceptionHandlerManager implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "MobaGame-ExceptionHandler";

	private static boolean mIsDebug = false;
	private static ExceptionHandlerManager mInstance = null;

	private final Thread.UncaughtExceptionHandler mPrevious;
	private final String mSceneName;

	private ExceptionHandlerManager(Thread.UncaughtExceptionHandler previous, String sceneName) {
		mPrevious = previous;
		mSceneName = sceneName;
	}

	public static void SetDebug(boolean isDebug) {
		mIsDebug = isDebug;
	}

	/** Installed once per process; later calls keep the first handler. */
	public static synchronized void Install(Activity activity) {
		if (mInstance != null) {
			return;
		}
		mInstance = new ExceptionHandlerManager(Thread.getDefaultUncaughtExceptionHandler(), activity.getClass().getSimpleName());
		Thread.setDefaultUncaughtExceptionHandler(mInstance);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		String errorMsg = TAG + ", " + mSceneName + ", thread: " + thread.getName() + ", uncaught: " + Log.getStackTraceString(throwable);
		if (mIsDebug) {
			Log.e(TAG, errorMsg);
		}
		try {
			SDKReportClient.SendError(errorMsg);
			// give the sender its chance before the process goes
			long begin = System.currentTimeMillis();
			while (SDKReportClient.IsRunning() && System.currentTimeMillis() - begin < 2000) {
				Thread.sleep(50);
			}
		} catch (Throwable e) {
			Log.e(TAG, "uncaughtException, report, Throwable: " + e.toString());
		}
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, throwable);
		}
	}
}
