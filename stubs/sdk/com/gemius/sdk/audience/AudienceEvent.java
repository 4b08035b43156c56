// Stand-in for the Gemius audience SDK, which no registry serves: a measurement service that is not rebuilt here.
// It keeps the members that the app calls and sends nothing.
package com.gemius.sdk.audience;

import android.content.Context;

public class AudienceEvent extends BaseEvent {
    public AudienceEvent(Context context) {
    }
}
