/*
 * Flat holder for one device's fields, filled through a single positional constructor whose
 * parameters follow the field order. Gson serialises the field names as they stand, so the names
 * are the JSON keys of each event's device block, both in uploads and in the queue file. Renaming
 * a field therefore changes what the collector receives and how queued lines are read back.
 */
package com.taltavel.yad.model;

/**
 * The device block of an event. idfa and idfv are iOS identifiers, which Android never has.
 */
public class Device {
    public String idfa;
    public String idfv;
    public String imei;
    public String oaid;
    public String yzid;
    public String ua;
    public String android_id;
    public String device_name;
    public String device_type;
    public String factory;
    public String model;
    public String os_version;
    public String network_type;
    public String operator;
    public String operator_code;
    public String language;
    /**
     * width and height are primitive ints, so they are always serialised and appear as 0 when
     * unset. A null String field is left out of Gson's output.
     */
    public int width;
    public int height;
    public String cps_id;
    public String install_at;
    public String fingerprint_id;
    public String client_id;
    public String hw_enter_ag_time;
    public String hw_installed_finish_time;
    public String hw_start_download_time;
    public String hw_trackid;
    public String hw_referrer_ex;
    /**
     * gdt_cps_id and jrtt_cps_id are ints while kuaishou_cps_id is a String. Unset, the first two
     * serialise as 0, but the last one is omitted.
     */
    public int gdt_cps_id;
    public int jrtt_cps_id;
    public String kuaishou_cps_id;

    /**
     * Every argument is positional and many share the String type, so a swapped pair still
     * compiles. Callers must follow the field order exactly.
     */
    public Device(String idfa, String idfv, String imei, String oaid,
                  String yzid, String ua, String android_id, String device_name,
                  String device_type, String factory, String model, String os_version,
                  String network_type, String operator, String operator_code, String language,
                  int width, int height, String cps_id, String install_at,
                  String fingerprint_id, String client_id, String hw_enter_ag_time, String hw_installed_finish_time,
                  String hw_start_download_time, String hw_trackid, String hw_referrer_ex, int gdt_cps_id,
                  int jrtt_cps_id, String kuaishou_cps_id) {
        this.idfa = idfa;
        this.idfv = idfv;
        this.imei = imei;
        this.oaid = oaid;
        this.yzid = yzid;
        this.ua = ua;
        this.android_id = android_id;
        this.device_name = device_name;
        this.device_type = device_type;
        this.factory = factory;
        this.model = model;
        this.os_version = os_version;
        this.network_type = network_type;
        this.operator = operator;
        this.operator_code = operator_code;
        this.language = language;
        this.width = width;
        this.height = height;
        this.cps_id = cps_id;
        this.install_at = install_at;
        this.fingerprint_id = fingerprint_id;
        this.client_id = client_id;
        this.hw_enter_ag_time = hw_enter_ag_time;
        this.hw_installed_finish_time = hw_installed_finish_time;
        this.hw_start_download_time = hw_start_download_time;
        this.hw_trackid = hw_trackid;
        this.hw_referrer_ex = hw_referrer_ex;
        this.gdt_cps_id = gdt_cps_id;
        this.jrtt_cps_id = jrtt_cps_id;
        this.kuaishou_cps_id = kuaishou_cps_id;
    }
}
