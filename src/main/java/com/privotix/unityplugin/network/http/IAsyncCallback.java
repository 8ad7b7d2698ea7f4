package com.privotix.unityplugin.network.http;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The caller's side of an HttpWebRequest: the request body, where the response body goes, and
 * the result.
 */
public interface IAsyncCallback {
    /** The request body, or null for none. */
    InputStream getInputStream();

    /** Where the response body is written; contentLength is -1 when the server gives none. */
    OutputStream getOutputStream(int contentLength);

    void onResult(IWebResponse response);
}
