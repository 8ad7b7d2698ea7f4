/*
 * Builds one HttpURLConnection per begin call from the stored settings and runs it on a new
 * thread. On that thread the callback is asked first for the request body, then for a sink for the
 * response body, and is finally passed the result. Every Throwable is caught and turned into
 * status -1 with the exception text, so onResult is called on failure too. The connection is
 * disconnected in every case.
 */
package com.privotix.unityplugin.network.http;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request, run on a thread of its own. The write timeout only widens the read timeout:
 * the longer of the two bounds each wait for data.
 */
public class HttpWebRequest {
    private static final String TAG = "HttpWebRequest";

    private final String mUrl;
    private boolean mLoggable = false;
    private String mMethod = "GET";
    private int mConnectTimeoutMS = 0;
    private int mReadTimeoutMS = 0;
    private int mWriteTimeoutMS = 0;

    public HttpWebRequest(String url) {
        mUrl = url;
    }

    public void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    /**
     * A null or empty method keeps the previous one, so GET stays the default. Others are
     * upper-cased, so "post" becomes "POST". An unknown verb makes setRequestMethod throw, and the
     * request ends with status -1.
     */
    public void setMethod(String method) {
        if (method != null && !method.isEmpty()) {
            mMethod = method.toUpperCase();
        }
    }

    /**
     * Zero, the default, means the connection waits without limit. A negative value makes execute
     * end with status -1.
     */
    public void setConnectTimeoutMS(int timeoutMS) {
        mConnectTimeoutMS = timeoutMS;
    }

    public void setReadTimeoutMS(int timeoutMS) {
        mReadTimeoutMS = timeoutMS;
    }

    public void setWriteTimeoutMS(int timeoutMS) {
        mWriteTimeoutMS = timeoutMS;
    }

    /**
     * All three callback methods run on the new thread, not on the caller's thread, so onResult
     * has to pass its result on to any other thread that needs it.
     */
    public void begin(final IAsyncCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onResult(execute(callback));
            }
        }, TAG);
        thread.start();
    }

    private Response execute(IAsyncCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod);
            connection.setConnectTimeout(mConnectTimeoutMS);
            // the body is written within the read timeout or the write timeout, whichever is longer
            connection.setReadTimeout(Math.max(mReadTimeoutMS, mWriteTimeoutMS));
            InputStream body = callback.getInputStream();
            // Output is enabled only when there is a body. The body is read to its end but left
            // open for the caller to close.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    copy(body, out);
                }
            }
            int code = connection.getResponseCode();
            // For status 400 and above, the answer body comes from the error stream, which can be
            // null, so a 404 page still reaches the caller's sink.
            InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
            // The sink is requested even when there is nothing to read. Its length hint is -1 when
            // the server gives none, and the sink is flushed but never closed here.
            OutputStream out = callback.getOutputStream(connection.getContentLength());
            if (in != null) {
                try (InputStream response = in) {
                    if (out != null) {
                        copy(response, out);
                    }
                }
            }
            if (mLoggable) {
                Log.d(TAG, mMethod + " " + mUrl + ": " + code);
            }
            return new Response(code, "");
        } catch (Throwable e) {
            if (mLoggable) {
                Log.e(TAG, mMethod + " " + mUrl + ", Throwable: " + e.toString());
            }
            return new Response(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    private static class Response implements IWebResponse {
        private final int mStatusCode;
        private final String mError;

        Response(int statusCode, String error) {
            mStatusCode = statusCode;
            mError = error;
        }

        @Override
        public String toString() {
            return "status: " + mStatusCode + (mError.isEmpty() ? "" : ", error: " + mError);
        }
    }
}
