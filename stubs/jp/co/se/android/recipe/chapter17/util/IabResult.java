// Stand-in for the billing helper library's IabResult: a response code with its message;
// response 0 (BILLING_RESPONSE_RESULT_OK) is success.
package jp.co.se.android.recipe.chapter17.util;

public class IabResult
{
	protected int response;
	protected String message;
	
	public IabResult(int response, String message)
	{
		this.response = response;
		// Kept as given; the library's IabResult appends the response's description.
		this.message = message;
	}
	
	public boolean isSuccess()
	{
		return(response == IabHelper.BILLING_RESPONSE_RESULT_OK);
	}
	
	public int getResponse()
	{
		return(response);
	}
	
	public String getMessage()
	{
		return(message);
	}
	
	public String toString()
	{
		return("IabResult: " + response + " " + message);
	}
}
