/*
 * Checks that CollectManager activates a device once and that DeviceUtils reports reach the
 * server. A report sent while the collect host is down is kept in the "collectApi_params_cache"
 * list and resent once the collect thread is woken. Activation is remembered under
 * "collectApi_activate", so repeated init and activate calls send nothing more.
 */
package com.obratix.android.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obratix.android.TestSupport;
import com.obratix.android.helper.CacheSerializer;
import com.obratix.android.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class CollectManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static long count(final SdkServer server, final String action) {
        // Locks server.reports while streaming, because other threads append reports to it.
        synchronized (server.reports) {
            return server.reports.stream().filter(r -> action.equals(r.get("actionname"))).count();
        }
    }

    private static LinkedList cached(final Application app) {
        // Reads the serialized pending-report list. It can be null before any report has failed,
        // which is why the wait below checks for null.
        return (LinkedList) CacheSerializer.deserialize(CommonUtils.readValue(app, "collectApi_params_cache"));
    }

    @Test
    public void activatesOnceReportsAndResendsWhatFailed() throws Exception {
        final SdkServer server = TestSupport.server();
        CollectManager.init(null, app);
        TestSupport.waitFor(() -> "activate".equals(CommonUtils.readValue(app, "collectApi_activate")));
        // A second init and a direct activate() must not send another activate report.
        CollectManager.init(null, app);
        new DeviceUtils(app).activate();
        assertEquals(1, count(server, "activate"));

        new DeviceUtils(app, "42").report(0, "collect_user", 0);
        TestSupport.waitFor(() -> server.reports.stream().anyMatch(r -> "collect_user".equals(r.get("username"))));

        // Marking the collect host down makes reportError fail, so the report lands in the cache.
        server.downHosts.add("game-infoc.sdk.example");
        new DeviceUtils(app, "42").reportError(1, "late_user", -101);
        TestSupport.waitFor(() -> cached(app) != null && cached(app).size() == 1);
        server.downHosts.clear();
        assertEquals("late_user", ((Map) cached(app).get(0)).get("username"));

        // The private static collectThread is interrupted through reflection to wake it. It then
        // resends the cached report and empties the list.
        final Field thread = CollectManager.class.getDeclaredField("collectThread");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).interrupt();
        TestSupport.waitFor(() -> server.reports.stream().anyMatch(r -> "late_user".equals(r.get("username"))));
        assertEquals(0, cached(app).size());
    }
}
