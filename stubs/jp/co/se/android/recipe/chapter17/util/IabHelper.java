// Stand-in for the billing helper library's IabHelper, and for the store behind it. The store
// knows the products that openStore lists and answers unpaid: nothing is owned until a test
// calls addOwnedPurchase or hands a purchase to handleActivityResult. launchPurchaseFlow starts
// no payment; the flow ends with the result given to handleActivityResult. Listeners are called
// on the main thread; after dispose, nothing more is called.
package jp.co.se.android.recipe.chapter17.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
	private static final String TAG = "IabHelper";
	
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	
	// The purchase JSON in a purchase flow's result intent.
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	
	// The store: products it knows, and purchases owned (by SKU).
	protected static List<String> knownSkus = new ArrayList<String>();
	protected static Map<String, Purchase> owned = new HashMap<String, Purchase>();
	
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected boolean disposed = false;
	protected int pendingRequestCode = -1;
	protected OnIabPurchaseFinishedListener pendingListener = null;
	
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}
	public interface OnConsumeMultiFinishedListener {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	// For tests: a store that knows these products and where nothing is owned.
	public static synchronized void openStore(String... skus)
	{
		knownSkus = new ArrayList<String>(Arrays.asList(skus));
		owned.clear();
	}
	
	// For tests: the store records a purchase of sku, as if it had been paid.
	public static synchronized Purchase addOwnedPurchase(String sku)
	{
		try {
			Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}");
			owned.put(sku, purchase);
			return(purchase);
		} catch(JSONException e) {
			throw new IllegalArgumentException(sku, e);
		}
	}
	
	/**
	 * Context and publicKey are ignored; the library's IabHelper keeps the key to verify purchase
	 * signatures.
	 */
	public IabHelper(Context context, String publicKey)
	{
	}
	
	/**
	 * Does nothing; the library's version switches its debug logging on or off.
	 */
	public void enableDebugLogging(boolean enable)
	{
	}
	
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// Always reports success without connecting to anything, unlike the library, which first
		// binds to the Google Play billing service.
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}
	
	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}
	
	// Details are given for the listed SKUs that the store knows.
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inventory = new Inventory();
		synchronized(IabHelper.class) {
			inventory.purchases.putAll(owned);
			if(querySkuDetails && moreSkus != null) {
				for(String sku : moreSkus) {
					if(knownSkus.contains(sku)) {
						inventory.skuDetails.put(sku, new SkuDetails(sku));
					}
				}
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}
	
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		if(disposed) {
			return;
		}
		final IabResult result;
		synchronized(IabHelper.class) {
			if(owned.remove(purchase.getSku()) != null) {
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
			} else {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
			}
		}
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}
	
	// Remembers the request; a SKU the store doesn't know, or one already owned, ends at once.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData)
	{
		if(disposed) {
			return;
		}
		final IabResult result;
		synchronized(IabHelper.class) {
			if(!knownSkus.contains(sku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku);
			} else if(owned.containsKey(sku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
			} else {
				pendingRequestCode = requestCode;
				pendingListener = listener;
				return;
			}
		}
		post(new Runnable() {
			public void run() {
				// This error is posted to the main thread, whereas the library calls the listener
				// directly.
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}
	
	// Ends the pending purchase flow; false when requestCode is not the pending one.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// No signature or RESPONSE_CODE extra is checked, unlike the library. A cancel with null
		// data gives USER_CANCELLED here, where the library answers null data with
		// IABHELPER_BAD_RESPONSE.
		if(disposed || pendingListener == null || requestCode != pendingRequestCode) {
			return(false);
		}
		final OnIabPurchaseFinishedListener listener = pendingListener;
		pendingListener = null;
		IabResult result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase response: " + resultCode);
		Purchase purchase = null;
		if(resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if(resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) != null) {
			try {
				purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA));
				synchronized(IabHelper.class) {
					owned.put(purchase.getSku(), purchase);
				}
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch(JSONException e) {
				Log.d(TAG, "bad purchase data", e);
			}
		}
		final IabResult finalResult = result;
		final Purchase finalPurchase = purchase;
		post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(finalResult, finalPurchase);
			}
		});
		return(true);
	}
	
	public void dispose()
	{
		// Only sets flags; the library's dispose also unbinds from the billing service.
		disposed = true;
		pendingListener = null;
	}
	
	protected void post(final Runnable r)
	{
		handler.post(new Runnable() {
			public void run() {
				if(!disposed) {
					r.run();
				}
			}
		});
	}
}
