/*
 * Holds an internal click's name and its x and y position.
 */
package com.taltavel.yad.model;

/**
 * 内部点击信息
 */
public class ClickInfo {
    public String click_event;
    public Integer click_pos_x;
    public Integer click_pos_y;
}
