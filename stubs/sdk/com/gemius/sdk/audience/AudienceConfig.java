// Stand-in for the Gemius audience SDK, which no registry serves: a measurement service that is not rebuilt here.
// It keeps the members that the app calls and sends nothing.
package com.gemius.sdk.audience;

public class AudienceConfig {
    private static final AudienceConfig SINGLETON = new AudienceConfig();

    public static AudienceConfig getSingleton() {
        return SINGLETON;
    }

    public void setHitCollectorHost(String host) {
    }

    public void setScriptIdentifier(String identifier) {
    }
}
