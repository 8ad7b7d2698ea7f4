package com.privotix.unityplugin.network.http;

/**
 * How an HttpWebRequest ended; toString tells the HTTP status (-1 when no answer came) and what
 * went wrong.
 */
public interface IWebResponse {
}
