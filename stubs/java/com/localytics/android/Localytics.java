// Stand-in for the Localytics Android SDK class com.localytics.android.Localytics (tagEvent, tagScreen,
// onNewIntent, setCustomerId, setCustomerEmail). Nothing is sent anywhere: each call is recorded in
// the static fields below, which tests may read and clear.
package com.localytics.android;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    /** Names of the tagged events, oldest first. */
    public static final List<String> taggedEvents = Collections.synchronizedList(new ArrayList<String>());
    /** Attributes of the tagged events, in the same order as taggedEvents. */
    public static final List<Map<String, String>> taggedEventAttributes =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Names of the tagged screens, oldest first. */
    public static final List<String> taggedScreens = Collections.synchronizedList(new ArrayList<String>());
    public static volatile Intent lastNewIntent;
    public static volatile String customerId;
    public static volatile String customerEmail;

    private Localytics() {
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        synchronized (taggedEvents) {
            taggedEvents.add(event);
            taggedEventAttributes.add(attributes == null ? null : new HashMap<>(attributes));
        }
    }

    public static void tagScreen(String screen) {
        taggedScreens.add(screen);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        lastNewIntent = intent;
    }

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static void setCustomerEmail(String email) {
        customerEmail = email;
    }

    /** Forgets everything recorded (for tests; Robolectric keeps statics between tests). */
    public static void clear() {
        synchronized (taggedEvents) {
            taggedEvents.clear();
            taggedEventAttributes.clear();
        }
        taggedScreens.clear();
        lastNewIntent = null;
        customerId = null;
        customerEmail = null;
    }
}
