/*
 * Serialises a request's Event with Gson, writes it as the body of an HttpURLConnection to host
 * plus cmd, and reduces the outcome to a boolean. EventCollectorCore uses that boolean to decide
 * whether to requeue. Any IOException, a timeout included, counts the same as a non-200 reply.
 */
package com.taltavel.yad.core;

import android.util.Log;

import com.google.gson.Gson;
import com.taltavel.yad.request.EventFormedRequest;
import com.taltavel.yad.util.DebugUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a request's Event as JSON to its host + cmd.
 */
public class HttpHelper {
    private static final String TAG = "HttpHelper";

    /**
     * Logs each request and the collector's reply.
     */
    public static boolean DEBUG = false;

    private static final Gson gson = new Gson();

    /**
     * Tells whether the collector took the request (HTTP 200).
     */
    public static boolean send(EventFormedRequest request) {
        // host and cmd are joined as they stand, with nothing added between them.
        String url = request.getHost() + request.getCmd();
        String body = gson.toJson(request.getBody());
        DebugUtils.println("request " + request.getMethod() + " " + url + ": " + body);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.getMethod().name());
            // Connect and read may each wait up to 5000 ms before failing with an IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // setDoOutput allows a body to be sent. The body is written before getResponseCode,
            // which then completes the exchange.
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (DEBUG) {
                // For non-200 codes the body comes on the error stream, which can be null, and
                // readReply turns null into "".
                DebugUtils.println("reply " + code + ": " + readReply(code == 200 ? connection.getInputStream() : connection.getErrorStream()));
            }
            return code == 200;
        } catch (IOException e) {
            Log.w(TAG, "send to " + url + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                // disconnect runs on every path, failures included.
                connection.disconnect();
            }
        }
    }

    private static String readReply(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        StringBuilder reply = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                reply.append(line);
            }
        }
        return reply.toString();
    }
}
