// Stand-in for the Gemius audience SDK, which no registry serves: a measurement service that is not rebuilt here.
// It keeps the members that the app calls and sends nothing.
package com.gemius.sdk.stream;

import android.content.Context;

public class Player {
    public enum EventType { PLAY, STOP }

    public Player(String playerId, String hitCollectorHost, String scriptIdentifier, PlayerData data) {
    }

    public void setContext(Context context) {
    }

    public void newProgram(String programId, ProgramData data) {
    }

    public void programEvent(String programId, int offset, EventType type, Object eventData) {
    }
}
