/*
 * Exposes static entry points that Unity calls to drive in-app billing through IabHelper, with all
 * state held in static fields. InitializeProduct creates the helper and starts setup; the setup
 * listener queries the inventory for the comma-separated product ids, and gotInventoryListener
 * builds the list of ids that have SKU details, stores the result code and clears the busy flag,
 * which Unity polls with IsBusyInitializeProduct and GetInitializeResult. PaymentProduct launches
 * the purchase flow, whose result comes back through OnActivityResult and
 * purchaseFinishedListener, while PaymentCheck and PaymentConsume hand their work to the two
 * AsyncTask classes. Results reach Unity as UnitySendMessage calls to "Accounting" or as values
 * read through the getters.
 */
package jp.welnoren.unityplugin.charge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.co.se.android.recipe.chapter17.util.IabHelper;
import jp.co.se.android.recipe.chapter17.util.IabResult;
import jp.co.se.android.recipe.chapter17.util.Inventory;
import jp.co.se.android.recipe.chapter17.util.Purchase;
import jp.co.se.android.recipe.chapter17.util.SkuDetails;

// Unity 3D呼び出し用クラス
public class ChargeServicePlugin
{
	private static final String TAG = "ChargeServicePlugin";
	
	// (arbitrary) request code for the purchase flow
	protected static final int RC_REQUEST = 10001;
	
	// ヘルパークラス
	protected static IabHelper iabHelper = null;
	protected static int initializeResult = 0;				// 初期化結果
	protected static boolean isInitializeBusy = false;
	protected static String productIdData = null;			// 開発者のインベントリ参照用 商品ID
	protected static String resultProductIdData = null;		// 取得商品情報
	protected static String paymentProductId = null;		// 課金商品ID
	protected static String paymentPayload = null;			// 課金補助情報
	protected static int  resultPaymentResponse = 0;		// 課金結果
	protected static String resultPaymentData = null;		// 購入アイテム情報
	
	// Unityの現在のActivityを得る
	public static Activity GetActivity()
	{
		return(UnityPlayer.currentActivity);
	}

