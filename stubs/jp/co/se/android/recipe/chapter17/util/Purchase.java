// Stand-in for the billing helper library's Purchase: an owned item, read from its purchase JSON
// ("productId", "purchaseToken").
package jp.co.se.android.recipe.chapter17.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	protected String sku;
	protected String token;
	protected String originalJson;
	
	public Purchase(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		// Throws when productId is missing; the library's Purchase reads it with optString.
		sku = o.getString("productId");
		token = o.optString("purchaseToken");
		originalJson = json;
	}
	
	public String getSku()
	{
		return(sku);
	}
	
	public String getToken()
	{
		return(token);
	}
	
	public String getOriginalJson()
	{
		return(originalJson);
	}
	
	public String toString()
	{
		return("Purchase: " + originalJson);
	}
}
