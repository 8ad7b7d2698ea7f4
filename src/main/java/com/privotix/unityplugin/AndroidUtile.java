package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.InputDevice;

import com.privotix.unityplugin.cpu.CPUTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

/**
 * Device facts (disk, memory, CPU frequency), the crash SDK's start, and PC input on ARC.
 */
public class AndroidUtile {
	private static final String TAG = "MobaGame-AndroidUtile";

	private static InputManager.InputDeviceListener mPCInputListener = null;
	private static int mPCInputDeviceCount = 0;

	/**
	 * Starts the crash SDK when the app ships it. It is looked up by name, like
	 * DynamicSOLoader.ReadBuildid4GPM, so a build without it runs on.
	 */
	public static void initGPM(Application application, String unityActivityName, boolean isDebug) {
		try {
			Class<?> gpmClass = Class.forName("com.muf.sdk.gsdk.crash.GPM");
			Method m = gpmClass.getDeclaredMethod("Init", Application.class, String.class, boolean.class);
			m.setAccessible(true);
			m.invoke(null, application, unityActivityName, isDebug);
		} catch (Throwable e) {
			if (AppInfo.isDebugMode()) {
				Log.w(TAG, "initGPM, Throwable: " + e.toString());
			}
		}
	}

	/** Free space of the data partition in MB. */
	public static long GetFreeDiskSpace() {
		try {
			StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
			long free = statFs.getAvailableBytes();
			if (free <= 0) {
				free = new File(DeviceEnvironment.GetPersistentDataPath()).getUsableSpace();
			}
			return free / (1024 * 1024);
		} catch (Throwable e) {
			Log.e(TAG, "GetFreeDiskSpace, Throwable: " + e.toString());
		}
		return 0;
	}

	/** The highest maximum frequency over all cores in MHz, 0 when unreadable. */
	public static int GetMaxCpusFreq() {
		int maxFreq = 0;
		File[] cpus = new File("/sys/devices/system/cpu").listFiles();
		if (cpus == null) {
			return 0;
		}
		for (File cpu : cpus) {
			if (!cpu.getName().matches("cpu[0-9]+")) {
				continue;
			}
			long kHz = CPUTools.readLong(new File(cpu, "cpufreq/cpuinfo_max_freq").getPath());
			maxFreq = Math.max(maxFreq, (int) (kHz / 1000));
		}
		return maxFreq;
	}

	/** MemTotal of /proc/meminfo in MB, 0 when unreadable. */
	public static long GetTotalMemory(Context context) {
		return readMemInfo("MemTotal:");
	}

	/** MemAvailable of /proc/meminfo in MB, 0 when unreadable. */
	public static long GetFreeMemory(Context context) {
		return readMemInfo("MemAvailable:");
	}

	private static long readMemInfo(String key) {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(key)) {
					String kb = line.substring(key.length()).replace("kB", "").trim();
					return Long.parseLong(kb) / 1024;
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "readMemInfo, " + key + " Throwable: " + e.toString());
		}
		return 0;
	}

	/** True on ARC (Android apps on Chrome OS). */
	public static boolean IsArc(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
	}

	/** Follows keyboards and mice being plugged in or out. */
	public static void registerPCInput(Activity activity) {
		InputManager inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
		if (inputManager == null || mPCInputListener != null) {
			return;
		}
		mPCInputListener = new InputManager.InputDeviceListener() {
			@Override
			public void onInputDeviceAdded(int deviceId) {
				onConfigurationChanged("added " + deviceId);
			}

			@Override
			public void onInputDeviceRemoved(int deviceId) {
				onConfigurationChanged("removed " + deviceId);
			}

			@Override
			public void onInputDeviceChanged(int deviceId) {
				onConfigurationChanged("changed " + deviceId);
			}
		};
		inputManager.registerInputDeviceListener(mPCInputListener, null);
		onConfigurationChanged("register");
	}

	public static void unregisterPCInput(Activity activity) {
		InputManager inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
		if (inputManager != null && mPCInputListener != null) {
			inputManager.unregisterInputDeviceListener(mPCInputListener);
		}
		mPCInputListener = null;
	}

	/** Counts the external keyboards and mice again. */
	public static void onConfigurationChanged(String info) {
		int count = 0;
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			if (device != null && device.isExternal()
					&& (device.supportsSource(InputDevice.SOURCE_KEYBOARD) || device.supportsSource(InputDevice.SOURCE_MOUSE))) {
				count++;
			}
		}
		mPCInputDeviceCount = count;
		Log.d(TAG, "onConfigurationChanged, " + info + ", PC input devices: " + mPCInputDeviceCount);
	}

	/** True when the device runs an x86 ABI (an x86 emulator or PC). */
	public static boolean IsEmulatorX86() {
		for (String abi : Build.SUPPORTED_ABIS) {
			if (abi.startsWith("x86")) {
				return true;
			}
		}
		return false;
	}

	public static void ReStart(Activity activity, int delay) {
		AndroidUtileImpl.ReStart(activity, delay);
	}
}
