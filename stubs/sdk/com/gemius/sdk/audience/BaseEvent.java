// Stand-in for the Gemius audience SDK, which no registry serves: a measurement service that is not rebuilt here.
// It keeps the members that the app calls and sends nothing.
package com.gemius.sdk.audience;

public class BaseEvent {
    public enum EventType { FULL_PAGEVIEW, PARTIAL_PAGEVIEW }

    public void setEventType(EventType eventType) {
    }

    public void sendEvent() {
    }
}
