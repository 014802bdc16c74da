/*
 * A Request that carries an Event as its body. The private constructor leaves buildFormed as the
 * only way to create one, and HttpHelper serialises whatever getBody returns. EventCollectorCore
 * also maps a bundle back to its queued items through getBody().data.size(), so the body's item
 * list must stay unchanged from building to sending.
 */
package com.taltavel.yad.request;

import com.taltavel.yad.model.Event;

import java.util.Map;

/**
 * A request whose JSON body is an Event.
 */
public class EventFormedRequest extends Request {
    private final Event body;

    private EventFormedRequest(Method method, String host, String cmd, Map<String, String> headers,
                               Map<String, String> queryParams, Event body) {
        super(method, host, cmd, headers, queryParams);
        this.body = body;
    }

    public static EventFormedRequest buildFormed(Method method, String host, String cmd, Map<String, String> headers,
                                                 Map<String, String> queryParams, Event body) {
        return new EventFormedRequest(method, host, cmd, headers, queryParams, body);
    }

    public Event getBody() {
        return body;
    }
}