	// 破棄コールバック
	public static void OnDestory()
	{
		// After disposal the helper is nulled; the listeners check for null, so callbacks arriving
		// later do nothing.
		Log.d(TAG, "Destroying helper.");
		if(iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}
	
	// Activityの戻りコールバック
	public static boolean OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean result = false;
		// Without a helper this returns false; otherwise it returns what handleActivityResult
		// reports.
		if(iabHelper != null) {
			Log.d(TAG, "onActivityResult [" + requestCode + "] " + resultCode);
			result = iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return(result);
	}
	
	// 商品初期化
	public static boolean InitializeProduct(String publicKey, String productIdString)
	{
		Log.d(TAG, "InitializeProduct start [" + publicKey + "]");
		Log.d(TAG, "    productIdData [" + productIdString + "]");
		productIdData = productIdString;
		iabHelper = new IabHelper(GetActivity(), publicKey);
		iabHelper.enableDebugLogging(true);
		// The busy flag is raised before setup starts, so Unity polling IsBusyInitializeProduct
		// sees true until a listener records a result.
		isInitializeBusy = true;
		// -1 means no result yet; each failure path replaces it with the library's response code
		// and success with BILLING_RESPONSE_RESULT_OK.
		initializeResult = -1;
		
		// helperの初期化をしている(接続するまで、少しかかるので注意)
		Log.i(TAG, "InitializeProduct start ");
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.i(TAG, "InitializeProduct onIabSetupFinished result [" + result.getResponse() + "] " + result.getMessage());
				if(iabHelper != null) {
					if(result.isSuccess()) {
						ArrayList<String> skuList = new ArrayList<String> ();
						// Split on commas without trimming: "a,b" gives "a" and "b", but "a, b"
						// gives "a" and " b".
						String[] productIdList = productIdData.split(",");
						resultProductIdData = "";
						for(String productId : productIdList) {
							skuList.add(productId);
						}
						// The true argument asks for SKU details too, which gotInventoryListener
						// needs to decide which ids enter the product list.
						iabHelper.queryInventoryAsync(true, skuList, gotInventoryListener);
					} else {
						Log.i(TAG, "InitializeProduct onIabSetupFinished error");
						// A setup failure ends initialization here, with no inventory query.
						initializeResult = result.getResponse();
						isInitializeBusy = false;
					}
				}
			}
		});
		return(true);
	}
	
	// 商品初期化依頼中か
	public static boolean IsBusyInitializeProduct()
	{
		return(isInitializeBusy);
	}
	
	// 商品初期化結果を得る
	public static int GetInitializeResult()
	{
		return(initializeResult);
	}
	
	// 商品リストを得る
	public static String GetProductList()
	{
		// While initialization is pending initializeResult is -1, so null comes back until it has
		// succeeded.
		if(initializeResult != IabHelper.BILLING_RESPONSE_RESULT_OK) {
			return(null);
		} else {
			return(resultProductIdData);	// 仕方ないのでカンマ区切りの文字列で返す
		}
	}
	
	// 購入商品リストを得る
	public static String GetPurchaseList()
	{
		if(initializeResult != IabHelper.BILLING_RESPONSE_RESULT_OK) {
			return(null);
		} else {
			return(resultProductIdData);	// 仕方ないのでカンマ区切りの文字列で返す
		}
	}

	// 購入アイテムをまだ所有しているか(消費していないか)確認
	public static boolean PaymentCheck(String itemId, String itemPayload, String resultMessage, String errorMessage)
	{
		Log.d(TAG, "PaymentCheck [" + itemId + "]");
		
		// These fields are written here but the check itself uses only the values handed to the
		// task.
		paymentProductId = itemId;
		paymentPayload = itemPayload;
		resultPaymentData = null;
		
		ChargePaymentCheckTask task = new ChargePaymentCheckTask(iabHelper, itemId, itemPayload, resultMessage, errorMessage);
		// The argument is only logged by the task; the outcome goes to Unity through resultMessage
		// or errorMessage.
		task.execute("Test");
		
		return(true);
	}
	
	// 課金
	public static boolean PaymentProduct(String itemId, String itemPayload)
	{
		paymentProductId = itemId;
		paymentPayload = itemPayload;
		resultPaymentData = null;
		
		// The outcome arrives later through OnActivityResult and purchaseFinishedListener; the
		// true returned here says only that the flow was launched.
		iabHelper.launchPurchaseFlow(GetActivity(), paymentProductId, RC_REQUEST, purchaseFinishedListener, paymentPayload);
		
		return(true);
	}

	// 消費
	public static void PaymentConsume(String itemId, String resultMessage, String errorMessage)
	{
		Log.d(TAG, "PaymentConsume [" + itemId + "]");
		
		ChargeConsumeTask task = new ChargeConsumeTask(iabHelper, itemId, resultMessage, errorMessage);
		// The task reports its own outcome to Unity through resultMessage or errorMessage.
		task.execute("Test");
	}

	// 課金結果をセットする
	public static void SetReceiptResult(int responseCode, String purchaseData)
	{
		// Overwrites whatever purchaseFinishedListener stored, so the getters return whichever was
		// written last.
		resultPaymentResponse = responseCode;
		resultPaymentData = purchaseData;
	}
	
	// 課金結果を得る
	public static int  GetReceiptResponse()
	{
		
		return(resultPaymentResponse);
	}

	// 購入アイテム情報を得る
	public static String GetReceiptData()
	{
		return(resultPaymentData);
	}

	// インベントリ問い合わせ完了通知
	protected static IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "InitializeProduct onQueryInventoryFinished");
			// Reset first so a failed query leaves an empty list; GetProductList still returns
			// null then, because initializeResult is not OK.
			resultProductIdData = "";
			if(iabHelper != null) {
				Log.d(TAG, "    result " + result.isSuccess() + " [" + result.getMessage() + "] " + productIdData);
				if(result.isSuccess()) {
					inventory.checkSkus();
					String[] productIdList = productIdData.split(",");
					List<Purchase> consumeItemList = new ArrayList<Purchase>();
					for(String productId : productIdList) {
						Purchase item = inventory.getPurchase(productId);
						SkuDetails detail = inventory.getSkuDetails(productId);
						Log.i(TAG, "    productId item [" + productId + "] " + item);
						Log.i(TAG, "    productId detail [" + productId + "] " + detail);
						if(item != null) {
							consumeItemList.add(item);
							Log.d(TAG, "    getToken: " + item.getToken());
							Log.d(TAG, "    getOriginalJson: " + item.getOriginalJson());
						}
						// 商品リストを作成する
						if(detail != null) {
							// Only ids with SKU details are added, and a comma precedes every one
							// but the first: ids "a,b,c" with details for a and c give "a,c".
							if(resultProductIdData != "") {
								resultProductIdData += ",";
							}
							resultProductIdData += productId;
						}
					}
					// The result is stored before the busy flag clears, so a poller that sees the
					// flag drop can read the final code.
					initializeResult = IabHelper.BILLING_RESPONSE_RESULT_OK;
					isInitializeBusy = false;
					return;
				} else {
					Log.i(TAG, "InitializeProduct onQueryInventoryFinished error");
					initializeResult = result.getResponse();
					isInitializeBusy = false;
				}
			}
		}
	};
	
	// 購入商品の消費完了通知(もし、消費が失敗しても処理は失敗にしない)
	protected static IabHelper.OnConsumeMultiFinishedListener initializeProductConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
		{
			Log.d(TAG, "InitializeProduct onConsumeMultiFinished");
			if(iabHelper != null) {
				// purchases and results are read at the same index, so both lists must have the
				// same length.
				for(int i = 0; i < results.size(); i++) {
					Purchase purchase = purchases.get(i);
					IabResult result = results.get(i);
					Log.d(TAG, "    purchase [" + purchase.getSku() + "] " + result.isSuccess());
				}
			}
			// The busy flag is cleared whatever the consume results were.
			isInitializeBusy = false;
		}
	};

	// 課金完了通知
	protected static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "PaymentProduct onIabPurchaseFinished result " + result.isSuccess() + " [" + result.getResponse() + "] " + result.getMessage());
			if(iabHelper != null) {
				// The response code is stored before branching, so GetReceiptResponse reflects
				// every outcome.
				resultPaymentResponse = result.getResponse();
				if(result.isSuccess()) {
					// A success for a different SKU stores the code but sends no message and
					// leaves resultPaymentData null.
					if(purchase.getSku().equals(paymentProductId)) {
						Log.i(TAG, "    getToken: " + purchase.getToken());
						Log.i(TAG, "    getOriginalJson: " + purchase.getOriginalJson());
						resultPaymentData = purchase.getOriginalJson();
						UnityPlayer.UnitySendMessage("Accounting", "OnPaymentItemOwned", "");
					}
				} else {
					// Failures map to three Unity methods: user cancel, already owned, and any
					// other code sent as its decimal text, so a code of 6 becomes "6".
					switch(result.getResponse()) {
					case IabHelper.IABHELPER_USER_CANCELLED:
						Log.d(TAG, "PaymentProduct onIabPurchaseFinished cancel");
						UnityPlayer.UnitySendMessage("Accounting", "OnPaymentCancel", "[Cancel]");
						break;
					case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
						Log.d(TAG, "PaymentProduct onIabPurchaseFinished Item Already Owned");
						UnityPlayer.UnitySendMessage("Accounting", "OnPaymentItemAlreadyOwned", "[ItemAlreadyOwned]");
						break;
					default:
						Log.d(TAG, "PaymentProduct onIabPurchaseFinished error [" + result.getResponse() + "] " + result.getMessage());
						String message = "" + result.getResponse();
						UnityPlayer.UnitySendMessage("Accounting", "OnPaymentUnknown", message);
						break;
					}
				}
				return;
			}
		}
	};
};
