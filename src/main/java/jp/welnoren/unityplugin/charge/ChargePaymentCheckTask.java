/*
 * Checks whether one product is still owned and, if so, sends its purchase JSON to the Unity
 * object "Accounting". It follows the same pattern as the consume task: the constructor fills
 * static fields, doInBackground publishes progress until onProgressUpdate starts an inventory
 * query on the UI thread, then polls every 100 ms until the listener sets isEnd. The listener
 * sends the purchase's original JSON through the result method name, or the response code through
 * the error method name.
 */
package jp.welnoren.unityplugin.charge;

import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.se.android.recipe.chapter17.util.IabHelper;
import jp.co.se.android.recipe.chapter17.util.IabResult;
import jp.co.se.android.recipe.chapter17.util.Inventory;
import jp.co.se.android.recipe.chapter17.util.Purchase;

// 課金アイテム購入状態チェック
public class ChargePaymentCheckTask extends AsyncTask<String, Integer, Integer>{
	private static final String TAG = "ChargePalmentCheckTask";
    
    protected static boolean isCreate = false;
    protected static boolean isEnd = false;
    protected static IabHelper iabHelper = null;
    protected static String productId = null;
    protected static String payload = null;
    protected static String sendResultMessage = null;
    protected static String sendErrorMessage  = null;
	
    public ChargePaymentCheckTask(IabHelper helper, String productIdString, String payloadString, String resultMessage, String errorMessage)
    {
        iabHelper = helper;
        productId = productIdString;
        payload = payloadString;
        sendResultMessage = resultMessage;
        sendErrorMessage = errorMessage;
        // Reset so this task waits for its own query rather than reusing flags left by a previous
        // check.
        isCreate = false;
        isEnd = false;
    }
    
	// インベントリ問い合わせ完了通知
	protected static IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "ChargePaymentCheck onQueryInventoryFinished");

			// A null helper, as after onPostExecute, makes this callback do nothing.
			if(iabHelper != null) {
				if(result.isSuccess()) {
					inventory.checkSkus();
					Purchase item = inventory.getPurchase(productId);
					Log.i(TAG, "    productId item [" + productId + "] " + item);
					// An owned purchase ends the check with its raw JSON; a failed query or an
					// unowned product falls through to the error report.
					if(item != null) {
						Log.i(TAG, "    getToken: " + item.getToken());
						Log.i(TAG, "    getOriginalJson: " + item.getOriginalJson());
						isEnd = true;
						UnityPlayer.UnitySendMessage("Accounting", sendResultMessage, item.getOriginalJson());
						return;
					}
				}
				Log.d(TAG, "ChargePaymentCheck onQueryInventoryFinished error " + result.getResponse() + " [" + result.getMessage() + "]");
				// isEnd releases the wait loop in doInBackground on both the owned and the error
				// path.
				isEnd = true;
				String message = "" + result.getResponse();
				UnityPlayer.UnitySendMessage("Accounting", sendErrorMessage, message);
			}
		}
	};
    
	protected Integer doInBackground(String... url)
	{
        // The argument is only logged; url[0] needs at least one argument.
        Log.d(TAG, "doInBackground: [" + url[0] + "]");
        try {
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
        return 0;
    }

	public void onProgressUpdate(Integer... progress)
	{
        Log.d(TAG, "onProgressUpdate: " + productId);
        iabHelper.queryInventoryAsync(gotInventoryListener);
        // Set after the query starts, which ends the publishing loop in doInBackground.
        isCreate = true;
    }

	protected void onPostExecute(Integer result)
	{
        Log.d(TAG, "onPostExecute: [" + result + "]");
        // Clearing the helper stops later callbacks from reporting anything.
        iabHelper = null;
    }
    
	protected void onCancelled()
	{
        Log.d(TAG, "onCancelled:");
    }

}
