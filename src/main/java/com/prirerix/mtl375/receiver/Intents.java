/*
 * Action and extra keys that connect the connectivity broadcast's sender to its receivers.
 */
package com.prirerix.mtl375.receiver;

public class Intents {
    public static final String ACTION_WIFI_STATE_CHANGE = "com.prirerix.mtl375.action.ACTION_WIFI_STATE_CHANGE";
    public static final String EXTRA_WIFI_STATE = "com.prirerix.mtl375.action.wifi.state";
}
