/*
 * One event item. The constructor fixes its identifying fields, and the setters fill the optional
 * blocks, which stay null and are left out of the JSON unless set. Gson reads the fields directly,
 * so only the field names reach the JSON.
 */
package com.taltavel.yad.model;

/**
 * One event: its name, time in seconds, and the blocks EventBuilder fills.
 */
public class EventData {
    public String uuid;
    public String event_id;
    public long timestamp;
    public String ip;
    public Device device;
    public Identity identity;
    /**
     * pr and ulink_info are typed Object, so Gson writes whatever runtime type is passed. Read
     * back from the queue file, they come back as Gson's generic maps, lists and primitives, not
     * the original classes.
     */
    public Object pr;
    public Operate operate;
    public Pay pay;
    public ThirdpartyAd thirdparty_ad;
    public ClickInfo click_info;
    public Object ulink_info;

    public EventData(String uuid, String event_id, long timestamp, String ip) {
        this.uuid = uuid;
        this.event_id = event_id;
        this.timestamp = timestamp;
        this.ip = ip;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public void setPr(Object pr) {
        this.pr = pr;
    }

    public void setOperate(Operate operate) {
        this.operate = operate;
    }

    public void setPay(Pay pay) {
        this.pay = pay;
    }

    public void setThirdpartyAd(ThirdpartyAd thirdparty_ad) {
        this.thirdparty_ad = thirdparty_ad;
    }

    public void setClickInfo(ClickInfo click_info) {
        this.click_info = click_info;
    }

    /**
     * The setter's name differs from the field, but the serialised key is ulink_info.
     */
    public void setUnlinkInfo(Object ulink_info) {
        this.ulink_info = ulink_info;
    }
}
