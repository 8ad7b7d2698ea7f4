/*
 * Samples CPU usage periodically in the background and turns the collected samples into a map of
 * string statistics. A single lazily created instance is driven by start and stop. Start resets
 * the running totals and schedules a one-thread fixed-rate task that appends each valid sample to
 * a list. Stop shuts the executor down, computes averages, sums of squared deviations, extremes
 * and per-core figures from that list, then empties it. The list, the two totals and the sampling
 * thread id are shared between the caller's thread and the sampling thread, with the list object
 * serving as the lock.
 */
package com.privotix.unityplugin;

import android.os.Build;
import android.util.Log;

import com.privotix.unityplugin.cpu.CPURate;
import com.privotix.unityplugin.cpu.CPUTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CPUUsageChecker {

    private final static String TAG = "CPUUsageChecker";

    /**
     * Created on the first call to getInstance, and returned by every later call.
     */
    private static CPUUsageChecker mInstance;
    private boolean mDebug = false;
    private boolean mIsRunning = false;
    /**
     * Stays 0 until the first scheduled run of a session records its thread id; each start resets
     * it to 0.
     */
    private long mCheckThreadId = 0;
    private long mCheckProcessId = 0;
    private long mIntervalTimeMillis = 1000;//in milliseconds

    /**
     * Samples of the current session; null before the first start and after each stop, which is
     * why start either allocates or clears it.
     */
    private List<CPURate> mCPURates = null;
    /**
     * Running sums of each accepted sample's app and sys values, divided by the sample count in
     * stop to get the averages.
     */
    private float mCurrentProcessRateTotal = 0;
    private float mTotalRateTotal = 0;
    private ScheduledExecutorService scheduledExecutorService;

    private CPUUsageChecker() {
    }

    /**
     * The outer test skips locking once the instance exists, and the inner test inside the lock
     * stops two racing callers from each constructing one.
     */
    public static CPUUsageChecker getInstance() {
        if (mInstance == null) {
            synchronized (CPUUsageChecker.class) {
                if (mInstance == null) {
                    mInstance = new CPUUsageChecker();
                }
            }
        }
        return mInstance;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Does nothing while a session is running. Otherwise it records the process id, zeroes the
     * totals and thread id, and schedules a sample every interval, with the first one run
     * immediately. If scheduling throws, the running flag is cleared so that a later start can
     * retry.
     */
    public void start(final long checkIntervalTimeMillis) {

        if (mIsRunning) {
            if (mDebug) {
                Log.w(TAG, "start, threadId: " + mCheckThreadId
                        + ", processId: " + mCheckProcessId + ", is running...");
            }
            return;
        }

        mIsRunning = true;
        mIntervalTimeMillis = checkIntervalTimeMillis;
        // Zero or negative intervals fall back to 1000 ms, since scheduleAtFixedRate rejects a
        // non-positive period.
        if (mIntervalTimeMillis <= 0) {
            mIntervalTimeMillis = 1000;
        }
        mCheckProcessId = android.os.Process.myPid();
        mCurrentProcessRateTotal = 0;
        mTotalRateTotal = 0;
        mCheckThreadId = 0;
        // Each session gets a fresh one-thread executor, so its runs never overlap; stop shuts
        // this executor down.
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        try {
            if (mCPURates == null) {
                mCPURates = new ArrayList<>();
            } else {
                mCPURates.clear();
            }
            // A sample still running from an earlier session finds another list and adds nothing.
            final List<CPURate> sessionRates = mCPURates;
            scheduledExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Every throwable is caught here because an exception escaping a
                            // fixed-rate task cancels all of its later runs.
                            try {
                                if (mCheckThreadId == 0) {
                                    Thread currentThread = Thread.currentThread();
                                    mCheckThreadId = currentThread.getId();
                                }
                                // Android 8.0 (API 26) and later take the getCpuRateOPlus path.
                                final CPURate cpuRate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? //change in 8.0
                                        CPUTools.getCpuRateOPlus(mIntervalTimeMillis)
                                        : CPUTools.getCpuRate(mIntervalTimeMillis);
                                if (mCPURates != null) {
                                    synchronized (sessionRates) {
                                        if (mCPURates == sessionRates) {
                                            final float app = cpuRate.getApp();
                                            final float sys = cpuRate.getSys();
                                            // Both values must be non-negative and finite. The
                                            // upper bound rejects positive infinity, and NaN fails
                                            // every comparison. A sample with NaN or a negative
                                            // value is therefore dropped and changes neither the
                                            // totals nor the count.
                                            if (app >= 0 && app <= Float.MAX_VALUE
                                                    && sys >= 0 && sys <= Float.MAX_VALUE) {
                                                mCurrentProcessRateTotal += app;
                                                mTotalRateTotal += sys;
                                                mCPURates.add(cpuRate);
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                if (mDebug) {
                                    Log.e(TAG, "start, Exception: " + e.toString());
                                }
                            }
                        }
                    },
                    0, mIntervalTimeMillis, TimeUnit.MILLISECONDS);
            // The task runs asynchronously, so the thread id logged here may still be 0.
            if (mDebug) {
                Log.d(TAG, "start, threadId: " + mCheckThreadId
                        + ", processId: " + mCheckProcessId + ", check stoped");
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.e(TAG, "start, Exception: " + e.toString());
            }
            mIsRunning = false;
        }

    }

    /**
     * Returns null when no list exists, for example when start was never called or stop runs twice
     * in a row. Otherwise the map holds the keys put below, plus cpuNRateAVG, cpuNRateMax and
     * cpuNRateMin for each core N.
     */
    public Map<String, String> stop() {
        if (null != scheduledExecutorService) {
            try {
                // shutdown prevents further runs but does not wait for one already in progress;
                // the nulling at the end of this method handles that run.
                scheduledExecutorService.shutdown();
            } catch (Throwable t) {
                if (mDebug) {
                    Log.e(TAG, "stop, Throwable 1: " + t.toString());
                }
            }
        }

        mIsRunning = false;
        Map<String, String> summary = null;
        try {
            if (mCPURates != null) {
                // Holding the list's lock keeps a sample from being added while the count and
                // totals are read.
                synchronized (mCPURates) {
                    if (mCPURates != null) {
                        final int totalCount = mCPURates.size();
                        // With no accepted samples totalCount is 0, so both averages become NaN
                        // (float 0 divided by int 0) and appear as the string NaN in the map,
                        // while max, min and cpuCount stay 0.
                        final float currentProcessRateAVG = mCurrentProcessRateTotal / totalCount;
                        final float totalRateAVG = mTotalRateTotal / totalCount;

                        // The core count comes from the first sample's per-core list. It is 0 when
                        // there are no samples or that list is null, and then no per-core keys are
                        // produced.
                        int cpuCount = mCPURates.size() > 0 ? (mCPURates.get(0) != null ? (mCPURates.get(0).getCpus() != null ? mCPURates.get(0).getCpus().size() : 0) : 0) : 0;
                        // per cpu: [sum, max, min]
                        float[][] perCpuRates = cpuCount > 0 ? new float[cpuCount][3] : null;
                        // These are reported as plain sums of squared deviations from the
                        // averages. For example, app values 10, 20 and 30 give an average of 20
                        // and a reported value of 100 + 0 + 100 = 200.
                        float currentProcessRateVariance = 0;
                        float totalRateVariance = 0;
                        float totalRateMax = 0;
                        float totalRateMin = 0;
                        for (int i = 0; i < totalCount; i++) {
                            CPURate tempCPUUsageInfo = mCPURates.get(i);
                            if (null != tempCPUUsageInfo) {
                                currentProcessRateVariance += (tempCPUUsageInfo.getApp() - currentProcessRateAVG) * (tempCPUUsageInfo.getApp() - currentProcessRateAVG);
                                totalRateVariance += (tempCPUUsageInfo.getSys() - totalRateAVG) * (tempCPUUsageInfo.getSys() - totalRateAVG);

                                if (totalRateMax < tempCPUUsageInfo.getSys()) {
                                    totalRateMax = tempCPUUsageInfo.getSys();
                                }

                                // The i == 0 test seeds the minimum from the first sample, because
                                // starting from 0 would pin it at 0 for non-negative values. The
                                // per-core minimum below is seeded the same way. The maximum can
                                // start at 0 because accepted sys values are never negative.
                                if (i == 0 || totalRateMin > tempCPUUsageInfo.getSys()) {
                                    totalRateMin = tempCPUUsageInfo.getSys();
                                }


                                List<Float> cpus = tempCPUUsageInfo.getCpus();
                                if (cpus != null) {
                                    int currentCpuCount = cpus.size();
                                    // Samples whose core count differs from the first sample's are
                                    // left out of the per-core sums, maxima and minima, but they
                                    // still count in the divisor of the per-core averages.
                                    if (cpuCount == currentCpuCount) {
                                        if (perCpuRates != null) {
                                            for (int j = 0; j < cpuCount; j++) {
                                                float cpu = cpus.get(j);
                                                perCpuRates[j][0] += cpu;
                                                if (perCpuRates[j][1] < cpu) {
                                                    perCpuRates[j][1] = cpu;
                                                }
                                                if (i == 0 || perCpuRates[j][2] > cpu) {
                                                    perCpuRates[j][2] = cpu;
                                                }
                                            }
                                        }
                                    }
                                }

                            } else if (mDebug) {
                                Log.e(TAG, "stop, i: " + i + ", tempCPUUsageInfo is null");
                            }
                        }

                        if (mDebug) {
                            String logMessage = "stop, currentProcessRateAVG: " + currentProcessRateAVG
                                    + ", currentProcessRateVariance: " + currentProcessRateVariance
                                    + ", totalRateAVG: " + totalRateAVG
                                    + ", totalRateVariance: " + totalRateVariance
                                    + ", count: " + mCPURates.size();
                            Log.d(TAG, logMessage);
                        }

                        try {
                            summary = new HashMap<>();
                            summary.put("currentProcessRateAVG", String.valueOf(currentProcessRateAVG));
                            summary.put("currentProcessRateVariance", String.valueOf(currentProcessRateVariance));
                            summary.put("totalRateAVG", String.valueOf(totalRateAVG));
                            summary.put("totalRateVariance", String.valueOf(totalRateVariance));
                            summary.put("totalRateMax", String.valueOf(totalRateMax));
                            summary.put("totalRateMin", String.valueOf(totalRateMin));
                            summary.put("count", String.valueOf(mCPURates.size()));
                            summary.put("threadId", String.valueOf(mCheckThreadId));
                            summary.put("processId", String.valueOf(mCheckProcessId));
                            summary.put("cpuCount", String.valueOf(cpuCount));
                            for (int i = 0; i < cpuCount; i++) {
                                try {
                                    // The divisor is the total sample count. For example, a core
                                    // reading 5 and then 3 over two samples gives sum 8, average
                                    // 4, max 5 and min 3.
                                    summary.put("cpu" + i + "RateAVG", String.valueOf(perCpuRates[i][0] / totalCount));
                                    summary.put("cpu" + i + "RateMax", String.valueOf(perCpuRates[i][1]));
                                    summary.put("cpu" + i + "RateMin", String.valueOf(perCpuRates[i][2]));
                                } catch (Exception es) {
                                }
                            }
                        } catch (Throwable t) {
                            if (mDebug) {
                                Log.w(TAG, "stop, Throwable 2: " + t.toString());
                            }
                        }

                    }
                }
            }
        } catch (Throwable e) {
            if (mDebug) {
                Log.w(TAG, "stop, Throwable: " + e.toString());
            }
        }

        // Nulling the list, under its lock, makes a sample that finishes after shutdown skip
        // adding, because of the task's check.
        final List<CPURate> cpuRates = mCPURates;
        if (cpuRates != null) {
            synchronized (cpuRates) {
                cpuRates.clear();
                mCPURates = null;
                mCurrentProcessRateTotal = 0;
                mTotalRateTotal = 0;
            }
        }

        // Still null when the list was absent or the statistics threw before the map was created;
        // entries put before a later failure are kept.
        return summary;
    }

}
