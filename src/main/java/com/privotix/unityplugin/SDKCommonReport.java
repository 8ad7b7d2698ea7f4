/*
 * Queues report records and sends each one to the report host and port from AppInfo over its own
 * short TCP connection, using a single background thread. SendReport and SendColdStartReport add
 * records to a waiting list under mWaitSendLock and start the sender thread if it is not running.
 * The thread moves the waiting records into a sending list, sends them one by one, and repeats for
 * a fixed number of passes before it stops. Cold-start reports join device, memory, identifier and
 * disk-space values into pipe-delimited strings, with the disk figures coming from an AsyncTask
 * that fills the shared _diskSpaceInfo.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.privotix.unityplugin.device.Util;
import com.lanrevo.sdk.DeviceInformation;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class SDKCommonReport {

    private static final String TAG = "SDKCommonReport";

    /**
     * Stamps the record with milliseconds since AppInfo.getAppBeginTime(), so a begin time of 1000
     * and a current time of 6500 give 5500. It then queues the record and starts the sender when
     * none is running. The work runs under mWaitSendLock, so it cannot interleave with run()
     * draining the list. Any throwable is printed and swallowed, and the lock is released
     * afterwards.
     */
    public static void SendReport(String basicInfo, String reportName, String content) {
        mWaitSendLock.lock();
        try {
            SDKCommonReportInfo info = new SDKCommonReportInfo();
            info.mBasicInfo = basicInfo;
            info.mReportName = reportName;
            info.mContent = content;
            info.mCurrentTime = System.currentTimeMillis() - AppInfo.getAppBeginTime();
            mWaitSendList.add(info);
            // mAddCount is read only by the sender, as the second number in its "sent/added" log
            // prefix.
            mAddCount.addAndGet(1);
        
            // This call happens while the wait lock is still held. As a result, the sender's final
            // check under the same lock sees either this record or a flag that is already cleared.
            CheckSendReportThread();
        } catch (Throwable err) {
            err.printStackTrace();
        }
        mWaitSendLock.unlock();
    }

    /**
     * Holds mWaitSendLock while it builds both strings. The nested lock taken by SendReport
     * succeeds because ReentrantLock counts holds by the same thread.
     */
    public static void SendColdStartReport(Activity activity, String report_name, String error_desc, int system_permission, 
											String forbid_oobb, String preset_diff, String expand_verify, String gltp_verify, String preset_package, 
											long start_verify_open, long start_verify_patch) {
		mWaitSendLock.lock();
        try {
            int max_cpu_freq = AndroidUtile.GetMaxCpusFreq();
            int max_mem_total = (int)AndroidUtile.GetTotalMemory(activity);
            int max_mem_free = (int)AndroidUtile.GetFreeMemory(activity);
            String mac_md5 = null;
            // A non-empty value from DeviceInformation takes precedence, and Util supplies the
            // value when it is null or empty. The same rule applies to android_id, device_name and
            // device_manufacturer below.
            String mac_addr = DeviceInformation.GetParams("mac_md5");
            if (mac_addr != null && !mac_addr.isEmpty()) {
                mac_md5 = mac_addr;
            } else {
                mac_md5 = Util.getMACMD5(activity);
            }
            String android_id = DeviceInformation.GetParams("android_id");
            if (android_id == null || android_id.isEmpty()) {
                android_id = Util.getAndroidId(activity);
            }
            String device_name = DeviceInformation.GetParams("device_name");
            if (device_name == null || device_name.isEmpty()) {
                device_name = Util.getDeviceModel();
            }
            String device_manufacturer = DeviceInformation.GetParams("device_manufacturer");
            if (device_manufacturer == null || device_manufacturer.isEmpty()) {
                device_manufacturer = Util.getManufacturer();
            }
            String cpu = Util.getCPUType(activity);
            // GetDiskInfo may start an asynchronous query but does not wait for it. The disk
            // fields appended below read whatever _diskSpaceInfo holds now, which is 0 until a
            // query has stored its results.
            GetDiskInfo(activity);

            // The basic info is "apkVersionCode|clientVersion|systemPermission".
            StringBuilder param1 = new StringBuilder();
            param1.append(AppInfo.getAPKVersionCode()).append("|");
            param1.append(AppInfo.getClientVersion()).append("|");
            param1.append(system_permission);
            // Fields are separated by "|", except that channel and install UUID, and device name
            // and manufacturer, are joined by "&". Fields are identified only by position, so
            // inserting or reordering one shifts every later field.
            StringBuilder param2 = new StringBuilder();
            param2.append(error_desc).append("|");
            param2.append(max_cpu_freq).append("|");
            param2.append(max_mem_total).append("|");
            param2.append(max_mem_free).append("|");
            param2.append(AppInfo.getGPSAdId()).append("|");//取gps id
            param2.append(mac_md5).append("|");//取mac md5
            param2.append(android_id).append("|");//取androidId
            param2.append(AppInfo.getChannel()).append("&");
            param2.append(AppInfo.getInstallUUID()).append("|");
            param2.append(cpu).append("|");
            param2.append(device_name).append("&");
            param2.append(device_manufacturer).append("|");
            param2.append(AppInfo.getOSVersion()).append("|");
            param2.append(AppInfo.getEngineVersion()).append("|");
            param2.append(AppInfo.getEngineInnerversion()).append("|");
            // The boolean is encoded as 1 or 0.
            param2.append(AppInfo.getExtractAll(activity) ? 1 : 0).append("|");
            param2.append(AppInfo.getLaunchCount()).append("|");
            param2.append(forbid_oobb).append("|");
            param2.append(preset_diff).append("|");
            param2.append(expand_verify).append("|");
            param2.append(gltp_verify).append("|");
            param2.append(_diskSpaceInfo.mTotalDiskspace).append("|");
            param2.append(_diskSpaceInfo.mFreeDiskspace).append("|");
			param2.append(AppInfo.getLoginCount()).append("|");
			param2.append(preset_package).append("|");
            param2.append(start_verify_open).append("|");
            param2.append(start_verify_patch);

            SendReport(param1.toString(), report_name, param2.toString());
        } catch (Throwable err) {
            err.printStackTrace();
        }
        mWaitSendLock.unlock();     
	}

	/**
	 * Returns true when the thread flag is set, when the waiting list is non-empty, or when the
	 * sending list is non-empty, checked in that order. The sender holds mNewSendLock across a
	 * whole batch of network sends, so the last check can block until that batch finishes.
	 */
	public static boolean IsRunning() {
        if (mThreadIsRunning.get()) {
            return true;
        }
        boolean in_sending = false;
        mWaitSendLock.lock();
        if (mWaitSendList.size() > 0) {
            in_sending = true;
            // Queued work with no running thread means a thread must be started here, under the
            // wait lock as in SendReport. Otherwise the queue would sit until the next SendReport.
            CheckSendReportThread();
        }
        mWaitSendLock.unlock();
        if (in_sending) {
            return true;
        }
        mNewSendLock.lock();
        if (mNewSendList.size() > 0) {
            in_sending = true;
        }
        mNewSendLock.unlock();
        return in_sending;
    }

    /**
     * Every caller shown holds mWaitSendLock. The flag is set only after start() returns, so if
     * creating or starting the thread throws, the flag stays false and the next call tries again.
     */
    private static void CheckSendReportThread() {
        if (!mThreadIsRunning.get()) {
            try {
                mSendReportThread = new SendReportThread();
                mSendReportThread.setPriority(Thread.MAX_PRIORITY);
                mSendReportThread.start();
                mThreadIsRunning.set(true);
            } catch (Throwable err) {
                Log.e(TAG, "CheckSendReportThread, Throwable: " + err.toString());
            }
        }
    }

    /**
     * The first call only creates the holder, with zero values. Later calls start a
     * QueryPackageSizeTask while no result has been stored and the persistent data path is
     * non-null and non-empty. Once mGetInfo is true, no further queries are started.
     */
    private static void GetDiskInfo(Activity activity) {
        if (_diskSpaceInfo == null) {
            _diskSpaceInfo = new SDKCommonReportDiskSpaceInfo();
        } else {
            if (!_diskSpaceInfo.mGetInfo) {
                if (DeviceEnvironment.GetPersistentDataPath() != null) {
                    if (!DeviceEnvironment.GetPersistentDataPath().equals("")) {
                        new QueryPackageSizeTask(activity).execute(_diskSpaceInfo);
                    }
                }
            }
        }
    }

    /**
     * One queued record. mCurrentTime holds elapsed milliseconds since the app began, not
     * wall-clock time.
     */
    public static class SDKCommonReportInfo {
        public String mBasicInfo;
        public String mReportName;
        public String mContent;
        public long mCurrentTime;
    }

    /**
     * Set after the sender thread starts and cleared when the thread ends or fails. It keeps
     * CheckSendReportThread from starting a second sender.
     */
    private static AtomicBoolean mThreadIsRunning = new AtomicBoolean(false);
    private static SendReportThread mSendReportThread = null;
    /**
     * Producers append to this list under mWaitSendLock, and the sender empties it at the start of
     * each pass.
     */
    private static List<SDKCommonReportInfo> mWaitSendList = new ArrayList<SDKCommonReportInfo>();
    private static ReentrantLock mWaitSendLock = new ReentrantLock();
    private static AtomicLong mAddCount = new AtomicLong(0L);
    /**
     * Holds the batch that is currently being sent. It is guarded by mNewSendLock for the whole
     * send loop.
     */
    private static List<SDKCommonReportInfo> mNewSendList = new ArrayList<SDKCommonReportInfo>();
    private static ReentrantLock mNewSendLock = new ReentrantLock();
    /**
     * Counts send attempts, including records whose connection failed. It is used only in log
     * prefixes.
     */
    private static AtomicLong mSendCount = new AtomicLong(0L);

    private static class SendReportThread extends Thread {
        /**
         * For example, basic info "12|3.1|1", time 5500, name "cold" and content "x" give
         * "12|3.1|1|5500|cold|x".
         */
        protected String WrapLog(String basic_info, long current_time, String report_name, String content) {
            String log = basic_info + "|" + current_time + "|" + report_name + "|" + content;
            return log;
        }
        /**
         * Frames the log as a byte 2, then the decimal byte length followed by a comma, then the
         * log bytes in the platform default charset. For a 30-byte log this is 1 + 3 ("30,") + 30
         * + 10 = 44 bytes.
         */
        private byte[] WrapBuffer(String log) {
            byte[] bytes_log = log.getBytes();
            int log_len = bytes_log.length;
            String length_string = log_len + ",";
            byte[] bytes_log_len = length_string.getBytes();
            int log_len_len = bytes_log_len.length;
            // The last 10 bytes are never written, so they remain zero.
            byte[] buffer = new byte[1 + log_len_len + log_len + 10];
            buffer[0] = 2;
            System.arraycopy(bytes_log_len, 0, buffer, 1, log_len_len);
            System.arraycopy(bytes_log, 0, buffer, 1 + log_len_len, log_len);
            return buffer;
        }
        @Override
        public void run() {
            // The loop runs 31 passes (try_count 0 through 30), each followed by a 50 ms sleep. It
            // runs whether or not new work arrives, and then the thread ends.
            int try_count = 0;
            while (try_count <= 30) {
                try {
                    // Both locks are held while records move between the lists, so a record is
                    // always in one list or the other when IsRunning looks.
                    mWaitSendLock.lock();
                    mNewSendLock.lock();
                    mNewSendList.addAll(mWaitSendList);
                    mNewSendLock.unlock();
                    mWaitSendList.clear();
                    mWaitSendLock.unlock();
                    // This lock stays held through every connection and write in the batch and is
                    // released only after the list is cleared.
                    mNewSendLock.lock();
                    for (int i = 0; i < mNewSendList.size(); i++) {
                        // The counter increases for every record, even when no socket can be
                        // opened for it.
                        long current = mSendCount.addAndGet(1);
                        long last = mAddCount.get();
                        Socket client = null;
                        int socket_try_count = 3;
                        // Makes up to 3 connection attempts per record. If the Socket constructor
                        // throws, the error is logged and the next attempt follows.
                        while (socket_try_count-- > 0) {
                            try {
                                client = new Socket(AppInfo.getReportIP(), AppInfo.getReportPort());
                                try {
                                    client.setReuseAddress(true);
                                } catch (Throwable ignored) {}
                                try {
                                    client.setKeepAlive(true);
                                } catch (Throwable ignored) {}
                                try {
                                    client.setTcpNoDelay(true);
                                } catch (Throwable ignored) {}
                                try {
                                    // Sets a 1000 ms read timeout. The code only writes to this
                                    // socket.
                                    client.setSoTimeout(1000);
                                } catch (Throwable ignored) {}
                                int count = 0;
                                // Polls isConnected up to 11 times at 50 ms intervals, about 550
                                // ms in total. If the socket is still unconnected, it is closed
                                // and the next attempt begins.
                                while (!client.isConnected() && count <= 10) {
                                    try {
                                        Thread.sleep(50L);
                                    } catch (Throwable ignored) {}
                                    count++;
                                }
                                if (client.isConnected()) {
                                    break;
                                }
                                try {
                                    client.close();
                                } catch (Throwable ignored) {}
                                client = null;
                            } catch (Throwable e) {
                                Log.e(TAG, current + "/" + last + ", " + "create report socket Throwable: " + e.toString());
                            }
                        }

                        // When all three attempts fail, the record is only logged. It is still
                        // discarded when the batch is cleared.
                        if (client == null) {
                            Log.e(TAG, current + "/" + last + ", " + "create report socket failed");
                        } else {
                            OutputStream os = null;
                            try {
                                SDKCommonReportInfo info = mNewSendList.get(i);
                                String log = WrapLog(info.mBasicInfo, info.mCurrentTime, info.mReportName, info.mContent);
                                // In debug mode, a record whose basic info or content contains
                                // "SDKOverride" or "SDKVerify" is also written to logcat under the
                                // tag shown. Other records are not logged.
                                if (AppInfo.isDebugMode()) {
                                    try {
                                        if (info.mBasicInfo.contains("SDKOverride") || info.mContent.contains("SDKOverride")) {
                                            Log.d("PreDownloadLogic", log);
                                        } else if (info.mBasicInfo.contains("SDKVerify") || info.mContent.contains("SDKVerify")) {
                                            Log.d("DynamicSOLoader", log);
                                        }
                                    } catch (Throwable throwable) {}
                                }
                                byte[] buffer = WrapBuffer(log);
                                os = client.getOutputStream();
                                os.write(buffer);
                                os.flush();
                                os.close();
                            } catch (Throwable e) {
                                Log.e(TAG, current + "/" + last + ", " + "report socket write Throwable: " + e.toString());
                            }
                            // Closes the stream again for the case where the write threw before
                            // the close inside the try block ran.
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (Throwable throwable) {}
                            }
                            if (client != null) {
                                try {
                                    client.close();
                                } catch (Throwable throwable) {}
                            }
                        }
                    }
                    // Sent and failed records are cleared alike, and a record gets no retries
                    // beyond its three connection attempts.
                    mNewSendList.clear();
                    mNewSendLock.unlock();
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    try_count++;
                } catch (Throwable e) {
                    mThreadIsRunning.set(false);
                    return;
                }
            }
            // Cleared under the wait lock, so a report queued after the last pass starts a fresh
            // thread here.
            mWaitSendLock.lock();
            mThreadIsRunning.set(false);
            if (mWaitSendList.size() > 0) {
                CheckSendReportThread();
            }
            mWaitSendLock.unlock();
        }
    }

    /**
     * Runs the package-size query from a background thread and blocks that thread until the
     * callback has stored disk-space figures or the wait times out.
     */
    static class QueryPackageSizeTask extends AsyncTask<SDKCommonReportDiskSpaceInfo, Void, SDKCommonReportDiskSpaceInfo> {
        private Activity activity;
        private CountDownLatch latch = null;

        QueryPackageSizeTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns null when no holder is passed. Otherwise it returns the holder it was given
         * after the wait.
         */
        protected SDKCommonReportDiskSpaceInfo doInBackground(SDKCommonReportDiskSpaceInfo... infos) {
            if (infos == null) {
                return null;
            }
            if (infos.length == 0) {
                return null;
            }
            SDKCommonReportDiskSpaceInfo info = infos[0];
            // The await below blocks until the callback has run, at most 4.5 s. The stored result
            // is in _diskSpaceInfo, not in the returned info.
            latch = new CountDownLatch(1);

            // The path is read once here, and the callback captures it for every StatFs and File
            // lookup.
            final String diskPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            Utile.QueryPackageSize(activity, activity.getPackageName(), new Utile.OnPackageSizeCallback() {
                @Override
                public void onStats(long codeSize, long dataSize, long cacheSize) {
                    // Ignores the code, data and cache sizes it receives. It makes up to three
                    // attempts to measure free and total space, in MiB, on the persistent assets
                    // path.
                    int free_space = 0;
                    int max_space = 0;
                    int get_disk_try_count = 3;
                    while (get_disk_try_count-- > 0) {
                        try {
                            StatFs stat = new StatFs(diskPath);
                            long free_bytes = 0L;
                            long max_bytes = 0L;
                            // On API 18 and later, the byte getters are used directly. Earlier
                            // versions multiply the block size by the available and total block
                            // counts.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                free_bytes = stat.getAvailableBytes();
                                max_bytes = stat.getTotalBytes();
                            } else {
                                long block_bytes = stat.getBlockSize();
                                long free_block = stat.getAvailableBlocks();
                                long max_block = stat.getBlockCount();
                                free_bytes = block_bytes * free_block;
                                max_bytes = block_bytes * max_block;
                            }
                            // Converts bytes to MiB, rounded to the nearest whole number. For
                            // example, 34,359,738,368 bytes gives 32768.
                            free_space = Math.round(free_bytes * 1.0f / (1024.0f * 1024.0f));
                            max_space = Math.round(max_bytes * 1.0f / (1024.0f * 1024.0f));
                            if (max_space <= 0) {
                                Log.w(TAG, "SendColdStartReport, StatFs, 1, can not get total disk space");
                            }
                        } catch (Throwable err) {
                            Log.e(TAG, "SendColdStartReport, StatFs, 1, Throwable: " + err.toString());
                        }
                        // When StatFs gave zero, a negative value or an exception for either
                        // figure, this falls back to File.getUsableSpace and File.getTotalSpace
                        // for only that figure.
                        if (free_space <= 0 || max_space <= 0) {
                            try {
                                File path = new File(diskPath);
                                if (free_space <= 0) {
                                    long free_bytes = path.getUsableSpace();
                                    free_space = Math.round(free_bytes * 1.0f / (1024.0f * 1024.0f));
                                }
                                if (max_space <= 0) {
                                    long max_bytes = path.getTotalSpace();
                                    max_space = Math.round(max_bytes * 1.0f / (1024.0f * 1024.0f));
                                }
                                if (max_space <= 0) {
                                    Log.w(TAG, "SendColdStartReport, StatFs, 2, can not get total disk space");
                                }
                            } catch (Throwable err) {
                                Log.e(TAG, "SendColdStartReport, StatFs, 2, Throwable: " + err.toString());
                            }
                        }
                        // Results go into the shared static holder and set mGetInfo, which stops
                        // later queries. If the total is still zero after three attempts, nothing
                        // is stored and the next cold-start report starts another query.
                        if (max_space > 0) {
                            _diskSpaceInfo.mGetInfo = true;
                            _diskSpaceInfo.mFreeDiskspace = free_space;
                            _diskSpaceInfo.mTotalDiskspace = max_space;
                            break;
                        }
                    }
                    // Counted down whether or not values were stored, so doInBackground always
                    // stops waiting once the callback has run.
                    latch.countDown();
                }
            });
            try {
                // Gives up after 4.5 s if the callback has not run. The holder is returned in
                // either case.
                latch.await(4500L, TimeUnit.MILLISECONDS);
            } catch (Throwable err) {
                Log.e(TAG, "doInBackground, Throwable: " + err.toString());
            }
            return info;
        }
    }

    /**
     * Free and total disk space in MiB. They stay 0 until a query stores a positive total, and
     * that also sets mGetInfo.
     */
    public static class SDKCommonReportDiskSpaceInfo{
        public boolean mGetInfo = false;
        public int mFreeDiskspace = 0;
        public int mTotalDiskspace = 0;
    }
    /**
     * Shared by GetDiskInfo, the size callback and SendColdStartReport. It is null until
     * GetDiskInfo is first called.
     */
    static SDKCommonReportDiskSpaceInfo _diskSpaceInfo = null;

}
