// Stand-in for the billing helper library's Inventory: the purchases owned and the product
// details that one inventory query returned.
package jp.co.se.android.recipe.chapter17.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	protected Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	protected Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	
	// Logs what the query returned.
	public void checkSkus()
	{
		Log.d("Inventory", "purchases " + purchases.keySet() + " details " + skuDetails.keySet());
	}
	
	public Purchase getPurchase(String sku)
	{
		return(purchases.get(sku));
	}
	
	public SkuDetails getSkuDetails(String sku)
	{
		return(skuDetails.get(sku));
	}
}
