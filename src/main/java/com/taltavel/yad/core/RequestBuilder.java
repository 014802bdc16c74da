/*
 * Turns EventData records into upload requests. initUrl picks a channel once, and that choice sets
 * both the collector host and the matching device-check URL in static fields. The
 * buildEventCollect overloads wrap records in Event envelopes taken from the EventBuilder
 * singleton and pass them to EventFormedRequest as POSTs to the collector's upload path.
 * EventBuilder must be initialized before any request is built.
 */
package com.taltavel.yad.core;

import android.text.TextUtils;

import com.taltavel.yad.model.Event;
import com.taltavel.yad.model.EventData;
import com.taltavel.yad.request.EventFormedRequest;
import com.taltavel.yad.request.Request;

import java.util.ArrayList;
import java.util.List;

public class RequestBuilder {
    private static final String TAG = "RequestBuilder";

    /**
     * Every collect request uses POST.
     */
    public static final Request.Method EVENTCOLLECTOR_METHOD = Request.Method.POST;

    public static final String EVENTCOLLECTOR_CX = "https://events-four.example/";

    public static final String EVENTCOLLECTOR_AIMUYI = "https://events-one.example/";

    public static final String EVENTCOLLECTOR_PLY = "https://events-five.example/";

    public static final String EVENTCOLLECTOR_ELVANO = "https://events-default.example/";

    public static final String EVENTCOLLECTOR_YQX = "https://events-three.example/";

    public static final String EVENTCOLLECTOR_DUSHANG = "https://events-two.example/";

    public static final String EVENTCOLLECTOR_QZ = "https://events-six.example/";

    public static final String EVENTCOLLECTOR_LYL = "https://events-seven.example/";

    /**
     * A mutable default that initUrl overwrites. Requests built before initUrl go to this default
     * collector.
     */
    public static String EVENTCOLLECTOR_HOST = EVENTCOLLECTOR_ELVANO;

    public static final String EVENTCOLLECTOR_CMD = "v2/upload_event";

    public static final String NEW_DEVICE_CHECK_URL_CX = "https://devices-four.example/api/device/check";

    public static final String NEW_DEVICE_CHECK_URL_AI_MU_YI = "https://devices-one.example/api/device/check";

    public static final String NEW_DEVICE_CHECK_URL_PLY = "https://devices-five.example/api/device/check";

    public static final String NEW_DEVICE_CHECK_URL_YOU_ZU = "https://devices-default.example/api/device/check";

    public static final String NEW_DEVICE_CHECK_URL_YQX = "https://devices-three.example/api/device/check";

    public static final String NEW_DEVICE_CHECK_URL_DU_SHANG = "https://devices-two.example/api/device/check";

    public static final String NEW_DEVICE_CHECK_URL_QZ = "https://devices-six.example/api/device/check";

    public static final String NEW_DEVICE_CHECK_URL_LYL = "https://devices-seven.example/api/device/check";

    /**
     * Changed together with EVENTCOLLECTOR_HOST, so both always belong to the same channel.
     */
    public static String NEW_DEVICE_CHECK_URL_HOST = NEW_DEVICE_CHECK_URL_YOU_ZU;


    public static String getNewDeviceCheckUrlHost() {
        return NEW_DEVICE_CHECK_URL_HOST;
    }


    public static void initUrl(String cid) {

        // Only the exact strings "1" through "7" select a channel pair. Null, empty or any other
        // value, such as "8" or " 1", resets both hosts to the default pair.
        if (!TextUtils.isEmpty(cid) && cid.equals("1")) {
            EVENTCOLLECTOR_HOST = EVENTCOLLECTOR_AIMUYI;
            NEW_DEVICE_CHECK_URL_HOST = NEW_DEVICE_CHECK_URL_AI_MU_YI;
        } else if (!TextUtils.isEmpty(cid) && cid.equals("2")) {
            EVENTCOLLECTOR_HOST = EVENTCOLLECTOR_DUSHANG;
            NEW_DEVICE_CHECK_URL_HOST = NEW_DEVICE_CHECK_URL_DU_SHANG;
        } else if (!TextUtils.isEmpty(cid) && cid.equals("3")) {
            EVENTCOLLECTOR_HOST = EVENTCOLLECTOR_YQX;
            NEW_DEVICE_CHECK_URL_HOST = NEW_DEVICE_CHECK_URL_YQX;
        } else if (!TextUtils.isEmpty(cid) && cid.equals("4")) {
            EVENTCOLLECTOR_HOST = EVENTCOLLECTOR_CX;
            NEW_DEVICE_CHECK_URL_HOST = NEW_DEVICE_CHECK_URL_CX;
        } else if (!TextUtils.isEmpty(cid) && cid.equals("5")) {
            EVENTCOLLECTOR_HOST = EVENTCOLLECTOR_PLY;
            NEW_DEVICE_CHECK_URL_HOST = NEW_DEVICE_CHECK_URL_PLY;
        } else if (!TextUtils.isEmpty(cid) && cid.equals("6")) {
            EVENTCOLLECTOR_HOST = EVENTCOLLECTOR_QZ;
            NEW_DEVICE_CHECK_URL_HOST = NEW_DEVICE_CHECK_URL_QZ;
        } else if (!TextUtils.isEmpty(cid) && cid.equals("7")) {
            EVENTCOLLECTOR_HOST = EVENTCOLLECTOR_LYL;
            NEW_DEVICE_CHECK_URL_HOST = NEW_DEVICE_CHECK_URL_LYL;
        } else {
            EVENTCOLLECTOR_HOST = EVENTCOLLECTOR_ELVANO;
            NEW_DEVICE_CHECK_URL_HOST = NEW_DEVICE_CHECK_URL_YOU_ZU;

        }
    }



    public static EventFormedRequest buildEventCollect(EventData evdata) {
        // One envelope holding a single record. The host is read at call time, so a later initUrl
        // affects only requests built after it.
        Event event = EventBuilder.getInstance().buildEvent();
        event.addData(evdata);
        return EventFormedRequest.buildFormed(EVENTCOLLECTOR_METHOD, EVENTCOLLECTOR_HOST, EVENTCOLLECTOR_CMD, null, null, event);
    }

    public static List<EventFormedRequest> buildEventCollect(List<EventData> data) {
        List<EventFormedRequest> reqList = new ArrayList<>();
        // Counts full envelopes, then adds one more for any remainder. For example, 12 records
        // with a size of 5 give 12/5 = 2, plus 1 for the 2 left over, which makes 3 requests
        // holding 5, 5 and 2 records. An empty list yields an empty result.
        int count = data.size() / Config.MAX_BUNDLE_DATA_SIZE;
        count += data.size() % Config.MAX_BUNDLE_DATA_SIZE != 0 ? 1 : 0;
        for (int i = 0; i < count; ++i) {
            // Each envelope gets its own timestamp from buildEvent.
            Event event = EventBuilder.getInstance().buildEvent();
            for (int j = 0; j < Config.MAX_BUNDLE_DATA_SIZE; ++j) {
                // Stops filling the last, partial envelope once the index reaches the end. With 12
                // records, i=2 and j=2 give index 12, which equals the size, so the loop breaks.
                if (Config.MAX_BUNDLE_DATA_SIZE * i + j < data.size())
                    event.addData(data.get(Config.MAX_BUNDLE_DATA_SIZE * i + j));
                else
                    break;
            }
            reqList.add(EventFormedRequest.buildFormed(EVENTCOLLECTOR_METHOD, EVENTCOLLECTOR_HOST, EVENTCOLLECTOR_CMD, null, null, event));
        }

        return reqList;
    }
}
