package com.privotix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's version server: an HTTP server on 127.0.0.1 that answers a request
 * with "channel" and "zoneid" query parameters by the client versions released for that channel
 * and zone, as {"Code":0,"ClientVersion":"a.b.c.d.e;..."}, or {"Code":1} when it has none.
 */
public class VersionServer implements AutoCloseable {
    private final HttpServer mServer;
    private final Map<String, String> mVersions = new HashMap<String, String>();

    public VersionServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The address to give the client, e.g. http://127.0.0.1:PORT/version */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/version";
    }

    /** Releases versions (five dot-separated parts each) for a channel and zone. */
    public synchronized void setVersions(String channel, String zoneId, String... versions) {
        mVersions.put(channel + "&" + zoneId, String.join(";", versions));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String versions;
        synchronized (this) {
            versions = mVersions.get(query.get("channel") + "&" + query.get("zoneid"));
        }
        String body = (versions == null) ? "{\"Code\":1}"
                : "{\"Code\":0,\"ClientVersion\":\"" + versions + "\"}";
        System.out.println("[version server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
