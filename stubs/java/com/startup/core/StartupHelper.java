// Stand-in for the start-up SDK class com.startup.core.StartupHelper (no published jar): there is no
// start-up work here, so switching it on (WelcomeActivity does once the first screen is chosen) does nothing.
package com.startup.core;

public class StartupHelper {

    public static void setEnabled(boolean enabled) {
    }
}
