/*
 * Shared test helpers: one lazily started local server for the whole JVM, a polling wait that
 * keeps the main looper running, and an opener that launches the login screen with the extras a
 * game supplies.
 */
package com.obratix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.helper.ResultCache;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sdkserver.SdkServer;

/** Starts the stand-in server once, with the JVM proxy pointed at it, and opens the login screen. */
public final class TestSupport {

    private static SdkServer server;

    public static synchronized SdkServer server() throws IOException {
        if (server == null) {
            server = SdkServer.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and idles the main looper each time, so posted UI work keeps running
        // while background threads finish.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more here, so one that becomes true right at the deadline
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the screen as a game does: "login" or "register", with a lock for the result. */
    public static ActivityController<Login_RegActivity> open(final String mode, final int pid) throws IOException {
        // Starts the server and sets the proxy before the activity sends any request.
        server();
        // The pid is registered in locks before the screen is built, with the pid itself as the
        // value.
        ResultCache.locks.put(pid, pid);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login_RegActivity.class)
                .putExtra("intent", mode).putExtra("CallingPid", pid).putExtra("appId", "1001").putExtra("channel", "1")
                .putExtra("serverId", "1").putExtra("merchantId", "1").putExtra("key", "test-key").putExtra("appKey", "app-key");
        return Robolectric.buildActivity(Login_RegActivity.class, intent).setup();
    }
}
