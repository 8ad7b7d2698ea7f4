/*
 * Runs 7z extraction tasks from app assets or from files through one shared instance, and relays
 * each task's events to a single app callback on a chosen Looper. An add call first passes
 * createTask, which rejects bad ids, empty paths and a second task for the same archive and output
 * directory, then starts extraction with the default listener. When such a task fails, it moves
 * from the normal list to a retry list instead of being reported. Once the normal list is empty,
 * retries run one at a time with the final listener, whose failures are reported. Each list has
 * its own ReentrantLock, and both listeners share the atomic success and failure counters.
 */
package com.privotix.sevenzip;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class SevenZipManager {

	private static final String TAG        = "SevenZipManager";
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so that a thread never
	 * sees a reference to a half-built instance.
	 */
	private static volatile SevenZipManager mInstance = null;


	/**
	 * Moves each task event onto the Looper given to setHandlerCallback and calls the app's
	 * callback there, with the task in msg.obj and the event code in msg.what; a Throwable from
	 * the app callback is logged, so it cannot escape handleMessage.
	 */
	class HandlerCallback extends Handler {

		/**
		 * Event codes for msg.what, one per ISevenZipTaskCallback method; an unknown code is
		 * silently ignored by handleMessage.
		 */
		public static final int EXTRACT_MSG_START               = 0;
		public static final int EXTRACT_MSG_SET_TOTAL_FILE_COUNT= 1;
		public static final int EXTRACT_MSG_PROGRESS            = 2;
		public static final int EXTRACT_MSG_FAILED              = 3;
		public static final int EXTRACT_MSG_SUCCEED             = 4;

		private ISevenZipTaskCallback mCallback;

		public HandlerCallback(Looper looper, ISevenZipTaskCallback callback) {
			super(looper);
			mCallback = callback;
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				SevenZipTask task = (SevenZipTask) msg.obj;
				if(msg.what == EXTRACT_MSG_START) {
					mCallback.onSevenZipTaskStart(task);
				}
				else if(msg.what == EXTRACT_MSG_SET_TOTAL_FILE_COUNT) {
					mCallback.onSevenZipTaskSetTotalFileCount(task);
				}
				else if(msg.what == EXTRACT_MSG_PROGRESS) {
					mCallback.onSevenZipTaskSetProgress(task);
				}
				else if(msg.what == EXTRACT_MSG_FAILED) {
					mCallback.onSevenZipTaskFailed(task);
				}
				else if(msg.what == EXTRACT_MSG_SUCCEED) {
					mCallback.onSevenZipTaskSucceeded(task);
				}
			}
			catch(Throwable e) {
				Log.e(TAG, "HandlerCallback, handleMessage, Throwable: " + e.toString());
			}
		}
	};
	/**
	 * Stays null until setHandlerCallback runs; while it is null, the listeners log a warning and
	 * drop events, but counters, list updates and retries still proceed.
	 */
	private HandlerCallback mHandlerCallback = null;
	/**
	 * Messages already queued stay with the old Handler and its callback; only events sent after
	 * this call reach the new one.
	 */
	public void setHandlerCallback(Looper looper, ISevenZipTaskCallback callback) {
		mHandlerCallback = new HandlerCallback(looper, callback);
	}

	// Keep task list.
	private List<SevenZipTask>   mTasks        = null;
	/**
	 * Guards every read and write of mTasks; the retry list has its own lock.
	 */
	private ReentrantLock        mListLock     = null;

	private TaskCallbackListener mTaskCallbackListener = null;

	/**
	 * Counts tasks still registered as normal work; a failed task moved to the retry list no
	 * longer counts.
	 */
	public int getTaskRemainingCount() {
		int result = 0;
		mListLock.lock();
		result = mTasks.size();
		mListLock.unlock();
		return result;
	}

	// Private constructor prevents instantiation
	private SevenZipManager() {
		mTasks        = new ArrayList<SevenZipTask>();
		mListLock     = new ReentrantLock();
		// The default listener may cache failures for retry, while the final listener uses the
		// two-argument constructor, leaves that flag false, and so reports retry failures to the
		// app.
		mTaskCallbackListener = new TaskCallbackListener("Default", this, true);

		mFinalTasks = new ArrayList<SevenZipTask>();
		mFinalListLock = new ReentrantLock();
		mFinalTaskCallbackListener = new TaskCallbackListener("Final", this);

	}

	// Get the only object available
	public static SevenZipManager getInstance(){
		// The first check avoids taking the class lock once the instance exists; the second stops
		// two racing threads from both constructing it.
		if (mInstance == null) {
			synchronized (SevenZipManager.class) {
				if (mInstance == null) {
					mInstance = new SevenZipManager();
				}
			}
		}

		return mInstance;
	}

	// Add asset task.
	public boolean addAssetTask(final long             taskId,
								final AssetManager     assetManager,
								final String           zipFilePath,
								final String           outputDir,
								long                   bufSize) {
		// Returns true once the task is registered and started; the extraction outcome arrives
		// later through the callbacks. Returns false for a null assetManager or when createTask
		// rejects the task.
		boolean result = false;
		SevenZipTask task = null;

		if(assetManager == null) {
			Log.e(TAG, "addAssetTask, assetManager is null");
			return result;
		}

		// Fall back to the default buffer size when none is given.
		if(bufSize <= 0){
			// 16 * 1024 * 1024 = 16,777,216 bytes; a bufSize of 0 or -1 both end up here.
			bufSize = 16 * 1024 * 1024; // 16MB
		}

		try {
			task = createTask(taskId, zipFilePath, outputDir);
			if(task != null) {
				// The result is set before extraction starts, so a Throwable from extractAsset is
				// logged but still returns true.
				result = true;
				task.extractAsset(assetManager, zipFilePath, outputDir, bufSize, mTaskCallbackListener);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "addAssetTask, Throwable: " + e.toString());
		}

		return result;
	}

	// Add file task.
	public boolean addFileTask(final long    taskId,
							   final String  zipFilePath,
							   final String  outputDir,
							   long          bufSize) {
		// Same flow as addAssetTask, minus the asset manager check.
		boolean result = false;
		SevenZipTask task = null;

		// Fall back to the default buffer size when none is given.
		if(bufSize <= 0){
			bufSize = 16 * 1024 * 1024; // 16MB
		}

		try {
			task = createTask(taskId, zipFilePath, outputDir);
			if(task != null) {
				result = true;
				task.extractFile(zipFilePath, outputDir, bufSize, mTaskCallbackListener);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "addFileTask, Throwable: " + e.toString());
		}

		return result;
	}

	// Create extract task.
	private SevenZipTask createTask(final long          taskId,
									final String        filePath,
									final String           outputDir) {
		// Returns null when any check fails or a duplicate exists; both add methods treat null as
		// a rejection.
		SevenZipTask task = null;
		boolean bRet = true;
		boolean bAlreadyExists = false;

		// Ids must be positive, so 0 and any negative id are rejected.
		if(taskId <= 0) {
			Log.e(TAG, "createTask, id is null or empty");
			return task;
		}
		
		if( (filePath == null) || filePath.isEmpty() ) {
			Log.e(TAG, "createTask, filePath is null or empty");
			return task;
		}

		if( (outputDir == null) || outputDir.isEmpty() ) {
			Log.e(TAG, "createTask, outputDir is null or empty");
			return task;
		}

		mListLock.lock();

		try {
			// Linear scan under the lock. A duplicate needs both the same archive path and the
			// same output dir, so "a.7z" into "/x" and "a.7z" into "/y" may run side by side.
			for(int i = 0; i < mTasks.size(); ++i) {
				SevenZipTask otask = (SevenZipTask) mTasks.get(i);
				if( (otask.getFilePath().compareTo(filePath) == 0) &&
					(otask.getOutputDir().compareTo(outputDir) == 0) ) {
					Log.e(TAG, "createTask, task is already exists, filePath: " + filePath + ", outputDir: " + outputDir);
					bAlreadyExists = true;
					break;
				}
			}

			if(bAlreadyExists == false) {
				task = new SevenZipTask(taskId);

				// Add to the end of the list.
				bRet = mTasks.add(task);
				if(bRet == false) {
					Log.e(TAG, "createTask, id: " + task.getId() + ", add task to list failed");
				}
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "createTask, Throwable: " + e.toString());
		}

		// Unlocking after the try/catch releases the lock even when the scan throws, because the
		// catch swallows the Throwable.
		mListLock.unlock();

		return task;
	}

	// Remove task from task list.
	private boolean removeTask(SevenZipTask task) {
		// Returns false when the task is not in mTasks; a retry task built in processFinalTask is
		// never added there.
		boolean bRet = false;

		if(task == null) {
			Log.e(TAG, "removeTask, task is null");
			return false;
		}

		mListLock.lock();

		try {
			bRet = mTasks.remove(task);
			if(bRet == false) {
				Log.e(TAG, "removeTask, id: " + task.getId() + ", taskCount: " + mTasks.size() + ", ret: " + bRet);
			}
		}
		catch(Throwable e) {
			Log.e(TAG, "removeTask, id: " + task.getId() + ", Throwable: " + e.toString());
		}

		mListLock.unlock();

		return bRet;
	}
	
	
	/**
	 * Holds the original failed task objects in order of failure; processFinalTask reads their
	 * settings to rebuild them.
	 */
	private List<SevenZipTask>   mFinalTasks        = null;
	private ReentrantLock        mFinalListLock     = null;
	private TaskCallbackListener mFinalTaskCallbackListener = null;	
	
	public int getFinalTaskRemainingCount() {
		int result = 0;
		mFinalListLock.lock();
		result = mFinalTasks.size();
		mFinalListLock.unlock();
		return result;
	}
	// Add task to task list.
	private boolean addFinalTask(SevenZipTask task) {
		boolean bRet = false;

		if (task == null) {
			Log.e(TAG, "addFinalTask, task is null");
			return false;
		}

		mFinalListLock.lock();

		try {
			bRet = mFinalTasks.add(task);
			if (bRet == false) {
				Log.e(TAG, "addFinalTask, id: " + task.getId() + ", taskCount: " + mFinalTasks.size() + ", ret: " + bRet);
			}
		} catch (Throwable e) {
			Log.e(TAG, "addFinalTask, id: " + task.getId() + ", Throwable: " + e.toString());
		}

		mFinalListLock.unlock();

		return bRet;
	}
	private boolean removeFinalTask(SevenZipTask task) {
		boolean bRet = false;

		if(task == null) {
			Log.e(TAG, "removeFinalTask, task is null");
			return false;
		}

		mFinalListLock.lock();

		try {
			bRet = mFinalTasks.remove(task);
			if(bRet == false) {
				Log.e(TAG, "removeFinalTask, id: " + task.getId() + ", taskCount: " + mFinalTasks.size() + ", ret: " + bRet);
			}
		}
		catch(Throwable e) {
			Log.e(TAG, "removeFinalTask, id: " + task.getId() + ", Throwable: " + e.toString());
		}

		mFinalListLock.unlock();

		return bRet;
	}

	// Starts the next retry once no normal task is left.
	private void checkFinalTasks() {
		// The two counts are read under separate locks, one after the other.
		if ( getTaskRemainingCount() <= 0 ) {
			if ( getFinalTaskRemainingCount() > 0 ) {
				processFinalTask();
			}
		}
	}

	/**
	 * Retries at most the oldest cached task per call. The next retry is started from
	 * checkFinalTasks, on the success and the failure path alike.
	 */
	private void processFinalTask() {
		SevenZipTask task = null;

		// removeFinalTask below locks mFinalListLock again; ReentrantLock lets the same thread
		// re-enter, and each unlock undoes one lock.
		mFinalListLock.lock();
		if(mFinalTasks.size() > 0) {
			task = (SevenZipTask) mFinalTasks.get(0);
			// taken off the list before its retry starts, so a quick failure can't retry it again
			removeFinalTask(task);
			if(task.getType() == SevenZipTask.TaskType.ASSET) {
				// A fresh task with the same id, so the app sees the retry outcome under the id it
				// added; the archive, output dir and buffer size are copied from the cached task.
				SevenZipTask nTask = new SevenZipTask(task.getId());
				nTask.extractAsset(task.getAssetManager(), task.getFilePath(), task.getOutputDir(), task.getBufSize(), mFinalTaskCallbackListener);
			}
			else if(task.getType() == SevenZipTask.TaskType.FILE) {
				SevenZipTask nTask = new SevenZipTask(task.getId());
				nTask.extractFile(task.getFilePath(), task.getOutputDir(), task.getBufSize(), mFinalTaskCallbackListener);
			}
			else {
				// A type other than ASSET or FILE starts nothing, and the task has already left
				// the retry list.
				Log.e(TAG, "processFinalTask, taskId: " + task + ", taskType: " + task.getType() + ", is not implemented");
			}
		}
		mFinalListLock.unlock();
	}
	
	
	

	/**
	 * The failure count covers only reported failures. For example, a task that fails once and
	 * then succeeds on retry gives succeeded 1 and failed 0, and one that fails twice gives failed
	 * 1.
	 */
	private final AtomicInteger mTaskSucceededCount = new AtomicInteger(0);
	private final AtomicInteger mTaskFailedCount    = new AtomicInteger(0);

	public int getTaskSucceededCount() {
		return mTaskSucceededCount.get();
	}

	public int getTaskFailedCount() {
		return mTaskFailedCount.get();
	}

	// Extract task callback listener.
	class TaskCallbackListener implements ISevenZipTaskCallback {

		/**
		 * True only for the default listener; it decides whether a failure is cached for retry or
		 * reported at once.
		 */
		private boolean         mCanProcessFinal = false;
		private String          mName = null;
		private SevenZipManager mManager = null;

		public TaskCallbackListener(final String name, SevenZipManager manager) {
			mName = name;
			mManager = manager;
		}
		
		public TaskCallbackListener(final String name, SevenZipManager manager, boolean canProcessFinal) {
			mName = name;
			mManager = manager;
			mCanProcessFinal = canProcessFinal;
		}		

		@Override
		public void onSevenZipTaskStart(SevenZipTask task) {
			if(mManager == null) {
				Log.w(TAG, mName + ", onSevenZipTaskStart, manager is null");
			}
			else if(mManager.mHandlerCallback == null) {
				Log.w(TAG, mName + ", onSevenZipTaskStart, handlerCallback is null");
			}
			else {
				try {
					// Every listener method locks the same Handler object around building and
					// sending its message.
					synchronized(mManager.mHandlerCallback) {
						Message msg = Message.obtain();
						msg.obj = task;
						msg.what = HandlerCallback.EXTRACT_MSG_START;
						mManager.mHandlerCallback.sendMessage(msg);
					}
				}
				catch(Throwable e) {
					Log.e(TAG, mName + ", onSevenZipTaskStart, Throwable: " + e.toString());
				}
			}
		}

		@Override
		public void onSevenZipTaskSetTotalFileCount(SevenZipTask task) {
			if(mManager == null) {
				Log.w(TAG, mName + ", onSevenZipTaskSetTotalFileCount, manager is null");
			}
			else if(mManager.mHandlerCallback == null) {
				Log.w(TAG, mName + ", onSevenZipTaskSetTotalFileCount, handlerCallback is null");
			}
			else {
				try {
					synchronized(mManager.mHandlerCallback) {
						Message msg = Message.obtain();
						msg.obj = task;
						msg.what = HandlerCallback.EXTRACT_MSG_SET_TOTAL_FILE_COUNT;
						mManager.mHandlerCallback.sendMessage(msg);
					}
				}
				catch(Throwable e) {
					Log.e(TAG, mName + ", onSevenZipTaskSetTotalFileCount, Throwable: " + e.toString());
				}
			}
		}

		@Override
		public void onSevenZipTaskSetProgress(SevenZipTask task) {
			if(mManager == null) {
				Log.w(TAG, mName + ", onSevenZipTaskSetProgress, manager is null");
			}
			else if(mManager.mHandlerCallback == null) {
				Log.w(TAG, mName + ", onSevenZipTaskSetProgress, handlerCallback is null");
			}
			else {
				try {
					synchronized(mManager.mHandlerCallback) {
						Message msg = Message.obtain();
						msg.obj = task;
						msg.what = HandlerCallback.EXTRACT_MSG_PROGRESS;
						mManager.mHandlerCallback.sendMessage(msg);
					}
				}
				catch(Throwable e) {
					Log.e(TAG, mName + ", onSevenZipTaskSetProgress, Throwable: " + e.toString());
				}
			}
		}

		@Override
		public void onSevenZipTaskFailed(SevenZipTask task) {
			// Stays true unless the failure is cached, so an uncached failure is always reported.
			boolean bFwdToApp = true;

			if(mManager == null) {
				Log.w(TAG, mName + ", onSevenZipTaskFailed, manager is null");
			}
			else {
				// Add cache failed task begin
				if (mCanProcessFinal) {
					// Removal comes first so the normal count drops before checkFinalTasks runs;
					// otherwise the failing task would block its own retry.
					mManager.removeTask(task); // First, remove the task from normal task list.
					boolean bRet = mManager.addFinalTask(task);
					// If the add to the retry list fails, the failure falls through and is
					// reported now.
					if(bRet) { // Success, does not forward to app.
						bFwdToApp = false;
					}
				}
				// Add cache failed task end
				
				if(bFwdToApp) {
					// Counted only when the failure is reported, not when it is cached.
					mManager.mTaskFailedCount.incrementAndGet();
					if(mManager.mHandlerCallback == null) {
						Log.w(TAG, mName + ", onSevenZipTaskFailed, handlerCallback is null");
					}
					else {
						try {
							synchronized(mManager.mHandlerCallback) {
								Message msg = Message.obtain();
								msg.obj = task;
								msg.what = HandlerCallback.EXTRACT_MSG_FAILED;
								mManager.mHandlerCallback.sendMessage(msg);
							}
						}
						catch(Throwable e) {
							Log.e(TAG, mName + ", onSevenZipTaskFailed, Throwable: " + e.toString());
						}
					}
				}
				
				// Retries begin only after every normal task has finished. For example, with 3
				// tasks where 1 fails, the retry starts when the last of the other 2 finishes,
				// whether that one fails or succeeds.
				mManager.checkFinalTasks();
			}
		}

		@Override
		public void onSevenZipTaskSucceeded(SevenZipTask task) {
			if(mManager == null) {
				Log.w(TAG, mName + ", onSevenZipTaskSucceeded, manager is null");
			}
			else {
				// Retried successes count here too.
				mManager.mTaskSucceededCount.incrementAndGet();

				// For a retry task, this finds nothing in mTasks and logs the miss.
				mManager.removeTask(task);

				if(mManager.mHandlerCallback == null) {
					Log.w(TAG, mName + ", onSevenZipTaskSucceeded, handlerCallback is null");
				}
				else {
					try {
						synchronized(mManager.mHandlerCallback) {
							Message msg = Message.obtain();
							msg.obj = task;
							msg.what = HandlerCallback.EXTRACT_MSG_SUCCEED;
							mManager.mHandlerCallback.sendMessage(msg);
						}
					}
					catch(Throwable e) {
						Log.e(TAG, mName + ", onSevenZipTaskSucceeded, Throwable: " + e.toString());
					}
				}

				// after the success is on its way, so the app hears of it before any retry result
				mManager.checkFinalTasks();
			}
		}
	};
}
