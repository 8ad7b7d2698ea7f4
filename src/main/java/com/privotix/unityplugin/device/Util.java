/*
 * Reads device identifiers and network facts for reports, each method standing on its own. Most of
 * them catch failures and return "", -1 or a fallback. The MAC is taken from the wlan0 interface
 * first and from WifiManager second, and getMACMD5 normalises it before hashing with md5. getMcc
 * and getMnc split the same operator string.
 */
package com.privotix.unityplugin.device;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.privotix.unityplugin.utils.HashUtils;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

/**
 * Device identifiers and facts for the reports.
 */
public class Util {
    private static final String TAG = "DeviceUtil";

    /** MD5 of the text's UTF-8 bytes in hex, "" for null. */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // HashUtils turns the digest bytes into hex. An unsupported algorithm or encoding is
            // logged and gives "".
            return HashUtils.toHexString(digest.digest(text.getBytes("UTF-8")));
        } catch (Throwable e) {
            Log.e(TAG, "md5, Throwable: " + e.toString());
        }
        return "";
    }

    /** The Wi-Fi MAC address, from the interface list when WifiManager hides it. */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 is used, in any letter case.
                if (!ni.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    // A wlan0 interface without a hardware address ends the scan, and the method
                    // falls through to WifiManager.
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %02x prints a negative byte as its unsigned value, so each byte gives two
                    // lower-case digits: 0x0A and 0xAB make "0a:ab".
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Throwable e) {
            Log.w(TAG, "getMacAddress, interfaces, Throwable: " + e.toString());
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                // Lower-cased to match the format of the interface path.
                return info.getMacAddress().toLowerCase();
            }
        } catch (Throwable e) {
            Log.w(TAG, "getMacAddress, wifi, Throwable: " + e.toString());
        }
        return "";
    }

    /** MD5 of the upper-case MAC address without colons, "" without a MAC. */
    public static String getMACMD5(Context context) {
        String mac = getMacAddress(context);
        // Without a MAC no hash is made, so "" means there is no address, not a digest.
        if (mac.isEmpty()) {
            return "";
        }
        // Colons are removed and letters upper-cased before hashing, so "0a:ab" is hashed as
        // "0AAB". Both lookup paths therefore give the same digest for the same address.
        return md5(mac.replace(":", "").toUpperCase());
    }

    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null id becomes "", so callers always get text.
            return id == null ? "" : id;
        } catch (Throwable e) {
            Log.e(TAG, "getAndroidId, Throwable: " + e.toString());
        }
        return "";
    }

    /** The preferred ABI, e.g. "arm64-v8a". */
    public static String getCPUType(Context context) {
        String[] abis = Build.SUPPORTED_ABIS;
        // The first entry is the ABI the device prefers. An empty list gives "".
        return (abis != null && abis.length > 0) ? abis[0] : "";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private static String getNetworkOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The MCC and MNC digits together, as the telephony service reports them. Null becomes
            // "".
            String operator = tm.getNetworkOperator();
            return operator == null ? "" : operator;
        } catch (Throwable e) {
            Log.e(TAG, "getNetworkOperator, Throwable: " + e.toString());
        }
        return "";
    }

    /** The mobile country code: the first 3 digits of the network operator. */
    public static String getMcc(Context context) {
        String operator = getNetworkOperator(context);
        // An operator of "123456" gives the MCC "123". A string shorter than 3 digits gives "".
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    /** The mobile network code: the digits after the MCC. */
    public static String getMnc(Context context) {
        String operator = getNetworkOperator(context);
        // The same "123456" gives the MNC "456". A string of 3 digits or fewer gives "".
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    /** ConnectivityManager's type of the active network, -1 without one. */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that exists but isn't connected also gives -1.
            if (info != null && info.isConnected()) {
                return info.getType();
            }
        } catch (Throwable e) {
            Log.e(TAG, "getNetworkType, Throwable: " + e.toString());
        }
        return -1;
    }

    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // Matches by pid, so each process of the app gets its own name.
                    if (process.pid == pid) {
                        return process.processName;
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getProcessName, Throwable: " + e.toString());
        }
        // When the running list lacks this pid, or the lookup fails, the process name declared for
        // the application is returned.
        return context.getApplicationInfo().processName;
    }
}
