package com.privotix.unityplugin;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;

/**
 * Looks up files packed in the apk's assets.
 */
public class FileUtile {
	private static final String TAG = "MobaGame-FileUtile";

	private static AssetManager mAssetManager = null;

	public static void SetAssetManager(AssetManager assetManager) {
		mAssetManager = assetManager;
	}

	public static boolean IsFileExist(String name) {
		if (mAssetManager == null || name == null || name.isEmpty()) {
			return false;
		}
		try (InputStream is = mAssetManager.open(name)) {
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/** The asset's size in bytes, 0 when missing. */
	public static long GetFileSize(String name) {
		try (AssetFileDescriptor fd = mAssetManager.openFd(name)) {
			return fd.getLength();
		} catch (Throwable e) {
			// A compressed asset has no descriptor: count its bytes.
		}
		try (InputStream is = mAssetManager.open(name)) {
			long size = 0;
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = is.read(buffer)) != -1) {
				size += read;
			}
			return size;
		} catch (Throwable e) {
			Log.e(TAG, "GetFileSize, name: " + name + ", Throwable: " + e.toString());
		}
		return 0;
	}
}
