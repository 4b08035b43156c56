// Stand-in for Google Analytics (play-services-analytics-impl, which no registry serves): a tracking service
// that is not rebuilt here. It keeps the members that the app calls and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
