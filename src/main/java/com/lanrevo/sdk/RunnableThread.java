/*
 * Collects device, screen, network, locale and OS values on the worker thread started by
 * DeviceInformation.Init and hands them over as one map of strings. run reloads the Play
 * advertising id, fills the map through the add helpers, which turn missing values into empty
 * strings, and ends with DeviceInformation.SetParams.
 */
package com.lanrevo.sdk;

import android.content.Context;
import android.util.Log;

import com.privotix.unityplugin.device.DeviceUtil;
import com.privotix.unityplugin.device.Util;

import java.util.HashMap;
import java.util.Map;

public class RunnableThread implements Runnable {
    private Context mContext;

    public RunnableThread(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        Log.d("DeviceInformation", "RunnableThread, run begin");

        DeviceUtil deviceUtil = new DeviceUtil(mContext);

        deviceUtil.reloadPlayIds(mContext);

        Map<String, String> paramAll = new HashMap<>();

        addString(paramAll, "gps_adid", deviceUtil.playAdId);
        // mac_md5 and android_id are filled in later by DeviceInformation.FatchWifiStateInfo
        addString(paramAll, "mac_md5", "");
        addString(paramAll, "android_id", "");
        // idfa and idfv are never filled on this path, so the joined string carries them empty,
        // e.g. idfa=&idfv=.
        addString(paramAll, "idfa", "");
        addString(paramAll, "idfv", "");
        addString(paramAll, "cpu_type", deviceUtil.abi);

        addString(paramAll, "device_manufacturer", deviceUtil.deviceManufacturer);
        addString(paramAll, "device_name", deviceUtil.deviceName);
        addString(paramAll, "hardware_name", deviceUtil.hardwareName);
        addString(paramAll, "device_type", deviceUtil.deviceType);

        addString(paramAll, "display_height", deviceUtil.displayHeight);
        addString(paramAll, "display_width", deviceUtil.displayWidth);
        addString(paramAll, "screen_density", deviceUtil.screenDensity);
        addString(paramAll, "screen_format", deviceUtil.screenFormat);
        addString(paramAll, "screen_size", deviceUtil.screenSize);

        addString(paramAll, "mcc", Util.getMcc(mContext));
        addString(paramAll, "mnc", Util.getMnc(mContext));
        // A negative network type is stored as "" by addLong.
        addLong(paramAll, "network_type", Util.getNetworkType(mContext));

        addString(paramAll, "country", deviceUtil.country);
        addString(paramAll, "language", deviceUtil.language);

        addString(paramAll, "os_build", deviceUtil.buildName);
        addString(paramAll, "os_name", deviceUtil.osName);
        addString(paramAll, "os_version", deviceUtil.osVersion);

        // Kept last because publishing the map is what makes IsFinished true and lets the staged
        // ids merge in.
        DeviceInformation.SetParams(paramAll);

        Log.d("DeviceInformation", "RunnableThread, run end");
    }

    /**
     * A null value becomes "", so each listed key is present. If put throws, the key is silently
     * left out.
     */
    private void addString(Map<String, String> arguments, String param, String value) {
        try {
            if (value == null) {
                arguments.put(param, "");
            } else {
                arguments.put(param, value);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps true to "1", false to "0" and null to "".
     */
    private void addBoolean(Map<String, String> arguments, String param, Boolean value) {
        if (value == null) {
            addString(arguments, param, "");
        } else {
            addLong(arguments, param, value ? 1 : 0);
        }
    }

    /**
     * Negative values become "": -1 gives "", while 0 gives "0" and 3 gives "3".
     */
    private void addLong(Map<String, String> arguments, String param, long value) {
        if (value < 0) {
            addString(arguments, param, "");
        } else {
            addString(arguments, param, Long.toString(value));
        }
    }
}
