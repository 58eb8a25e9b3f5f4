// Stand-in for the start-up SDK class com.startup.core.StartupHelper (no published jar): records
// whether the SDK's start-up work is switched on. WelcomeActivity switches it on once the first
// screen is chosen.
package com.startup.core;

public class StartupHelper {
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        StartupHelper.enabled = enabled;
    }
}
