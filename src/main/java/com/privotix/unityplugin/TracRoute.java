/*
 * Traces the route to a host on a background thread by running the system ping once per TTL, from
 * 1 up to count, and reading each run's output for the replying address and round-trip time. The
 * finished text goes to Unity unless StopTrac has set mStopped first. mStopped, mThread and
 * mProcess are shared between the caller's thread and the trace thread.
 */
package com.privotix.unityplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the route to a host with ping and a growing TTL, one hop a line, and hands the result
 * to the game's UnityMessageObj object (OnTraceRtFinished).
 */
public class TracRoute {
    private static final String TAG = "TracRoute";
    /**
     * Matches both "From" and "from", so a router's time-exceeded line and the target's own reply
     * line each yield an address.
     */
    private static final Pattern FROM = Pattern.compile("[Ff]rom ([0-9a-fA-F.:]*[0-9a-fA-F])");
    private static final Pattern TIME = Pattern.compile("time[=<]([0-9.]+) ?ms");

    public String UnityMessageObj = "";

    private volatile boolean mStopped = false;
    private Thread mThread = null;
    private Process mProcess = null;

    /** count is the largest TTL tried. */
    public void StartTrac(final String host, final int count) {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = trace(host, count);
                if (!mStopped) {
                    UnityPlayer.UnitySendMessage(UnityMessageObj, "OnTraceRtFinished", result);
                }
            }
        }, TAG);
        mThread.start();
    }

    /** Stops the trace; with force the running ping is killed at once. */
    public void StopTrac(boolean force) {
        // Interrupting makes a blocked waitFor throw, which is logged as that hop's error, and the
        // loop then sees mStopped and ends. Without force the running ping finishes first.
        mStopped = true;
        if (mThread != null) {
            mThread.interrupt();
        }
        Process process = mProcess;
        if (force && process != null) {
            process.destroy();
        }
    }

    private String trace(String host, int count) {
        StringBuilder sb = new StringBuilder();
        String target;
        try {
            target = InetAddress.getByName(host).getHostAddress();
        } catch (Throwable e) {
            // A host that can't be resolved yields this one-line text, which is still sent to the
            // game.
            return "error: " + e.toString();
        }
        sb.append("traceroute ").append(host).append(" (").append(target).append(")\n");
        for (int ttl = 1; ttl <= count && !mStopped; ttl++) {
            String hop = "*";
            String time = "";
            try {
                // -t sets this run's TTL and -c 1 sends a single probe. Error output is merged
                // into the same stream so it is read here too.
                mProcess = new ProcessBuilder("ping", "-n", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), target)
                        .redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher from = FROM.matcher(line);
                    Matcher ms = TIME.matcher(line);
                    // The first address seen is kept, while time keeps the last match.
                    if (from.find() && hop.equals("*")) {
                        hop = from.group(1);
                    }
                    if (ms.find()) {
                        time = ms.group(1) + " ms";
                    }
                }
                mProcess.waitFor();
            } catch (Throwable e) {
                Log.w(TAG, "trace, ttl: " + ttl + ", Throwable: " + e.toString());
                hop = "* (" + e.getMessage() + ")";
            }
            sb.append(ttl).append("  ").append(hop).append(time.isEmpty() ? "" : "  " + time).append("\n");
            if (hop.equals(target)) {
                break;
            }
        }
        return sb.toString();
    }
}
