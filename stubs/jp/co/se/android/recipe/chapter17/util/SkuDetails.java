// Stand-in for the billing helper library's SkuDetails: the store's listing of one product.
package jp.co.se.android.recipe.chapter17.util;

public class SkuDetails
{
	protected String sku;
	
	/**
	 * Takes a SKU, not the library's JSON.
	 */
	public SkuDetails(String sku)
	{
		this.sku = sku;
	}
	
	public String getSku()
	{
		return(sku);
	}
	
	public String toString()
	{
		return("SkuDetails: " + sku);
	}
}
