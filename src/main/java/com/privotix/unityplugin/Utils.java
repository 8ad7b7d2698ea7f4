/*
 * Static device and file helpers: emulator detection from build fields, known qemu files and CPU
 * info text, root detection through su binaries, Bluetooth connection state, recursive conversion
 * of org.json trees into Java maps and lists, and copying an asset into a directory with retries.
 * The helpers are independent of each other. CheckEmulator chains the three emulator probes and
 * treats any Throwable as a negative result. CopyAsset relies on copyFile to stream the data and
 * close both ends, and reports failure through SDKReportClientBridge.SendError.
 */
package com.privotix.unityplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String TAG = "MobaGame-Utils";
	private static final boolean mDebug = false;

	/**
	 * The context argument is not read; the result comes from the static Build fields alone and is
	 * true when any of the six matches its listed value.
	 */
	public static boolean CheckEmulatorBuild(Context context) {
		String BOARD = Build.BOARD;
		String BRAND = Build.BRAND;
		String DEVICE = Build.DEVICE;
		String HARDWARE = Build.HARDWARE;
		String MODEL = Build.MODEL;
		String PRODUCT = Build.PRODUCT;

		if ("unknown".equals(BOARD)
				|| "generic".equals(BRAND)
				|| "generic".equals(DEVICE)
				|| "sdk".equals(MODEL)
				|| "sdk".equals(PRODUCT)
				|| "goldfish".equals(HARDWARE))
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs cat on /proc/cpuinfo, joins all lines without separators and lowercases the text, then
	 * looks for intel or amd as a substring. An IOException leaves cpuinfo empty, which gives
	 * false.
	 */
	public static boolean CheckCpuInfo() {
		String cpuinfo = "";
		try {
			String args[] = { "/system/bin/cat", "/proc/cpuinfo" };
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			StringBuffer sb = new StringBuffer();
			String readLine = "";
			BufferedReader responseReader = new BufferedReader(
					new InputStreamReader(process.getInputStream(), "utf-8"));
			while ((readLine = responseReader.readLine()) != null) {
				sb.append(readLine);
			}
			responseReader.close();
			cpuinfo = sb.toString().toLowerCase();
		} catch (IOException ex) {
		}

		if (cpuinfo.contains("intel") || cpuinfo.contains("amd"))
		{
			return true;
		}
		return false;
	}

	/**
	 * True as soon as any of the three listed qemu paths exists.
	 */
	public static boolean CheckEmulatorFiles() {

		String[] known_files = { "/system/lib/libc_malloc_debug_qemu.so",
				"/sys/qemu_trace", "/system/bin/qemu-props" };
		for (String pipe : known_files) {
			File qemu_file = new File(pipe);
			if (qemu_file.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Probes run in order (build fields, qemu files, CPU text) and stop at the first hit; a
	 * Throwable in one probe counts as no hit, and the next probe still runs.
	 */
	public static boolean CheckEmulator() {
		try {
			if (Utils.CheckEmulatorBuild(ActivityInstanceManager.GetCurrentActivity())) {
				return true;
			}
		} catch (Throwable t) {
		}
		try {
			if (Utils.CheckEmulatorFiles()) {
				return true;
			}
		} catch (Throwable t) {
		}
		try {
			if (Utils.CheckCpuInfo()) {
				return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}

	// 返回值2 已连接; 1 正在连接; 0 未连接; -1 蓝牙没打开着; -2 没蓝牙设备; -3异常
	public static int GetBluetoothState()
	{
		// Stays 0 when no profile is connecting or connected, or when a profile query throws,
		// because the method then ends with the literal 0.
		int state = 0;
		// 支持蓝牙
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (null == bluetoothAdapter)
		{
			return -2;
		}
		// 打开着蓝牙
		boolean isEnabled = false;
		try {
			isEnabled = bluetoothAdapter.isEnabled();
		}catch (Throwable t) {
			return -3;
		}
		if (isEnabled)
		{
			try {
				// A2DP 状态
				state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
				if (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED)
				{
					return state;
				}
				// HEADSET 状态
				state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
				if (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED)
				{
					return state;
				}
				// HEALTH 状态
				state = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
				if (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED)
				{
					return state;
				}
			}catch (Throwable t) {
			}
		}
		else
		{
			return -1;
		}
		return 0;
	}

	public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
		Map<String, Object> retMap = new HashMap<String, Object>();
		// The JSONObject.NULL sentinel gives an empty map instead of being walked.
		if(json != JSONObject.NULL) {
			retMap = toMap(json);
		}
		return retMap;
	}

	/**
	 * Walks the keys and replaces each nested JSONArray with a list and each nested JSONObject
	 * with a map, recursing through toList and toMap; all other values, including JSONObject.NULL,
	 * are stored unchanged.
	 */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}
			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Same conversion for arrays, keeping element order by index.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}
			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Checks /system/bin/su before /system/xbin/su; a path counts only if it exists and passes
	 * isExecutable, and any Throwable gives false.
	 */
	public static boolean isRoot() {
		try {
			if ((new File("/system/bin/su")).exists()
					&& isExecutable("/system/bin/su")) {
				return true;
			} else if ((new File("/system/xbin/su")).exists()
					&& isExecutable("/system/xbin/su")) {
				return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}

	private static boolean isExecutable(String filePath) {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("ls -l " + filePath);
			// READ INPUT
			String str = (new BufferedReader(new InputStreamReader(
					p.getInputStream()))).readLine();
			if (str != null && str.length() >= 4) {
				// Index 3 of an ls -l line is the owner execute slot: it is s in -rwsr-xr-x and x
				// in -rwxr-xr-x, and both count.
				char flag = str.charAt(3);
				if (flag == 's' || flag == 'x')
					return true;
			}
		} catch (Throwable t) {
		} finally {
			// Destroying the process here also covers the early return and the error paths.
			if (p != null) {
				p.destroy();
			}
		}
		return false;
	}

	/**
	 * Creates the target directory if needed, then makes up to 10 attempts to open the asset,
	 * replace to/file with a new empty file and stream into it, stopping at the first success. A
	 * failed mkdirs is reported, but copying still goes ahead.
	 */
	public static boolean CopyAsset(AssetManager assets, String from, String to, String file) {
		try {
			File f = new File(to);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Throwable th1) {
			String error = "CopyAsset, from: "+ from+", to: "+ to+ ", file: "+ file + ", mkdirs Throwable: " + th1.toString();
			Log.e(TAG, error);
			SDKReportClientBridge.SendError(TAG + ", " + error);
		}
		// error keeps the message of the latest attempt that threw; it is logged and sent only if
		// no attempt succeeds.
		String error = "";
		boolean success = false;
		for (int i = 0; i < 10; i++) {
			try {
				InputStream in = assets.open(from);
				// The asset stream is closed by this block on every path, in addition to the close
				// inside copyFile.
				try (in) {
					File outFile = new File(to, file);
					if (outFile.exists()) {
						Log.d(TAG, "CopyAsset, i: " + (i+1) + ", delete exists: " + outFile.getAbsolutePath());
						outFile.delete();
					}
					outFile.createNewFile();
					success = Utils.copyFile(in, new FileOutputStream(outFile.getAbsolutePath()));
					if (success) {
						Log.d(TAG, "CopyAsset, i: "+ (i+1) +", from: "+ from+", to: "+ to+ ", file: "+ file + ", copy finished");
						break;
					}
				} catch (Throwable th1) {
					error = "CopyAsset, i: "+ (i+1) +", from: "+ from+", to: "+ to+ ", file: "+ file + ", copy Throwable: " + th1.toString();
				}
			} catch (Throwable th2) {
				error = "CopyAsset, i: "+ (i+1) +", from: "+ from+", to: "+ to+ ", file: "+ file + ", open Throwable: " + th2.toString();
			}
		}
		if (!success)
		{
			Log.e(TAG, error);
			SDKReportClientBridge.SendError(TAG + ", " + error);
		}
		return success;
	}

	/**
	 * Copies in 1 KB chunks, flushing after each one, and returns true only when the end of input
	 * is reached. Both streams are closed in every case and close failures are ignored, so the
	 * caller owns neither stream afterwards.
	 */
	private static boolean copyFile(InputStream in, OutputStream out) {
		boolean success = false;
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				out.flush();
			}
			success = true;
		} catch (Throwable th2) {
			Log.e(TAG, "copyFile, Throwable: " + th2.toString());
		}
		if (out != null) {
			try {
				out.close();
			} catch (Throwable th2) {}
		}
		if (in != null) {
			try {
				in.close();
			} catch (Throwable th2) {}
		}
		return success;
	}
}
