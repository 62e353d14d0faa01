/*
 * Declares callbacks for delivering, checking and cancelling an HTTP response.
 */
package com.synerel.gamelib;

public interface HttpListener {

	public void onResponse(String httpResponse);
	
	public boolean onCheckResponse(String httpResponse); 
	
	public void onCancelled();
	
}
