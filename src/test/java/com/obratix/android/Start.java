/*
 * Runs an end-to-end flow under Robolectric. It boots the game activity, registers an account
 * through the login screen and answers the captcha from the local server's records. It then waits
 * for the login result in ResultCache, drives a store purchase that is cancelled, and fires a
 * local notification. At the end it prints what Unity and the notification manager received. The
 * steps run in order, each waiting on the main looper for the effects of the one before.
 */
package com.obratix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obratix.android.activity.Login_RegActivity;
import com.obratix.android.api.CollectManager;
import com.obratix.android.helper.ResultCache;
import com.obratix.android.model.AppConfig;
import com.obratix.android.utils.CommonUtils;
import com.unity3d.player.UnityPlayer;

import jp.co.se.android.recipe.chapter17.util.IabHelper;
import jp.welnoren.Fgo.player.AndroidPlugin;
import jp.welnoren.unityplugin.charge.ChargeServicePlugin;
import jp.welnoren.unityplugin.notification.LocalNotificationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

/**
 * The start: plays the host and the game. Run it with
 * mvn -q test -Dtest=Start -Dstart.user=NAME -Dstart.password=PASSWORD
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Fills an EditText found by ID; a view of any other type throws ClassCastException.
     */
    private static void type(final Activity screen, final int id, final String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void run() throws Exception {
        // These defaults apply when no -D values are given.
        final String user = System.getProperty("start.user", "player01");
        final String password = System.getProperty("start.password", "secret123");
        // The first call also points the JVM proxy at this server, so the SDK's HTTP requests
        // reach it.
        final SdkServer server = TestSupport.server();
        System.out.println("stand-in server on 127.0.0.1:" + server.port());

        // setup runs create, start and resume, so AndroidPlugin's static activity fields are set
        // before any plugin call below.
        final AndroidPlugin game = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
        AppConfig.init(game, "1001", "app-key", "android", "1", "obratix", "official", false, "");
        CollectManager.init(null, game.getApplicationContext());

        // This one number is used as the ResultCache lock key, the CallingPid extra and the result
        // lookup key.
        final int pid = 4242;
        final Login_RegActivity screen = TestSupport.open("register", pid).get();
        type(screen, R.id.reg_username, user);
        type(screen, R.id.reg_password, password);
        screen.findViewById(R.id.reg_button).performClick();
        // If the captcha panel is not visible, registration stopped earlier, for example in input
        // checks; the latest toast gives the reason and the test ends without failing.
        if (screen.findViewById(R.id.captcha_panel).getVisibility() != View.VISIBLE) {
            System.out.println("refused: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // The server stores each captcha answer under the device ID, which stays the same within
        // the install.
        final String deviceId = CommonUtils.getDeviceId(screen);
        // waitFor keeps idling the main looper, so callbacks from background requests run while
        // polling.
        TestSupport.waitFor(() -> server.captchas.containsKey(deviceId));
        type(screen, R.id.captcha_input, server.captchas.get(deviceId));
        screen.findViewById(R.id.captcha_confirm_button).performClick();
        // Any one of four outcomes ends the wait: a cached result, the result panel, the
        // activation panel or a toast. If none appears within ten seconds, the assertion fails.
        TestSupport.waitFor(() -> ResultCache.cache.containsKey(pid) || screen.findViewById(R.id.result_panel).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.activate_panel).getVisibility() == View.VISIBLE || ShadowToast.shownToastCount() > 0);
        if (screen.findViewById(R.id.result_panel).getVisibility() == View.VISIBLE) {
            System.out.println("coupon: " + ((TextView) screen.findViewById(R.id.coupon_title)).getText() + " "
                    + ((TextView) screen.findViewById(R.id.coupon_amount)).getText());
            // next_button is pressed only after the coupon is read, since it leaves the result
            // panel.
            screen.findViewById(R.id.next_button).performClick();
        }
        System.out.println(ResultCache.cache.containsKey(pid) ? "game received: " + ResultCache.cache.get(pid)
                : "not logged in: " + ShadowToast.getTextOfLatestToast());

        IabHelper.openStore("gem100", "gem500");
        // Product IDs go in as one comma-separated string, and the next line polls until the
        // product query is no longer busy.
        ChargeServicePlugin.InitializeProduct("public-key", "gem100,gem500,gem999");
        TestSupport.waitFor(() -> !ChargeServicePlugin.IsBusyInitializeProduct());
        System.out.println("products: " + ChargeServicePlugin.GetProductList());
        ChargeServicePlugin.PaymentProduct("gem100", "order-1");
        // Delivers a cancelled result to the game activity, whose onActivityResult offers it to
        // ChargeServicePlugin; the wait ends once some message has been sent to Unity.
        shadowOf(game).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> !UnityPlayer.sent.isEmpty());

        LocalNotificationPlugin.SetLocalNotification("体力已回满", 60, 7);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is fired at once instead of waiting for its time, and idling
        // the looper lets the resulting notification be posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        for (final String[] message : UnityPlayer.sent) {
            System.out.println("Unity got: " + String.join(" / ", message));
        }
        for (final Notification n : shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
