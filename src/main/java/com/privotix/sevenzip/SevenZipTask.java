/*
 * Runs one extraction of a 7z archive on a new thread and reports each step through
 * ISevenZipTaskCallback on that thread: start, the count of file entries, one progress call per
 * written file, then failed or succeeded. An asset archive is first copied to a temporary file
 * beside the output directory and deleted once the task ends. A failure sets an error code and
 * message that the callback reads through the getters, and raises a per-process failure count
 * keyed by id and path.
 */
package com.privotix.sevenzip;

import android.content.res.AssetManager;
import android.util.Log;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extracts one 7z archive, from the assets or from a file, on a thread of its own, and reports
 * start, the file count, progress and the result to its callback.
 */
public class SevenZipTask {
	private static final String TAG = "SevenZipTask";

	public enum TaskType {
		ASSET,
		FILE
	}

	public static final int ERROR_NONE = 0;
	public static final int ERROR_OPEN = 1;
	public static final int ERROR_EXTRACT = 2;

	private final long mId;
	private TaskType mType;
	private AssetManager mAssetManager;
	private String mFilePath = "";
	private String mOutputDir = "";
	private long mBufSize;
	/**
	 * Volatile because they are written on the extraction thread and read through the getters from
	 * any thread.
	 */
	private volatile int mTotalFileCount = 0;
	private volatile int mCurrentFileCount = 0;
	private volatile int mErrorCode = ERROR_NONE;
	private volatile String mErrorMsg = "";
	/** An asset task's copy of its archive, deleted when the task ends. */
	private File mAssetCopy = null;
	private int mRetryCount = 0;
	private final int mMaxRetryCount = 1;

	/** How often each task (id and archive) has failed in this process. */
	private static final Map<String, Integer> mFailures = new ConcurrentHashMap<String, Integer>();

	public SevenZipTask(long id) {
		mId = id;
	}

	public void extractAsset(AssetManager assetManager, String path, String outputDir, long bufSize, ISevenZipTaskCallback callback) {
		mType = TaskType.ASSET;
		mAssetManager = assetManager;
		start(path, outputDir, bufSize, callback);
	}

	public void extractFile(String path, String outputDir, long bufSize, ISevenZipTaskCallback callback) {
		mType = TaskType.FILE;
		start(path, outputDir, bufSize, callback);
	}

	/**
	 * Returns at once; the work runs on a thread named from TAG and the id, e.g. SevenZipTask-7.
	 */
	private void start(String path, String outputDir, long bufSize, final ISevenZipTaskCallback callback) {
		mFilePath = path;
		// a task rebuilt from a failed one (same id and archive) is its retry
		Integer failures = mFailures.get(failureKey());
		mRetryCount = (failures != null) ? failures : 0;
		mOutputDir = outputDir;
		mBufSize = bufSize;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				extract(callback);
			}
		}, TAG + "-" + mId);
		thread.start();
	}

	private void extract(ISevenZipTaskCallback callback) {
		try {
			extractArchive(callback);
		} finally {
			// Runs however the task ends, even when a callback throws, so the temporary asset copy
			// is removed.
			if (mAssetCopy != null) {
				mAssetCopy.delete();
			}
		}
	}

	private void extractArchive(ISevenZipTaskCallback callback) {
		callback.onSevenZipTaskStart(this);
		SevenZFile archive;
		try {
			archive = open();
		} catch (Throwable e) {
			fail(callback, ERROR_OPEN, "open " + mFilePath + ": " + e);
			return;
		}
		try {
			// Only file entries count, so on a full run the total equals the number of progress
			// calls.
			int count = 0;
			for (SevenZArchiveEntry entry : archive.getEntries()) {
				if (!entry.isDirectory()) {
					count++;
				}
			}
			mTotalFileCount = count;
			callback.onSevenZipTaskSetTotalFileCount(this);

			byte[] buffer = newBuffer();
			File root = new File(mOutputDir);
			// The trailing separator makes the prefix test exact: with root /a/out, both /a/out2/x
			// and the root itself fail it.
			String rootPath = root.getCanonicalPath() + File.separator;
			SevenZArchiveEntry entry;
			while ((entry = archive.getNextEntry()) != null) {
				File out = new File(root, entry.getName());
				// An entry such as ../x resolves outside the root and aborts the whole extraction
				// as ERROR_EXTRACT; files already written stay.
				if (!out.getCanonicalPath().startsWith(rootPath)) {
					throw new IOException("entry outside the output dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// The parent exists as a path because out lies inside root.
				out.getParentFile().mkdirs();
				try (InputStream in = archive.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					copy(in, os, buffer);
				}
				mCurrentFileCount++;
				callback.onSevenZipTaskSetProgress(this);
			}
		} catch (Throwable e) {
			closeQuietly(archive);
			fail(callback, ERROR_EXTRACT, "extract " + mFilePath + " to " + mOutputDir + ": " + e);
			return;
		}
		closeQuietly(archive);
		callback.onSevenZipTaskSucceeded(this);
	}

	private SevenZFile open() throws Exception {
		File file = new File(mFilePath);
		if (mType == TaskType.ASSET) {
			// copied beside the output dir and opened as a file, so the archive is never held in memory
			File root = new File(mOutputDir).getAbsoluteFile();
			// With outputDir /data/x/out and id 7 the copy is /data/x/out.7.7z.tmp; it is set
			// before copying, so a failed copy is still deleted.
			mAssetCopy = new File(root.getParentFile(), root.getName() + "." + mId + ".7z.tmp");
			mAssetCopy.getParentFile().mkdirs();
			try (InputStream in = mAssetManager.open(mFilePath); OutputStream os = new FileOutputStream(mAssetCopy)) {
				copy(in, os, newBuffer());
			}
			file = mAssetCopy;
		}
		return SevenZFile.builder().setFile(file).get();
	}

	private byte[] newBuffer() {
		// Clamps bufSize to 4096..1048576 bytes: 0 gives 4096, 65536 stays, 2000000 gives 1048576.
		return new byte[(int) Math.min(Math.max(mBufSize, 4096), 1024 * 1024)];
	}

	private static void copy(InputStream in, OutputStream os, byte[] buffer) throws IOException {
		int read;
		while ((read = in.read(buffer)) != -1) {
			os.write(buffer, 0, read);
		}
	}

	/**
	 * fail stores the retry count plus one under this key, so successive tasks for the same key
	 * start at 0, 1, 2; success leaves the entry as it is.
	 */
	private String failureKey() {
		return mId + ":" + mFilePath;
	}

	/**
	 * The code and message are set before the callback so it can read them.
	 */
	private void fail(ISevenZipTaskCallback callback, int code, String msg) {
		mFailures.put(failureKey(), mRetryCount + 1);
		mErrorCode = code;
		mErrorMsg = msg;
		Log.e(TAG, "id: " + mId + ", " + msg);
		callback.onSevenZipTaskFailed(this);
	}

	private static void closeQuietly(SevenZFile archive) {
		try {
			archive.close();
		} catch (Throwable ignore) {
		}
	}

	public long getId() {
		return mId;
	}

	public TaskType getType() {
		return mType;
	}

	public AssetManager getAssetManager() {
		return mAssetManager;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getOutputDir() {
		return mOutputDir;
	}

	public long getBufSize() {
		return mBufSize;
	}

	public int getTotalFileCount() {
		return mTotalFileCount;
	}

	public int getCurrentFileCount() {
		return mCurrentFileCount;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMsg() {
		return mErrorMsg;
	}

	public int getRetryCount() {
		return mRetryCount;
	}

	public int getMaxRetryCount() {
		return mMaxRetryCount;
	}
}
