// Stand-in for YAD's collector and device-check servers, which can't be had here: a small HTTP
// server on 127.0.0.1 that tests and the example start and point RequestBuilder.EVENTCOLLECTOR_HOST
// and RequestBuilder.NEW_DEVICE_CHECK_URL_HOST at.
package com.taltavel.yad.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectorServer {
    public static final String EVENT_PATH = "v2/upload_event";
    public static final String DEVICE_CHECK_PATH = "api/device/check";

    private final HttpServer server;
    private final List<JsonObject> uploads = new ArrayList<>();
    private final Set<String> knownDevices = new HashSet<>();
    private int deviceChecks = 0;

    /**
     * Starts the server on a free port of 127.0.0.1.
     */
    public CollectorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + EVENT_PATH, exchange -> {
            JsonObject upload = readJson(exchange);
            synchronized (uploads) {
                uploads.add(upload);
                uploads.notifyAll();
            }
            reply(exchange, "{\"code\":0}");
        });
        server.createContext("/" + DEVICE_CHECK_PATH, exchange -> {
            JsonObject check = readJson(exchange);
            String device = check.get("game_id") + "/" + check.get("fingerprint_id");
            boolean isNew;
            synchronized (knownDevices) {
                deviceChecks++;
                isNew = knownDevices.add(device);
            }
            reply(exchange, "{\"code\":0,\"data\":{\"res\":" + isNew + "}}");
        });
        server.start();
    }

    /**
     * The collector's host, as RequestBuilder.EVENTCOLLECTOR_HOST takes it.
     */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The device check's URL, as RequestBuilder.NEW_DEVICE_CHECK_URL_HOST takes it.
     */
    public String deviceCheckUrl() {
        return host() + DEVICE_CHECK_PATH;
    }

    /**
     * The uploads received so far, each an Event with its data list.
     */
    public List<JsonObject> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /**
     * Waits up to timeoutMillis for at least count uploads; returns those received.
     */
    public List<JsonObject> awaitUploads(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (uploads) {
            while (uploads.size() < count && System.currentTimeMillis() < end) {
                uploads.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(uploads);
        }
    }

    /**
     * How many device checks the server has answered.
     */
    public int deviceChecks() {
        synchronized (knownDevices) {
            return deviceChecks;
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
