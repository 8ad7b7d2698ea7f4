package com.privotix.unityplugin.cpu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples CPU usage over an interval from /proc: this process from /proc/self/stat, the system
 * and each core from /proc/stat. From Android 8.0 (API 26) apps can't read /proc/stat; there
 * the system figure comes from /proc/loadavg and each core's from its current over its maximum
 * frequency.
 */
public class CPUTools {
    /** Clock ticks per second of the /proc times (USER_HZ). */
    private static final float CLOCK_TICKS = 100f;

    /** Samples /proc/stat and /proc/self/stat intervalMillis apart. */
    public static CPURate getCpuRate(long intervalMillis) throws IOException, InterruptedException {
        long[][] before = readProcStat();
        long appBefore = readAppTicks();
        Thread.sleep(intervalMillis);
        long[][] after = readProcStat();
        long appAfter = readAppTicks();

        long total = after[0][0] - before[0][0];
        long idle = after[0][1] - before[0][1];
        float sys = total > 0 ? 100f * (total - idle) / total : 0;
        float app = total > 0 ? 100f * (appAfter - appBefore) / total : 0;
        List<Float> cpus = new ArrayList<Float>();
        for (int i = 1; i < after.length && i < before.length; i++) {
            long coreTotal = after[i][0] - before[i][0];
            long coreIdle = after[i][1] - before[i][1];
            cpus.add(coreTotal > 0 ? 100f * (coreTotal - coreIdle) / coreTotal : 0);
        }
        return new CPURate(app, sys, cpus);
    }

    /** For API 26 and above: uses /proc/stat only where it is still readable. */
    public static CPURate getCpuRateOPlus(long intervalMillis) throws IOException, InterruptedException {
        if (new File("/proc/stat").canRead()) {
            try {
                return getCpuRate(intervalMillis);
            } catch (IOException ignore) {
                // closed to apps: use what stays readable
            }
        }
        int cores = Runtime.getRuntime().availableProcessors();
        long appBefore = readAppTicks();
        long begin = System.nanoTime();
        Thread.sleep(intervalMillis);
        long appAfter = readAppTicks();
        float seconds = (System.nanoTime() - begin) / 1e9f;

        float app = 100f * (appAfter - appBefore) / (seconds * CLOCK_TICKS * cores);
        float sys = Math.min(100f, 100f * readLoadAverage() / cores);
        List<Float> cpus = new ArrayList<Float>();
        for (int i = 0; i < cores; i++) {
            String dir = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/";
            long cur = readLong(dir + "scaling_cur_freq");
            long max = readLong(dir + "cpuinfo_max_freq");
            cpus.add(max > 0 ? 100f * cur / max : 0);
        }
        return new CPURate(app, sys, cpus);
    }

    /** Per line "cpu", "cpu0", ...: {total ticks, idle ticks (idle + iowait)}. */
    private static long[][] readProcStat() throws IOException {
        List<long[]> rows = new ArrayList<long[]>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String line;
            while ((line = reader.readLine()) != null && line.startsWith("cpu")) {
                String[] f = line.trim().split("\\s+");
                long total = 0;
                for (int i = 1; i < f.length && i <= 8; i++) {
                    total += Long.parseLong(f[i]);
                }
                long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
                rows.add(new long[]{total, idle});
            }
        }
        if (rows.isEmpty()) {
            throw new IOException("/proc/stat has no cpu lines");
        }
        return rows.toArray(new long[0][]);
    }

    /** utime + stime of this process in ticks. */
    private static long readAppTicks() throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = reader.readLine();
            // fields after the command name, which is in parentheses and may hold spaces
            String[] f = line.substring(line.lastIndexOf(')') + 2).split(" ");
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        }
    }

    private static float readLoadAverage() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/loadavg"))) {
            return Float.parseFloat(reader.readLine().split(" ")[0]);
        } catch (Throwable e) {
            return 0;
        }
    }

    /** The number on the first line of a /proc or /sys file, 0 when unreadable. */
    public static long readLong(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return Long.parseLong(reader.readLine().trim());
        } catch (Throwable e) {
            return 0;
        }
    }
}
