/*
 * Carries an optional last-login time for exit events, null until set.
 */
package com.taltavel.yad.model;

/**
 * 退出事件的自定义信息。last_login is filled by EventBuilder.buildExit.
 */
public class ExitCustom {
    public Long last_login;

    public ExitCustom() {
    }
}
