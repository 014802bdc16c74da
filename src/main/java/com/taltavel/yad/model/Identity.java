/*
 * Plain fields for an event's user. Null fields are left out of the serialised JSON.
 */
package com.taltavel.yad.model;

/**
 * 用户信息: who the event is about.
 */
public class Identity {
    public String user_id;
    public String user_name;
    public String role_id;
    public String role_name;
    public String server_id;
    public Integer level;
}
