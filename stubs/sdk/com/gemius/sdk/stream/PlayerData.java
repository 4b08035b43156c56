// Stand-in for the Gemius audience SDK, which no registry serves: a measurement service that is not rebuilt here.
// It keeps the members that the app calls and sends nothing.
package com.gemius.sdk.stream;

public class PlayerData {
}
