/*
 * The envelope that HttpHelper serialises as the request body: one set of app fields plus a list
 * of EventData items, which addData appends to. A single-event request and a bundle from the queue
 * file differ only in how many items data holds.
 */
package com.taltavel.yad.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The envelope of one upload: app fields shared by the EventData items in data.
 */
public class Event {
    public long timestamp;
    public Integer game_id;
    public String bizid;
    public Integer op_id;
    public String game_version;
    public String key;
    public int app_type;
    public String package_name;
    public Integer platform_id;
    public String debug;
    /**
     * data starts empty and stays mutable. EventCollectorCore reads data.size() to learn how many
     * queued items a bundle carried.
     */
    public List<EventData> data = new ArrayList<>();

    public Event(long timestamp, Integer game_id, String bizid, Integer op_id, String game_version,
                 String key, int app_type, String package_name, Integer platform_id, String debug) {
        this.timestamp = timestamp;
        this.game_id = game_id;
        this.bizid = bizid;
        this.op_id = op_id;
        this.game_version = game_version;
        this.key = key;
        this.app_type = app_type;
        this.package_name = package_name;
        this.platform_id = platform_id;
        this.debug = debug;
    }

    public void addData(EventData eventData) {
        data.add(eventData);
    }
}
