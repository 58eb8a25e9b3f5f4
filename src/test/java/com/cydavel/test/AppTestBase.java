package com.cydavel.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydavel.ccreading.reader.data.ApiConfig;

import org.junit.Before;
import org.junit.runner.RunWith;

import java.util.concurrent.Callable;

import standin.server.StandInServer;

/**
 * Base of the app's tests: one stand-in server for the whole test JVM, ApiConfig pointed at it,
 * and a wait that lets the main looper run while the app's background threads talk to the server.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;

    @Before
    public void pointAtServer() throws Exception {
        synchronized (AppTestBase.class) {
            if (server == null) {
                server = StandInServer.start(0);
            }
        }
        ApiConfig.setServer(server.url());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the main looper and background work run for the given time. */
    protected static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
