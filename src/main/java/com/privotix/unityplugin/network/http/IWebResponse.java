package com.privotix.unityplugin.network.http;

/**
 * How an HttpWebRequest ended.
 */
public interface IWebResponse {
    /** The HTTP status, -1 when no answer came. */
    int getStatusCode();

    /** "" on an answer, else what went wrong. */
    String getError();
}
