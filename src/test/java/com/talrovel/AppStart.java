/*
 * Runs the app once for a person to look at: the backend server starts when the class loads, then
 * the launcher activity is started, and the backend host and the screen it reaches are printed.
 */
package com.talrovel;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not a test: its name keeps it out of the test run): starts the backend
 * stand-in on loopback, launches the launcher activity under Robolectric and prints the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static {
        AppRun.server(Integer.getInteger("stubs.port", 0));
    }

    @Test
    public void start() {
        Activity screen = AppRun.launch();
        System.out.println("Backend stand-in: " + System.getProperty("talrovel.api.host"));
        System.out.println(AppRun.screen(screen));
    }
}
