/*
 * Holds an ad's id, times and finished flag. Null boxed fields are omitted from the JSON.
 */
package com.taltavel.yad.model;

/**
 * 第三方平台广告信息
 */
public class ThirdpartyAd {
    public String thirdparty_ad_id;
    public Long ad_show_time;
    public Long ad_view_time;
    public Integer is_finished;
}
