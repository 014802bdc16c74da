/*
 * Holds one request's method, host, command, headers and query parameters. The fields are final
 * and are set once in the constructor, and only the method, host and command have getters.
 */
package com.taltavel.yad.request;

import java.util.Map;

/**
 * A request to one of the SDK's servers: method, host and command, with optional headers and
 * query parameters.
 */
public class Request {
    public enum Method { GET, POST }

    private final Method method;
    private final String host;
    private final String cmd;
    private final Map<String, String> headers;
    private final Map<String, String> queryParams;

    /**
     * Keeps the two maps as they are passed, without copying them, so later changes the caller
     * makes to them show through here. Null maps are accepted.
     */
    public Request(Method method, String host, String cmd, Map<String, String> headers, Map<String, String> queryParams) {
        this.method = method;
        this.host = host;
        this.cmd = cmd;
        this.headers = headers;
        this.queryParams = queryParams;
    }

    public Method getMethod() {
        return method;
    }

    public String getHost() {
        return host;
    }

    public String getCmd() {
        return cmd;
    }
}
