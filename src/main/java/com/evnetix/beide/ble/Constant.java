/*
 * Declares four shared string key constants: password, time interval, logon flag and language.
 */
package com.evnetix.beide.ble;

public interface Constant {
    String PASSWORD = "password";
    String TIME_INTERVAL = "TimeInterval";
    String IS_LOGON = "isLogOn";
    String LANGUAGE = "Language";
}
