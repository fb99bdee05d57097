/*
 * Drives ChargeServicePlugin's static Unity-facing calls against the IabHelper store set up by
 * openStore, and reads the replies from UnityPlayer.sent. Before each test the store is reset to
 * gem100 and gem500, an AndroidPlugin activity is built, and product initialization is polled
 * until it is no longer busy. Store listeners run on the main looper, so the helpers idle that
 * looper and sleep between checks. await also waits until the plugin's check and consume tasks
 * have dropped their helpers.
 */
package jp.welnoren.unityplugin.charge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import jp.co.se.android.recipe.chapter17.util.IabHelper;
import jp.welnoren.Fgo.player.AndroidPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChargeServicePluginTest {
	Activity activity;

	@Before
	public void initialize() throws Exception {
		// sent is static and shared by every test, so it is emptied before each one.
		UnityPlayer.sent.clear();
		IabHelper.openStore("gem100", "gem500");
		activity = Robolectric.buildActivity(AndroidPlugin.class).setup().get();
		ChargeServicePlugin.InitializeProduct("key", "gem100,gem500,unknown");
		// Capped at 100 rounds of about 20 ms each, so a stuck initialization ends the loop
		// instead of hanging; the test's asserts then report it.
		for (int i = 0; i < 100 && ChargeServicePlugin.IsBusyInitializeProduct(); i++) idle();
	}

	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	// The message Unity got for method; also waits until the task that sent it has ended.
	static String await(String method) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			// A task that still holds its helper may yet send, so sent is only scanned once both
			// helpers are null.
			if (ChargePaymentCheckTask.iabHelper != null || ChargeConsumeTask.iabHelper != null) continue;
			for (String[] m : UnityPlayer.sent) {
				if (m[1].equals(method)) {
					// Clearing on a match means the next await sees only messages sent after this
					// one.
					UnityPlayer.sent.clear();
					return m[2];
				}
			}
		}
		throw new AssertionError("no " + method);
	}

	void result(int code, Intent data) {
		// Hands a purchase-flow result to the activity under the plugin's request code, which the
		// pending flow is waiting for.
		shadowOf(activity).callOnActivityResult(ChargeServicePlugin.RC_REQUEST, code, data);
	}

	@Test
	public void initializeListsTheProductsTheStoreKnows() {
		assertFalse(ChargeServicePlugin.IsBusyInitializeProduct());
		assertEquals(0, ChargeServicePlugin.GetInitializeResult());
		assertEquals("gem100,gem500", ChargeServicePlugin.GetProductList());
	}

	@Test
	public void paymentSendsTheFlowsOutcome() throws Exception {
		ChargeServicePlugin.PaymentProduct("gem100", "p");
		// IabHelper here turns RESULT_CANCELED into IABHELPER_USER_CANCELLED even when the data is
		// null.
		result(Activity.RESULT_CANCELED, null);
		assertEquals("[Cancel]", await("OnPaymentCancel"));
		assertEquals(IabHelper.IABHELPER_USER_CANCELLED, ChargeServicePlugin.GetReceiptResponse());

		String json = "{\"productId\":\"gem100\",\"purchaseToken\":\"t\"}";
		ChargeServicePlugin.PaymentProduct("gem100", "p");
		result(Activity.RESULT_OK, new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, json));
		assertEquals("", await("OnPaymentItemOwned"));
		assertEquals(json, ChargeServicePlugin.GetReceiptData());
		assertEquals(0, ChargeServicePlugin.GetReceiptResponse());

		// gem100 is now owned in the store, so the flow ends at once as already owned and needs no
		// activity result.
		ChargeServicePlugin.PaymentProduct("gem100", "p");
		assertEquals("[ItemAlreadyOwned]", await("OnPaymentItemAlreadyOwned"));
		ChargeServicePlugin.PaymentProduct("unknown", "p");
		assertEquals("4", await("OnPaymentUnknown"));

		ChargeServicePlugin.SetReceiptResult(3, "r");
		assertEquals(3, ChargeServicePlugin.GetReceiptResponse());
		assertEquals("r", ChargeServicePlugin.GetReceiptData());
	}

	@Test
	public void checkAndConsumeAnswerByWhatIsOwned() throws Exception {
		// Nothing is owned yet, so this consume is expected to reach the error method named in the
		// call.
		ChargeServicePlugin.PaymentConsume("gem100", "Consumed", "ConsumeError");
		assertEquals("0", await("ConsumeError"));

		String json = IabHelper.addOwnedPurchase("gem100").getOriginalJson();
		ChargeServicePlugin.PaymentCheck("gem100", "p", "Owned", "NotOwned");
		assertEquals(json, await("Owned"));
		ChargeServicePlugin.PaymentConsume("gem100", "Consumed", "ConsumeError");
		assertEquals("gem100", await("Consumed"));
		ChargeServicePlugin.PaymentCheck("gem100", "p", "Owned", "NotOwned");
		assertEquals("0", await("NotOwned"));
	}

	@Test
	public void destroyDisposesTheHelper() {
		ChargeServicePlugin.PaymentProduct("gem500", "p");
		ChargeServicePlugin.OnDestory();
		assertFalse(ChargeServicePlugin.OnActivityResult(ChargeServicePlugin.RC_REQUEST, Activity.RESULT_CANCELED, null));
	}
}
