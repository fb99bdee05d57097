/*
 * Consumes one owned in-app product on a background AsyncTask and reports the outcome to the Unity
 * object "Accounting". The constructor stores the helper, the product id and the two Unity method
 * names in static fields, which the static listeners read. doInBackground keeps publishing
 * progress until onProgressUpdate, on the UI thread, has started an inventory query, then polls
 * every 100 ms until a listener sets isEnd. The inventory listener passes the matching purchase to
 * consumeAsync, and the consume listener sends Unity either the SKU or the response code.
 */
package jp.welnoren.unityplugin.charge;

import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.se.android.recipe.chapter17.util.IabHelper;
import jp.co.se.android.recipe.chapter17.util.IabResult;
import jp.co.se.android.recipe.chapter17.util.Inventory;
import jp.co.se.android.recipe.chapter17.util.Purchase;

// 消費処理
public class ChargeConsumeTask extends AsyncTask<String, Integer, Integer>
{
	private static final String TAG = "ChargeConsumeTask";
    
	/**
	 * Static so the static listeners can reach them; each new task replaces the values of any task
	 * still running, so only one consume should run at a time.
	 */
    protected static boolean isCreate = false;
    protected static boolean isEnd = false;
	protected static IabHelper iabHelper = null;
	protected static String productId = null;
	protected static String sendResultMessage = null;
	protected static String sendErrorMessage  = null;
    
    public ChargeConsumeTask(IabHelper helper, String itemId, String resultMessage, String errorMessage)
	{
		iabHelper = helper;
		productId = itemId;
		sendResultMessage = resultMessage;
		sendErrorMessage = errorMessage;
		// Both flags are reset so the new task waits afresh for its own query to start and finish,
		// instead of seeing values left by an earlier task.
		isCreate = false;
		isEnd = false;
    }
    
	// インベントリ問い合わせ完了通知
	protected static IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "ChargeConsumeTask onQueryInventoryFinished");

			// When the helper is null, for example after onPostExecute has cleared it, the
			// callback does nothing and sends nothing to Unity.
			if(iabHelper != null) {
				if(result.isSuccess()) {
					inventory.checkSkus();
					Purchase item = inventory.getPurchase(productId);
					Log.i(TAG, "    productId item [" + productId + "] " + item);
					// The consume step is reached only when the query succeeded and the product is
					// owned; every other case falls through to the error report below.
					if(item != null) {
						iabHelper.consumeAsync(item, consumeFinishedListener);
						return;
					}
				}
				Log.d(TAG, "ChargeConsumeTask onQueryInventoryFinished error [" + result.getMessage() + "]");
				// isEnd must be set on this path or the wait loop in doInBackground never exits;
				// the consume path above leaves it to consumeFinishedListener.
				isEnd = true;
				// For an unowned product the query itself succeeded, so the code sent is that of
				// the successful query.
				String message = "" + result.getResponse();
				UnityPlayer.UnitySendMessage("Accounting", sendErrorMessage, message);
			}
		}
	};
	
	// 消費完了通知
	protected static IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "consumeProduct onConsumeFinished result [" + result.getResponse() + "] " + result.getMessage());
			if(iabHelper != null) {
				if(result.isSuccess()) {
					Log.d(TAG, "    PaymentConsumeOK consume " + productId + " " + purchase.getSku());
					// A successful consume whose SKU differs from productId is reported through
					// the error method, with that result's response code.
					if(purchase.getSku().equals(productId)) {
						isEnd = true;
						UnityPlayer.UnitySendMessage("Accounting", sendResultMessage, purchase.getSku());
						return;
					}
				}
				Log.d(TAG, "PaymentProduct onIabPurchaseFinished error");
				isEnd = true;
				String message = "" + result.getResponse();
				UnityPlayer.UnitySendMessage("Accounting", sendErrorMessage, message);
        	}
        }
    };
    
	protected Integer doInBackground(String... url) {
        // The argument is only logged; url[0] needs at least one argument, which execute("Test")
        // supplies.
        Log.d(TAG, "doInBackground: [" + url[0] + "]");
        try {
			// publishProgress is repeated every 100 ms until onProgressUpdate has set isCreate.
			while(!isCreate) {
				publishProgress();	// UIスレッドのonProgressUpdateで問い合わせを開始させる
				Thread.sleep(100);	// 処理が終わるまでウェイト
			}
        	while(!isEnd) {
        		// 終了待ち
				Thread.sleep(100);	// 処理が終わるまでウェイト
        	}
        }
        catch(InterruptedException e) {
        	Log.d(TAG, "InterruptedException in doInBackground");
        }
        // The return value is always 0 and is only logged by onPostExecute.
        return 0;
    }

	public void onProgressUpdate(Integer... progress)
	{
        Log.d(TAG, "onProgressUpdate: " + productId);
        iabHelper.queryInventoryAsync(gotInventoryListener);
        // Set only after the query has been started, so the first loop in doInBackground stops
        // publishing once it is running.
        isCreate = true;
    }

	protected void onPostExecute(Integer result)
	{
        Log.d(TAG, "onPostExecute: [" + result + "]");
        // Clearing the shared helper turns any later listener callback into a no-op.
        iabHelper = null;
    }
    
	protected void onCancelled()
	{
        Log.d(TAG, "onCancelled:");
    }
}
